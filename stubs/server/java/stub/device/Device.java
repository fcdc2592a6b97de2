/*
 * Stands in for a bound home device (a TV / NAS box running the product's device plugin): the
 * device account YJH000000001 (id 20001) on its MQTT topic yjh/d/20001, reached over TLS with the
 * test CA. It answers the phone's device jobs the way the box does:
 *   1041 screen cast:   cast_prepare -> cast_ready {rtc:1}; cast_offer -> cast_answer, taking the
 *                       phone's "audio" data channel; cast_stop / cast_fail end it.
 *   1042 home NAS:      nas_open -> nas_ready {mounted:1, ip, port:0 (no LAN file server here, files
 *                       go over the data channel), token, volume, total, free}; folder lock and
 *                       monitor settings kept in memory; live_open -> live_state ok (no camera, so
 *                       no frames), or refused with cameraError when that is set; rtc_start ->
 *                       rtc_offer with a "nas" data channel serving ping (counted in nasPings) and
 *                       info/list/thumb/mkdir/rename/delete/move/read/write on a local folder.
 *   1040 APK push:      start -> offer with an "apk" data channel (with apkReadyFirst, a ready
 *                       signal before it); the size bytes are received, their sha256 checked and
 *                       result ok / fail sent on the channel.
 *   1202 wireless sub-devices: list / rename / delete on an in-memory list.
 *   2001 calls:         an offer is answered (the peer applies the phone's candidates, its own go
 *                       back as candidate signals); 1015 heartbeats go to the caller every 5 s until
 *                       bye / hangup. call(phoneTopic) rings a phone user the same way (the offer
 *                       from the device), e.g. from the command line: "call yjh/u/10001"; with
 *                       "mcall" after it the offer is a monitoring call (isMcall).
 * Given another account (uid, topic, name) it stands in for that far end instead, e.g. the second
 * phone user 10002 as a party added to a call.
 * Replies go to the phone's topic (the request's topic) as a WebRtcNotification
 * {notify_type (the request's), senderUid, serialno, msg, peer_uid}; call signals as the app's
 * WebRtcIIExpNotification {notify_type 2001, senderUid, name, topic, msg}. The peers are the
 * org.webrtc stand-in, which runs on a plain JVM (no camera or microphone, so no media).
 * Run: java stub.device.Device <folder> [caFile] (target/classes, which holds the org.webrtc
 * stand-in, on the class path); commands on stdin: call <phoneTopic> [mcall].
 */
package stub.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class Device implements MqttCallbackExtended {

    private static final String TAG = "[device] ";

    public static final String TOPIC = "yjh/d/20001";
    public static final long UID = 20001;
    private static final String NAME = "家庭盒子";
    private static final String BROKER = "ssl://127.0.0.1:28883";

    private static final int APK = 1040;
    private static final int CAST = 1041;
    private static final int NAS = 1042;
    private static final int WD = 1202;
    private static final int CALL = 2001;
    private static final int CALL_HEART = 1015;
    private static final int CHUNK = 16 * 1024;

    private final File root;
    private final File caFile;
    private MqttClient client;
    /** Requests are handled one at a time off the MQTT thread, so replies can be published from here. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();

    // 投屏
    private PeerConnection castPc;
    // NAS
    private String nasToken = "";
    private String lockPassword;
    private final JsonObject monitor = new JsonObject();
    private PeerConnection nasPc;
    /** 通道上收到的 ping 帧数 (手机保持通道用). */
    public volatile int nasPings;
    /** 不为 null 时摄像头打不开: live_open 以此 err 拒绝. */
    public volatile String cameraError;
    /** 为 true 时下一次读文件发完头和第一块就断开 NAS 链路 (读到一半断网). */
    public volatile boolean dropReadAfterHead;
    private String writeId;
    private FileOutputStream writeOut;
    private long writeGot;
    private long writeSize;
    // APK 推送
    private PeerConnection apkPc;
    /** 为 true 时收到 start 先经信令发 ready, 再建通道发 offer. */
    public volatile boolean apkReadyFirst;
    // 无线子设备
    private final JsonArray wd = new JsonArray();
    // 通话: 一次一通, 心跳在自己的线程上发
    private PeerConnection callPc;
    private final ScheduledExecutorService beats = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> beating;

    // 这台的账号: 默认是盒子, 也可扮作另一个用户 (如李四 10002) 作通话的另一方
    private final long uid;
    private final String topic;
    private final String name;

    public Device(File folder, File caFile) {
        this(folder, caFile, UID, TOPIC, NAME);
    }

    public Device(File folder, File caFile, long uid, String topic, String name) {
        this.uid = uid;
        this.topic = topic;
        this.name = name;
        this.root = folder.getAbsoluteFile();
        this.caFile = caFile;
        monitor.addProperty("enable", false);
        monitor.addProperty("mode", "");
        monitor.addProperty("quotaBytes", 0);
        wd.add(sub("wd-1", "门磁", "door"));
        wd.add(sub("wd-2", "烟感", "smoke"));
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(null)
                .createInitializationOptions());
    }

    private static JsonObject sub(String id, String name, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("type", type);
        return o;
    }

    /** Connects (retrying while the broker comes up) and subscribes to the device topic. */
    public void start() throws Exception {
        KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
        ts.load(null, null);
        try (InputStream in = new FileInputStream(caFile)) {
            ts.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        MqttConnectOptions o = new MqttConnectOptions();
        o.setSocketFactory(ctx.getSocketFactory());
        o.setAutomaticReconnect(true);
        o.setConnectionTimeout(5);
        client = new MqttClient(BROKER, "device-" + uid + "-" + UUID.randomUUID(), new MemoryPersistence());
        client.setCallback(this);
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                client.connect(o);
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
        // 订阅完才返回, 调用方之后发来的请求不会落空
        client.subscribe(topic, 0);
        System.out.println(TAG + "listening on " + topic + ", NAS folder " + root);
    }

    public void stop() {
        try {
            client.disconnect(1000);
            client.close();
        } catch (Throwable ignored) {
        }
        worker.shutdownNow();
        reader.shutdownNow();
        endCall();
        beats.shutdownNow();
        closePc(castPc);
        closePc(nasPc);
        closePc(apkPc);
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (!reconnect) return;
        try {
            client.subscribe(topic, 0);
        } catch (Throwable t) {
            System.err.println(TAG + "subscribe failed: " + t);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage m) {
        final String json = new String(m.getPayload(), StandardCharsets.UTF_8);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject n = JsonParser.parseString(json).getAsJsonObject();
                    int type = n.has("notify_type") ? n.get("notify_type").getAsInt() : -1;
                    if (type != APK && type != CAST && type != NAS && type != WD && type != CALL) return;
                    JsonObject q = JsonParser.parseString(s(n, "msg")).getAsJsonObject();
                    System.out.println(TAG + type + " <- " + s(q, type == CALL ? "type" : "t"));
                    if (type == CALL) callSignal(n, q);
                    else if (type == CAST) cast(q);
                    else if (type == NAS) nas(q);
                    else if (type == APK) apk(q);
                    else wd(q);
                } catch (Throwable t) {
                    System.err.println(TAG + "bad request " + json + ": " + t);
                }
            }
        });
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.err.println(TAG + "connection lost: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /** Sends msg to the phone's topic inside the notification envelope of the given type. */
    private void reply(String topic, int type, JsonObject msg) {
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", type);
        n.addProperty("senderUid", uid);
        n.addProperty("serialno", System.currentTimeMillis());
        n.addProperty("msg", msg.toString());
        n.addProperty("peer_uid", String.valueOf(uid));
        if (publish(topic, n)) System.out.println(TAG + type + " -> " + s(msg, "t"));
    }

    private boolean publish(String topic, JsonObject n) {
        try {
            client.publish(topic, n.toString().getBytes(StandardCharsets.UTF_8), 0, false);
            return true;
        } catch (Throwable t) {
            System.err.println(TAG + "publish to " + topic + " failed: " + t);
            return false;
        }
    }

    // ===================== 投屏 (1041) =====================

    private void cast(JsonObject q) {
        String t = s(q, "t");
        final String phone = s(q, "topic");
        if ("cast_prepare".equals(t)) {
            JsonObject r = msg("cast_ready");
            r.addProperty("session", s(q, "session"));
            r.addProperty("rtc", 1);
            r.addProperty("ip", "127.0.0.1");
            reply(phone, CAST, r);
        } else if ("cast_offer".equals(t)) {
            closePc(castPc);
            castPc = answer(s(q, "sdp"), new Answered() {
                @Override
                public void onAnswer(String sdp) {
                    JsonObject r = msg("cast_answer");
                    r.addProperty("sdp", sdp);
                    reply(phone, CAST, r);
                }
            }, new Pc(new Channel("audio") {
                @Override
                void onBinary(DataChannel dc, byte[] pcm) {
                    // 电视端在这里播放 48k 16bit 立体声 PCM
                }
            }));
        } else if ("cast_stop".equals(t) || "cast_fail".equals(t)) {
            closePc(castPc);
            castPc = null;
        }
    }

    // ===================== NAS (1042) =====================

    private void nas(JsonObject q) {
        String t = s(q, "t");
        String phone = s(q, "topic");
        JsonObject r = msg(t);
        r.addProperty("session", s(q, "session"));
        if ("nas_open".equals(t)) {
            r = msg("nas_ready");
            r.addProperty("session", s(q, "session"));
            if (!root.isDirectory()) {
                r.addProperty("mounted", 0);
                r.addProperty("reason", "no_volume");
            } else {
                byte[] b = new byte[16];
                random.nextBytes(b);
                nasToken = hex(b);
                r.addProperty("mounted", 1);
                r.addProperty("ip", "127.0.0.1");
                r.addProperty("port", 0);
                r.addProperty("token", nasToken);
                r.addProperty("volume", root.getName());
                r.addProperty("total", root.getTotalSpace());
                r.addProperty("free", root.getUsableSpace());
            }
            reply(phone, NAS, r);
        } else if ("nas_close".equals(t)) {
            nasToken = "";
        } else if (t.startsWith("nas_lock_")) {
            String password = s(q, "password");
            if (s(q, "phone").isEmpty()) {
                r.addProperty("reason", "bad_phone");
            } else if ("nas_lock_set".equals(t) && (password.length() < 4 || password.length() > 32)) {
                r.addProperty("reason", "bad_password");
            } else if ("nas_lock_set".equals(t) && lockPassword != null && !lockPassword.equals(s(q, "oldPassword"))) {
                r.addProperty("reason", "bad_old_password");
            } else {
                if ("nas_lock_set".equals(t)) lockPassword = password;
                if ("nas_lock_clear".equals(t)) lockPassword = null;
                r.addProperty("ok", 1);
                r.addProperty("locked", lockPassword == null ? 0 : 1);
            }
            reply(phone, NAS, r);
        } else if ("monitor_state".equals(t) || "monitor_set".equals(t)) {
            r = msg("monitor_state");
            r.addProperty("session", s(q, "session"));
            for (String k : new String[]{"enable", "mode", "quotaBytes"}) {
                if ("monitor_set".equals(t) && q.has(k)) monitor.add(k, q.get(k));
                r.add(k, monitor.get(k));
            }
            r.addProperty("ok", 1);
            reply(phone, NAS, r);
        } else if ("live_open".equals(t) || "live_ping".equals(t)) {
            r = msg("live_state");
            r.addProperty("session", s(q, "session"));
            if ("live_open".equals(t) && cameraError != null) fail(r, 500, cameraError);
            else r.addProperty("live_open".equals(t) ? "ok" : "pong", 1);
            reply(phone, NAS, r);
        } else if ("rtc_start".equals(t)) {
            rtcStart(phone);
        } else if ("rtc_answer".equals(t) && nasPc != null) {
            nasPc.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.ANSWER, s(q, "sdp")));
        } else if ("rtc_abort".equals(t)) {
            closePc(nasPc);
            nasPc = null;
        }
    }

    private void rtcStart(final String phone) {
        closePc(nasPc);
        nasPc = offer(new Channel("nas") {
            @Override
            void onText(DataChannel dc, JsonObject req) {
                nasOp(dc, req);
            }

            @Override
            void onBinary(DataChannel dc, byte[] b) {
                writeChunk(b);
            }
        }, new Offered() {
            @Override
            public void onOffer(String sdp) {
                JsonObject r = msg("rtc_offer");
                r.addProperty("sdp", sdp);
                reply(phone, NAS, r);
            }
        });
    }

    /** One request on the "nas" channel; runs on the connection's signalling thread. */
    private void nasOp(final DataChannel dc, final JsonObject req) {
        final String id = s(req, "id");
        String op = s(req, "op");
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        try {
            File f = resolve(s(req, "path"));
            if ("ping".equals(op)) {
                nasPings++;
                return;
            } else if ("read_open".equals(op)) {
                reader.execute(new Runnable() {
                    @Override
                    public void run() {
                        read(dc, id, req);
                    }
                });
                return;
            } else if ("write_open".equals(op)) {
                File dir = resolve(s(req, "dir"));
                String name = new File(s(req, "name")).getName();
                if (dir == null || !dir.isDirectory() || name.isEmpty()) {
                    fail(r, 404, "no such folder");
                } else {
                    writeId = id;
                    writeOut = new FileOutputStream(new File(dir, name));
                    writeGot = 0;
                    writeSize = req.get("size").getAsLong();
                    r.addProperty("code", 200);
                }
            } else if ("write_end".equals(op)) {
                r.addProperty("op", "write_result");
                if (writeOut == null || !id.equals(writeId)) {
                    fail(r, 409, "no upload open");
                } else {
                    writeOut.close();
                    writeOut = null;
                    if (writeGot == writeSize) {
                        r.addProperty("ok", 1);
                        r.addProperty("size", writeGot);
                    } else {
                        fail(r, 500, "got " + writeGot + " of " + writeSize + " bytes");
                    }
                }
            } else if (f == null || (!f.exists() && !"mkdir".equals(op))) {
                fail(r, 404, "not found");
            } else if ("info".equals(op)) {
                r.addProperty("ok", 1);
                r.addProperty("volume", root.getName());
                r.addProperty("total", root.getTotalSpace());
                r.addProperty("free", root.getUsableSpace());
            } else if ("list".equals(op)) {
                boolean dirsOnly = "1".equals(s(req, "dirs"));
                JsonArray items = new JsonArray();
                File[] files = f.listFiles();
                if (files != null) {
                    Arrays.sort(files);
                    for (File c : files) {
                        if (dirsOnly && !c.isDirectory()) continue;
                        JsonObject e = new JsonObject();
                        e.addProperty("name", c.getName());
                        e.addProperty("path", rel(c));
                        e.addProperty("dir", c.isDirectory());
                        e.addProperty("size", c.isDirectory() ? 0 : c.length());
                        e.addProperty("mtime", c.lastModified());
                        items.add(e);
                    }
                }
                r.addProperty("ok", 1);
                r.addProperty("path", rel(f));
                r.add("items", items);
            } else if ("thumb".equals(op)) {
                BufferedImage img = ImageIO.read(f);
                if (img == null) {
                    fail(r, 415, "not an image");
                } else {
                    int w = Math.max(16, Math.min(img.getWidth(), parseInt(s(req, "w"), 256)));
                    int h = Math.max(1, img.getHeight() * w / img.getWidth());
                    BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    small.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
                    ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                    ImageIO.write(small, "jpg", jpg);
                    r.addProperty("ok", 1);
                    r.addProperty("img", Base64.getEncoder().encodeToString(jpg.toByteArray()));
                }
            } else if ("mkdir".equals(op)) {
                ok(r, f.isDirectory() || f.mkdirs());
            } else if ("rename".equals(op)) {
                String name = new File(s(req, "name")).getName();
                ok(r, !name.isEmpty() && f.renameTo(new File(f.getParentFile(), name)));
            } else if ("delete".equals(op)) {
                ok(r, delete(f, "1".equals(s(req, "recursive"))));
            } else if ("move".equals(op)) {
                File dest = resolve(s(req, "dest"));
                ok(r, dest != null && dest.isDirectory() && f.renameTo(new File(dest, f.getName())));
            } else {
                fail(r, 400, "unknown op " + op);
            }
        } catch (Throwable e) {
            fail(r, 500, String.valueOf(e));
        }
        sendText(dc, r);
    }

    /** read_open: head {code:200, start, end, total, name, mime}, the bytes in binary chunks, then read_end. */
    private void read(DataChannel dc, String id, JsonObject req) {
        JsonObject head = new JsonObject();
        head.addProperty("id", id);
        File f = resolve(s(req, "path"));
        if (f == null || !f.isFile()) {
            fail(head, 404, "not found");
            sendText(dc, head);
            return;
        }
        long total = f.length();
        long start = req.has("start") ? req.get("start").getAsLong() : 0;
        long end = Math.min(req.has("end") ? req.get("end").getAsLong() : total - 1, total - 1);
        if (start < 0 || (total > 0 && start > end)) {
            fail(head, 416, "range not satisfiable");
            sendText(dc, head);
            return;
        }
        head.addProperty("code", 200);
        head.addProperty("start", start);
        head.addProperty("end", end);
        head.addProperty("total", total);
        head.addProperty("name", f.getName());
        String mime = URLConnection.guessContentTypeFromName(f.getName());
        head.addProperty("mime", mime == null ? "application/octet-stream" : mime);
        sendText(dc, head);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(start);
            byte[] buf = new byte[CHUNK];
            long left = end - start + 1;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n <= 0) break;
                while (dc.bufferedAmount() > 512 * 1024) Thread.sleep(10);
                if (!dc.send(new DataChannel.Buffer(ByteBuffer.wrap(buf, 0, n), true))) return;
                left -= n;
                if (dropReadAfterHead) {
                    dropReadAfterHead = false;
                    closePc(nasPc);
                    return;
                }
            }
        } catch (Throwable e) {
            System.err.println(TAG + "read " + f + " failed: " + e);
        }
        JsonObject tail = new JsonObject();
        tail.addProperty("id", id);
        tail.addProperty("op", "read_end");
        sendText(dc, tail);
    }

    private void writeChunk(byte[] b) {
        if (writeOut == null) return;
        try {
            writeOut.write(b);
            writeGot += b.length;
        } catch (Throwable e) {
            System.err.println(TAG + "write failed: " + e);
        }
    }

    /** A path under the folder ("/" or "" is the folder itself); null when it would leave it. */
    private File resolve(String path) {
        try {
            File f = new File(root, path).getCanonicalFile();
            String top = root.getCanonicalPath();
            return f.getPath().equals(top) || f.getPath().startsWith(top + File.separator) ? f : null;
        } catch (Throwable e) {
            return null;
        }
    }

    private String rel(File f) {
        try {
            String p = f.getCanonicalPath().substring(root.getCanonicalPath().length()).replace(File.separatorChar, '/');
            return p.isEmpty() ? "/" : p;
        } catch (Throwable e) {
            return "/";
        }
    }

    private boolean delete(File f, boolean recursive) {
        File[] kids = f.listFiles();
        if (kids != null && kids.length > 0) {
            if (!recursive) return false;
            for (File k : kids) if (!delete(k, true)) return false;
        }
        return f.delete();
    }

    // ===================== APK 推送 (1040) =====================

    private void apk(JsonObject q) throws Exception {
        String t = s(q, "t");
        if ("start".equals(t)) {
            final String phone = s(q, "topic");
            final String session = s(q, "session");
            final long size = q.get("size").getAsLong();
            final String sha256 = s(q, "sha256");
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            if (apkReadyFirst) {
                JsonObject r = msg("ready");
                r.addProperty("session", session);
                reply(phone, APK, r);
            }
            closePc(apkPc);
            apkPc = offer(new Channel("apk") {
                long got;

                @Override
                void onBinary(DataChannel dc, byte[] b) {
                    md.update(b);
                    got += b.length;
                }

                @Override
                void onText(DataChannel dc, JsonObject m) {
                    if (!"end".equals(s(m, "t"))) return;
                    String sum = hex(md.digest());
                    JsonObject r = msg("result");
                    r.addProperty("session", session);
                    if (got != size) {
                        r.addProperty("state", "fail");
                        r.addProperty("reason", "安装包不完整 (" + got + "/" + size + ")");
                    } else if (!sum.equals(sha256)) {
                        r.addProperty("state", "fail");
                        r.addProperty("reason", "安装包校验失败");
                    } else {
                        // 真实盒子此时安装; 这里只收包校验
                        r.addProperty("state", "ok");
                    }
                    System.out.println(TAG + "apk " + got + " bytes, sha256 " + sum + " -> " + s(r, "state"));
                    sendText(dc, r);
                }
            }, new Offered() {
                @Override
                public void onOffer(String sdp) {
                    JsonObject r = msg("offer");
                    r.addProperty("session", session);
                    r.addProperty("sdp", sdp);
                    reply(phone, APK, r);
                }
            });
        } else if ("answer".equals(t) && apkPc != null) {
            apkPc.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.ANSWER, s(q, "sdp")));
        }
    }

    // ===================== 无线子设备 (1202) =====================

    private void wd(JsonObject q) {
        String t = s(q, "t");
        JsonObject r = msg(t);
        int code = 0;
        if ("list".equals(t)) {
            r.add("devices", wd.deepCopy());
        } else if ("rename".equals(t) || "delete".equals(t)) {
            code = 1;
            for (Iterator<JsonElement> it = wd.iterator(); it.hasNext(); ) {
                JsonObject d = it.next().getAsJsonObject();
                if (!s(d, "id").equals(s(q, "id"))) continue;
                if ("rename".equals(t)) d.addProperty("name", s(q, "name"));
                else it.remove();
                code = 0;
                break;
            }
        } else {
            return;
        }
        r.addProperty("code", code);
        reply(s(q, "topic"), WD, r);
    }

    // ===================== 通话 (2001 / 1015) =====================

    /** A call signal from the phone (msg type offer / answer / candidate / bye / hangup). */
    private void callSignal(JsonObject n, JsonObject q) {
        String type = s(q, "type");
        if ("offer".equals(type)) {
            final String phone = s(n, "topic");
            final String group = s(q, "groupId");
            if (phone.isEmpty()) return;
            // 盒子一次只接一通, 新来的顶掉旧的
            endCall();
            callPc = answer(s(q, "sdp"), new Answered() {
                @Override
                public void onAnswer(String sdp) {
                    JsonObject m = signal("answer", group);
                    m.addProperty("sdp", sdp);
                    send(phone, m);
                }
            }, callObserver(phone, group));
            beat(phone);
        } else if ("answer".equals(type) && callPc != null) {
            callPc.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.ANSWER, s(q, "sdp")));
        } else if ("candidate".equals(type) && callPc != null) {
            callPc.addIceCandidate(new IceCandidate(s(q, "id"), q.get("label").getAsInt(), s(q, "candidate")));
        } else if ("bye".equals(type) || "hangup".equals(type)) {
            endCall();
        }
    }

    /** Rings the phone user on phoneTopic: the device offers, the phone's answer and candidates come back as above. */
    public void call(final String phoneTopic) {
        call(phoneTopic, false);
    }

    /** monitoring: the offer carries isMcall "1", a monitoring call that the phone answers by itself when this account is its admin. */
    public void call(final String phoneTopic, final boolean monitoring) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                endCall();
                final String group = uid + "," + System.currentTimeMillis() + (100000 + random.nextInt(900000));
                final PeerConnection pc = newPc(callObserver(phoneTopic, group));
                callPc = pc;
                pc.createOffer(new Sdp() {
                    @Override
                    public void onCreateSuccess(final SessionDescription sdp) {
                        pc.setLocalDescription(new Sdp() {
                            @Override
                            public void onSetSuccess() {
                                JsonObject m = signal("offer", group);
                                m.addProperty("sdp", sdp.description);
                                if (monitoring) m.addProperty("isMcall", "1");
                                send(phoneTopic, m);
                            }
                        }, sdp);
                    }
                }, new MediaConstraints());
                beat(phoneTopic);
            }
        });
    }

    /** The call's peer observer: each local candidate goes to the phone as a candidate signal. */
    private Pc callObserver(final String phone, final String group) {
        return new Pc(new Channel("call") {
        }) {
            @Override
            public void onIceCandidate(IceCandidate c) {
                JsonObject m = signal("candidate", group);
                m.addProperty("label", c.sdpMLineIndex);
                m.addProperty("id", c.sdpMid);
                m.addProperty("candidate", c.sdp);
                send(phone, m);
            }
        };
    }

    /** 1015 to the phone every 5 s while the call lasts, so its heartbeat count does not end the call. */
    private void beat(final String phone) {
        beating = beats.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                JsonObject n = new JsonObject();
                n.addProperty("notify_type", CALL_HEART);
                n.addProperty("senderUid", uid);
                n.addProperty("dev_status", "YJH");
                publish(phone, n);
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    private void endCall() {
        if (beating != null) beating.cancel(false);
        beating = null;
        closePc(callPc);
        callPc = null;
    }

    private static JsonObject signal(String type, String group) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("groupId", group);
        return m;
    }

    /** msg in the app's 2001 envelope, naming the device so the phone can answer (or list the caller). */
    private void send(String phone, JsonObject msg) {
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", CALL);
        n.addProperty("senderUid", uid);
        n.addProperty("name", name);
        n.addProperty("topic", topic);
        n.addProperty("msg", msg.toString());
        if (publish(phone, n)) System.out.println(TAG + CALL + " -> " + s(msg, "type"));
    }

    // ===================== WebRTC 两端 =====================

    interface Offered {
        void onOffer(String sdp);
    }

    interface Answered {
        void onAnswer(String sdp);
    }

    /** Observer of one data channel: text frames as JSON, binary frames as bytes. */
    abstract static class Channel implements DataChannel.Observer {
        final String label;
        DataChannel dc;

        Channel(String label) {
            this.label = label;
        }

        void onText(DataChannel dc, JsonObject m) {
        }

        void onBinary(DataChannel dc, byte[] b) {
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onStateChange() {
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            byte[] b = new byte[buffer.data.remaining()];
            buffer.data.get(b);
            try {
                if (buffer.binary) onBinary(dc, b);
                else onText(dc, JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Throwable t) {
                System.err.println(TAG + label + " message failed: " + t);
            }
        }
    }

    static class Sdp implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            System.err.println(TAG + "sdp create failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            System.err.println(TAG + "sdp set failed: " + error);
        }
    }

    /** Peer connection observer that hands the far side's channel with the wanted label to ch. */
    static class Pc implements PeerConnection.Observer {
        final Channel ch;
        Offered offered;
        PeerConnection pc;

        Pc(Channel ch) {
            this.ch = ch;
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
            // 发起端: 候选收齐后把带候选的 SDP 整个发出去
            if (s == PeerConnection.IceGatheringState.COMPLETE && offered != null) {
                offered.onOffer(pc.getLocalDescription().description);
            }
        }

        @Override
        public void onDataChannel(DataChannel dc) {
            if (!ch.label.equals(dc.label())) return;
            ch.dc = dc;
            dc.registerObserver(ch);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            System.out.println(TAG + ch.label + " ice " + s);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState s) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceCandidate(IceCandidate c) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] c) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            System.out.println(TAG + ch.label + " got track " + receiver.track().kind());
        }
    }

    private static PeerConnection newPc(Pc o) {
        PeerConnection pc = PeerConnectionFactory.builder().createPeerConnectionFactory()
                .createPeerConnection(new PeerConnection.RTCConfiguration(new java.util.ArrayList<PeerConnection.IceServer>()), o);
        o.pc = pc;
        return pc;
    }

    /** The device opens the channel and offers; the SDP (with its candidate) goes out through offered. */
    private static PeerConnection offer(Channel ch, Offered offered) {
        Pc o = new Pc(ch);
        o.offered = offered;
        final PeerConnection pc = newPc(o);
        ch.dc = pc.createDataChannel(ch.label, new DataChannel.Init());
        ch.dc.registerObserver(ch);
        pc.createOffer(new Sdp() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                pc.setLocalDescription(new Sdp(), sdp);
            }
        }, new MediaConstraints());
        return pc;
    }

    /** The phone offered (candidates inside its SDP or trickled); the device answers, o takes the phone's channel. */
    private static PeerConnection answer(String offerSdp, final Answered answered, Pc o) {
        final PeerConnection pc = newPc(o);
        pc.setRemoteDescription(new Sdp() {
            @Override
            public void onSetSuccess() {
                pc.createAnswer(new Sdp() {
                    @Override
                    public void onCreateSuccess(final SessionDescription sdp) {
                        pc.setLocalDescription(new Sdp() {
                            @Override
                            public void onSetSuccess() {
                                answered.onAnswer(sdp.description);
                            }
                        }, sdp);
                    }
                }, new MediaConstraints());
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, offerSdp));
        return pc;
    }

    private static void closePc(PeerConnection pc) {
        if (pc == null) return;
        try {
            pc.dispose();
        } catch (Throwable ignored) {
        }
    }

    private static void sendText(DataChannel dc, JsonObject o) {
        if (dc == null) return;
        dc.send(new DataChannel.Buffer(ByteBuffer.wrap(o.toString().getBytes(StandardCharsets.UTF_8)), false));
    }

    // ===================== 小工具 =====================

    private static JsonObject msg(String t) {
        JsonObject o = new JsonObject();
        o.addProperty("t", t);
        return o;
    }

    private static void ok(JsonObject r, boolean ok) {
        if (ok) r.addProperty("ok", 1);
        else fail(r, 500, "failed");
    }

    private static void fail(JsonObject r, int code, String err) {
        r.addProperty("ok", 0);
        r.addProperty("code", code);
        r.addProperty("err", err);
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stub.device.Device <folder> [caFile]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        folder.mkdirs();
        final Device d = new Device(folder, new File(args.length > 1 ? args[1] : "stubs/mqtt/ca.crt"));
        d.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                d.stop();
            }
        });
        // call <手机 topic> [mcall]: 设备呼叫手机 (手机来电; mcall 为监控呼叫)
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if ((w.length == 2 || (w.length == 3 && "mcall".equals(w[2]))) && "call".equals(w[0])) d.call(w[1], w.length == 3);
            else if (!line.trim().isEmpty()) System.err.println(TAG + "usage: call <phoneTopic> [mcall]");
        }
    }
}
