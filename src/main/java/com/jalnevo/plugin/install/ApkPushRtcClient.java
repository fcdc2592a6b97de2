/*
 * Runs the sending side of a phone-to-device APK transfer over a WebRTC data channel, with at most
 * one live session held in a static instance. start checks the file, stops any earlier session and
 * sends a start signal carrying the size and SHA-256. The device answers with an offer, which is
 * applied once ICE servers load; candidates that arrive earlier are queued. When the device's
 * "apk" channel opens, or the device sends ready while it is open, a background thread streams the
 * file in binary chunks and then a text end frame. Progress goes to ApkPushManager, and close
 * tears down the session once.
 */
package com.jalnevo.plugin.install;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qmzn.common.bean.UserInfo;
import com.qmzn.common.c2c.WebRtcNotification;
import com.jalnevo.plugin.common.RtcIce;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * 「手机推送安装包给设备」发送端 WebRTC 会话：发 start 信令后等待设备的 offer，
 * 作为 answerer 建 PeerConnection，在设备建立的 "apk" DataChannel 上把安装包分块推给设备。
 *
 * <p>信令走 c2c WebRtcNotification（notify_type {@link #NOTIFY_TYPE_APK_PUSH}），按 sessionId 关联；
 * 设备侧信令由 {@link #onDeviceSignal} 进入。进度写入 {@link ApkPushManager}。
 */
public final class ApkPushRtcClient {

    private static final String TAG = "ApkPush";

    private static final String CHANNEL = "apk";

    /**
     * Stamped on every outgoing notification, so this feature's signals carry their own notify
     * type.
     */
    public static final int NOTIFY_TYPE_APK_PUSH = 1040;

    /**
     * Volatile so that isRunning, stop and onDeviceSignal see the latest session; only one session
     * is referenced at a time.
     */
    private static volatile ApkPushRtcClient instance;

    private final Context ctx;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final String deviceTopic;
    private final String pkg;
    private final String ver;
    private final String apkPath;
    private final long vc;
    private final long size;
    private final String sessionId;
    private final String sha256;

    private PeerConnectionFactory factory;
    private PeerConnection pc;
    /** volatile：close 在别的线程清空它，发送线程要看得到。 */
    private volatile DataChannel dc;
    /**
     * Set once by close and never cleared, so a closed client stays closed and each push builds a
     * new client; volatile so that the sender thread sees it.
     */
    private volatile boolean closed;
    private boolean remoteDescriptionSet;
    /**
     * Holds ICE candidates that arrive before the peer connection exists or before the offer is
     * applied; they are drained in arrival order once setRemoteDescription succeeds. The list and
     * remoteDescriptionSet are guarded by the list's lock (main thread and signaling thread).
     */
    private final List<IceCandidate> pending = new LinkedList<>();
    /**
     * Bytes passed to dc.send so far; used for the progress percent and the final log line.
     */
    private long sent;
    /**
     * Ensures that the channel reaching OPEN and a ready signal together start only one sender
     * thread.
     */
    private boolean sending;

    /** 单块大小（16KB）。 */
    private static final int CHUNK = 16 * 1024;
    /** 传输背压高水位（512KB）：buffered 超过则暂停读盘。 */
    private static final long MAX_BUFFER = 512 * 1024;

    private ApkPushRtcClient(Context ctx, String deviceTopic, String apkPath,
            String pkg, String ver, long vc, long size) {
        this.ctx = ctx;
        this.deviceTopic = deviceTopic;
        this.apkPath = apkPath;
        this.pkg = pkg;
        this.ver = ver;
        this.vc = vc;
        this.size = size;
        // sessionId 同时作为 start 包里的 token
        this.sessionId = String.valueOf(System.currentTimeMillis());
        // Hashes the whole file on the caller's thread before any signal goes out; if hashing
        // fails, the start signal carries an empty string.
        this.sha256 = ApkPushManager.sha256(apkPath);
    }

    private static String myTopic() {
        try {
            UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            // Falls back to an empty topic when the host has no user, the user has no topic, or
            // the lookup throws.
            return (me != null && me.getTopic_tome() != null) ? me.getTopic_tome() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private static long myUid() {
        try {
            UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            // Returns 0 when there is no current user or the lookup throws.
            return me != null ? me.getId() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 当前会话是否仍在进行。 */
    public static boolean isRunning() {
        // Reads the volatile field once, so a concurrent stop can't null it between the null check
        // and the closed check.
        ApkPushRtcClient c = instance;
        return c != null && !c.closed;
    }

    /** 启动推送会话（先停掉旧任务）。 */
    public static boolean start(Context ctx, String deviceTopic, String apkPath,
            String pkg, String ver, long vc) {
        // Returns false for a null context or an empty topic or path, before the old session is
        // touched.
        if (ctx == null || deviceTopic == null || deviceTopic.length() == 0
                || apkPath == null || apkPath.length() == 0) {
            return false;
        }
        File f = new File(apkPath);
        // A missing or zero-length file also returns false, and any running session keeps going,
        // because stop comes later.
        if (!f.exists() || f.length() <= 0) {
            return false;
        }
        // Stops the old session before the new one exists; that close clears instance while it
        // still points to the old client.
        stop();
        // Stores the application context, which outlives any Activity, because the session
        // continues after the caller returns.
        ApkPushRtcClient c = new ApkPushRtcClient(ctx.getApplicationContext(),
                deviceTopic, apkPath, pkg, ver, vc, f.length());
        instance = c;
        // sendSignal swallows its own errors, so returning true means only that a session was
        // created, not that the start signal was delivered.
        c.sendStart();
        return true;
    }

    /** 停止/废弃会话。 */
    public static void stop() {
        ApkPushRtcClient c = instance;
        if (c != null) {
            c.close("已取消");
        }
        // Cleared again even if close already did it, so stop always ends with no session.
        instance = null;
    }

    /** 设备侧信令入口，切到主线程处理。 */
    public static void onDeviceSignal(String json) {
        ApkPushRtcClient c = instance;
        if (c == null || c.closed) {
            return;
        }
        // Posts to the main looper so that offers, candidates and results are handled one at a
        // time in arrival order; the captured c stays bound even if instance changes before the
        // post runs.
        c.ui.post(new Runnable() {
            @Override
            public void run() {
                c.handle(json);
            }
        });
    }

    /** 把一条信令以 c2c WebRtcNotification 发往设备 topic。 */
    private void sendSignal(JSONObject payload) {
        try {
            WebRtcNotification notification = new WebRtcNotification();
            notification.setNotify_type(NOTIFY_TYPE_APK_PUSH);
            notification.setSerialno(System.currentTimeMillis());
            notification.setMsg(payload.toString());
            // Both the peer uid and the senderUid are filled with this phone's own uid; senderUid
            // is set only when the host user exists.
            notification.setPeer_uid(String.valueOf(myUid()));
            UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            if (me != null) {
                notification.setSenderUid(me.getId());
            }
            // Delivery is addressed by the device topic; any failure is only logged.
            SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(deviceTopic, notification);
            Log.i(TAG, "apk signal sent " + payload.optString("t"));
        } catch (Throwable t) {
            Log.w(TAG, "apk send signal failed", t);
        }
    }

    private void sendStart() {
        try {
            JSONObject j = new JSONObject();
            j.put("t", "start");
            j.put("session", sessionId);
            j.put("topic", myTopic());
            j.put("uid", myUid());
            j.put("token", sessionId);
            j.put("pkg", pkg == null ? "" : pkg);
            j.put("ver", ver == null ? "" : ver);
            j.put("vc", vc);
            j.put("size", size);
            j.put("sha256", sha256);
            sendSignal(j);
            // The stage moves to serving right after the start signal, before any connection
            // exists.
            ApkPushManager.setStage(ApkPushManager.STAGE_SERVING, "正在连接设备…");
        } catch (Throwable t) {
            Log.e(TAG, "sendStart failed", t);
        }
    }

    /** 收到设备侧信令（主线程）。 */
    private void handle(String json) {
        try {
            JSONObject m = new JSONObject(json);
            // 没有 t 字段时，业务字段在 msg 里
            if (m.optString("t", "").length() == 0) {
                String body = m.optString("msg", "");
                // Only a msg that starts like a JSON object is parsed again; otherwise t stays
                // empty and no branch below matches, so the signal is ignored.
                if (body.startsWith("{")) {
                    m = new JSONObject(body);
                }
            }
            String t = m.optString("t", "");
            Log.i(TAG, "apk device signal " + t);
            if ("offer".equals(t)) {
                onOffer(m.optString("sdp", ""));
            } else if ("cand".equals(t)) {
                onCandidate(m);
            } else if ("ready".equals(t)) {
                startSending();
            } else if ("progress".equals(t)) {
                long got = m.optLong("got", 0);
                // Multiplies in long before dividing. For example, got 5,242,880 of size
                // 10,485,760 gives 50. size is the file length that start found to be positive.
                int pct = size > 0 ? (int) (got * 100 / size) : 0;
                // This device-reported percent and the sender thread's own percent write the same
                // message, so whichever writes last is shown.
                ApkPushManager.setStage(ApkPushManager.STAGE_SERVING,
                        "正在传输安装包 " + pct + "%");
            } else if ("result".equals(t)) {
                onResult(m.optString("state", ""), m.optString("reason", ""));
            }
        } catch (Throwable t) {
            Log.w(TAG, "apk handle signal failed " + json, t);
        }
    }

    /** 设备发来 offer：本机作 answerer；取得 ICE 服务器后建 PC。 */
    private void onOffer(final String sdp) {
        if (sdp == null || sdp.length() == 0 || closed) {
            return;
        }
        // ICE servers arrive through a callback, so closed is checked again there in case the
        // session was stopped while they loaded.
        RtcIce.load(TAG, true, new RtcIce.Listener() {
            @Override
            public void onIce(List<PeerConnection.IceServer> iceServers, String source) {
                if (closed) {
                    return;
                }
                createPeerConnection(sdp, iceServers);
            }
        });
    }

    private void createPeerConnection(String sdp, List<PeerConnection.IceServer> iceServers) {
        try {
            try {
                // Any error from initialize is ignored, so creating the factory is still
                // attempted.
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                        .builder(ctx).createInitializationOptions());
            } catch (Throwable ignore) {
            }
            // Each session builds its own factory, and close disposes it along with the
            // connection.
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
            // With continual gathering, new local candidates keep arriving through onIceCandidate
            // after the first gather, and each is sent as its own cand signal.
            config.continualGatheringPolicy =
                    PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            pc = factory.createPeerConnection(config, pcObserver);
            if (pc == null) {
                close("连接失败，请检查网络");
                return;
            }
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp);
            pc.setRemoteDescription(new SdpObserver() {
                @Override
                public void onSetSuccess() {
                    // The flag is set first so that later candidates go straight to pc; then the
                    // queued ones are added, and only then is the answer created.
                    synchronized (pending) {
                        remoteDescriptionSet = true;
                        drainCandidates();
                    }
                    createAnswer();
                }

                @Override
                public void onSetFailure(String error) {
                    close("连接协商失败，请重试");
                }

                @Override
                public void onCreateSuccess(SessionDescription d) {
                }

                @Override
                public void onCreateFailure(String e) {
                }
            }, offer);
            Log.i(TAG, "apk offer applied len=" + sdp.length());
        } catch (Throwable t) {
            Log.e(TAG, "apk onOffer failed", t);
            close("连接失败，请检查网络");
        }
    }

    private void createAnswer() {
        try {
            MediaConstraints mc = new MediaConstraints();
            // The answer turns down audio and video, so only the device's data channel is
            // negotiated.
            mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
            mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            pc.createAnswer(new SdpObserver() {
                @Override
                public void onCreateSuccess(final SessionDescription sdp) {
                    try {
                        // The answer is sent only after setLocalDescription succeeds, so the
                        // device never receives an SDP that was not applied here.
                        pc.setLocalDescription(new SdpObserver() {
                            @Override
                            public void onSetSuccess() {
                                JSONObject j = new JSONObject();
                                try {
                                    j.put("t", "answer");
                                    j.put("session", sessionId);
                                    j.put("sdp", sdp.description);
                                } catch (Throwable ignore) {
                                }
                                sendSignal(j);
                            }

                            @Override
                            public void onSetFailure(String e) {
                                close("连接失败，请重试");
                            }

                            @Override
                            public void onCreateSuccess(SessionDescription d) {
                            }

                            @Override
                            public void onCreateFailure(String e) {
                            }
                        }, sdp);
                    } catch (Throwable t) {
                        close("连接失败，请重试");
                    }
                }

                @Override
                public void onCreateFailure(String error) {
                    close("连接失败，请重试");
                }

                @Override
                public void onSetSuccess() {
                }

                @Override
                public void onSetFailure(String e) {
                    close("连接失败，请重试");
                }
            }, mc);
        } catch (Throwable t) {
            close("连接失败，请重试");
        }
    }

    private void onCandidate(JSONObject m) {
        try {
            IceCandidate c = new IceCandidate(m.optString("mid", "0"),
                    m.optInt("mline", 0), m.optString("cand", ""));
            // A null pc covers candidates that arrive while ICE servers are still loading, before
            // the connection is built.
            synchronized (pending) {
                if (pc == null || !remoteDescriptionSet) {
                    pending.add(c);
                } else {
                    pc.addIceCandidate(c);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "apk add candidate failed", t);
        }
    }

    private void drainCandidates() {
        while (!pending.isEmpty()) {
            // Removing from the head of the LinkedList keeps arrival order, and each removal takes
            // constant time.
            IceCandidate c = pending.remove(0);
            try {
                pc.addIceCandidate(c);
            } catch (Throwable ignore) {
            }
        }
    }

    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState s) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            Log.i(TAG, "apk ice " + s);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean r) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
        }

        @Override
        public void onIceCandidate(IceCandidate c) {
            try {
                JSONObject j = new JSONObject();
                try {
                    j.put("t", "cand");
                    j.put("session", sessionId);
                    j.put("mid", c.sdpMid);
                    j.put("mline", c.sdpMLineIndex);
                    j.put("cand", c.sdp);
                } catch (Throwable ignore) {
                }
                sendSignal(j);
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream s) {
        }

        @Override
        public void onRemoveStream(MediaStream s) {
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            Log.i(TAG, "apk data channel " + channel.label() + " state=" + channel.state());
            // Channels with any other label are ignored.
            if (channel.label() != null && CHANNEL.equals(channel.label())) {
                dc = channel;
                // From here, sending starts on this observer's change to OPEN or on a ready
                // signal, whichever comes first; the sending flag ignores the later one.
                dc.registerObserver(dcObserver);
            }
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver r, MediaStream[] s) {
        }
    };

    private final DataChannel.Observer dcObserver = new DataChannel.Observer() {
        @Override
        public void onBufferedAmountChange(long p) {
        }

        @Override
        public void onStateChange() {
            Log.i(TAG, "apk dc state " + (dc == null ? "null" : dc.state()));
            if (dc != null && dc.state() == DataChannel.State.OPEN) {
                // 通道就绪：开始发送
                startSending();
            }
        }

        @Override
        public void onMessage(DataChannel.Buffer b) {
            try {
                ByteBuffer data = b.data;
                // Copies the remaining bytes. Binary messages from the device are read and
                // dropped; only text frames are passed to handle as signals.
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                if (!b.binary) {
                    // handle is called directly here rather than posted to the ui handler.
                    handle(new String(bytes, "UTF-8"));
                }
            } catch (Throwable ignore) {
            }
        }
    };

    /** 开始整包发送（只起一次后台发送线程）；通道还没开时等通道 OPEN 再起。 */
    private void startSending() {
        DataChannel ch = dc;
        if (closed || ch == null || ch.state() != DataChannel.State.OPEN) {
            return;
        }
        // Checked and set under the lock (OPEN comes on the signaling thread, a c2c ready on the
        // main thread) and never cleared, so a session sends the file at most once.
        synchronized (this) {
            if (sending) {
                return;
            }
            sending = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendFile();
            }
        }, "yjh-apk-send").start();
    }

    /** 后台线程：整包读盘分块发送 + 背压；发完发 end 帧。 */
    private void sendFile() {
        FileInputStream in = null;
        try {
            in = new FileInputStream(apkPath);
            byte[] buf = new byte[CHUNK];
            int n;
            long lastUi = 0;
            // Reads until end of file or close. For example, a 10,485,760-byte file is sent as 640
            // full 16,384-byte chunks.
            while (!closed && (n = in.read(buf)) > 0) {
                DataChannel ch = dc;
                // 背压：buffered 超过高水位就短暂等待
                while (!closed && ch != null && ch.bufferedAmount() > MAX_BUFFER) {
                    Thread.sleep(20);
                }
                if (closed || ch == null) {
                    return;
                }
                ByteBuffer bb = ByteBuffer.wrap(buf, 0, n);
                // File data goes out as binary frames; the end frame below goes out as text, which
                // lets the receiver tell them apart.
                boolean ok = ch.send(new DataChannel.Buffer(bb, true));
                if (!ok) {
                    // 这一块没发出去，设备收到的包就不完整：按传输失败收尾
                    Log.w(TAG, "apk chunk send false at " + sent);
                    throw new IOException("chunk send false at " + sent);
                }
                sent += n;
                long now = System.currentTimeMillis();
                // Updates the progress message at most once per second, with sent and size giving
                // the percent as in handle.
                if (now - lastUi > 1000) {
                    lastUi = now;
                    int pct = size > 0 ? (int) (sent * 100 / size) : 0;
                    ApkPushManager.setStage(ApkPushManager.STAGE_SERVING,
                            "正在传输安装包 " + pct + "%");
                }
            }
            // 传输中被取消或已收尾：阶段留给 close 的调用方
            if (closed) {
                return;
            }
            // 发 end 帧（JSON 文本）
            try {
                JSONObject end = new JSONObject();
                end.put("t", "end");
                end.put("session", sessionId);
                if (dc != null) {
                    dc.send(new DataChannel.Buffer(
                            ByteBuffer.wrap(end.toString().getBytes("UTF-8")), false));
                }
            } catch (Throwable ignore) {
            }
            Log.i(TAG, "apk sent " + sent + "/" + size);
            // Once the end frame is sent, the push waits for the device's result signal.
            ApkPushManager.setStage(ApkPushManager.STAGE_INSTALLING, "设备正在校验并安装");
        } catch (Throwable t) {
            Log.e(TAG, "send apk failed", t);
            // A session already closed (cancelled, or ended by the device) keeps the stage its
            // closer wrote.
            if (closed) {
                return;
            }
            ApkPushManager.setStage(ApkPushManager.STAGE_FAILED,
                    "传输安装包失败：" + t);
            // The failed stage is written before close, and close never writes a stage, so failed
            // remains visible.
            close(null);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /** 设备回执。 */
    private void onResult(String state, String reason) {
        Log.i(TAG, "apk result " + state + " " + reason);
        // received, started and manual keep the connection open; ok and fail end it, and any other
        // state is only logged.
        if ("received".equals(state)) {
            ApkPushManager.setStage(ApkPushManager.STAGE_INSTALLING, "设备已收齐安装包，正在安装");
        } else if ("started".equals(state)) {
            ApkPushManager.setStage(ApkPushManager.STAGE_INSTALLING, "设备正在安装");
        } else if ("manual".equals(state)) {
            ApkPushManager.setStage(ApkPushManager.STAGE_INSTALLING,
                    reason == null || reason.length() == 0 ? "等待设备确认安装" : reason);
        } else if ("ok".equals(state)) {
            ApkPushManager.setStage(ApkPushManager.STAGE_INSTALLED, "安装完成");
            close(null);
        } else if ("fail".equals(state)) {
            ApkPushManager.setStage(ApkPushManager.STAGE_FAILED,
                    reason == null || reason.length() == 0 ? "设备端安装失败" : reason);
            close(null);
        }
    }

    /**
     * Runs at most once per client, guarded by closed. It disposes the channel, then the
     * connection, then the factory. msg is only logged; the stage in ApkPushManager is left to the
     * caller.
     */
    void close(String msg) {
        if (closed) {
            return;
        }
        closed = true;
        Log.i(TAG, "apk rtc close " + (msg == null ? "" : msg));
        try {
            if (dc != null) {
                dc.close();
                dc.dispose();
            }
        } catch (Throwable ignore) {
        }
        dc = null;
        try {
            if (pc != null) {
                pc.close();
                pc.dispose();
            }
        } catch (Throwable ignore) {
        }
        pc = null;
        try {
            if (factory != null) {
                factory.dispose();
            }
        } catch (Throwable ignore) {
        }
        factory = null;
        // Clears instance only if it is still this client, so a late close of an old session
        // leaves a newer one in place.
        if (instance == this) {
            instance = null;
        }
    }
}
