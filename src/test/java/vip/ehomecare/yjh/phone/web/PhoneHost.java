/*
 * Test harness shared by the flow tests. The constructor starts the servers once per JVM,
 * registers MqttService for bindService as the system would, builds MainActivity, and takes its
 * WebView and the JsBridge registered as yjhQm. await and awaitHttp call pump, which advances the
 * Robolectric clock and main looper and copies each script the app evaluates into events or http,
 * where tests then search. handshake and loginElsewhere log in over HTTP as another client, and
 * Peer connects to the broker directly over TLS.
 */
package vip.ehomecare.yjh.phone.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;
import com.qmzn.common.plugincommon.ResultCallback;
import com.qmzn.util.CipherUtil;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stub.Broker;
import stub.backend.Backend;
import stub.upush.UpushServer;

/**
 * 测试宿主: 起本机的替身服务 (broker, 后端, upush), 像手机那样让 MqttAndroidClient 绑定到
 * MqttService, 启动 MainActivity, 并记下页面经 window.__yjhEvent / __yjhHttp 收到的每一条.
 * 每个测试类在自己的 JVM 里跑 (surefire reuseForks=false), 所以进程内单例从头开始.
 */
final class PhoneHost {
    static final String TEL = "13800000001";
    static final String PWD = "123456";
    static final String TOPIC = "yjh/u/10001";
    /**
     * Loopback address of the backend on its default port.
     */
    static final String BASE = "http://127.0.0.1:" + Backend.DEFAULT_PORT;

    /**
     * Guarded by the synchronized startStubs. It is set before probing, so later calls return at
     * once even if startup throws.
     */
    private static boolean stubsUp;

    final MainActivity act;
    final WebView web;
    final JsBridge bridge;
    /** 页面收到的 __yjhEvent 信封 {event, payload} 与 __yjhHttp 的 {cb, reply}. */
    final List<JSONObject> events = new ArrayList<JSONObject>();
    /**
     * Entries are {cb, reply} taken from __yjhHttp calls.
     */
    final List<JSONObject> http = new ArrayList<JSONObject>();
    /**
     * Compared by reference in pump, so a script is skipped only while the last evaluated script
     * is still the very object already recorded.
     */
    private String lastJs;
    /** 启动命令用: 把页面收到的每一条打印出来. */
    boolean echo;

    PhoneHost() throws Exception {
        startStubs();
        Application app = RuntimeEnvironment.getApplication();
        // 手机上由系统把 bindService 接到 MqttService
        MqttService svc = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), svc.onBind(new Intent()));
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is expected to be the first child of the content view; a layout that moves
        // it breaks every test.
        web = (WebView) ((android.view.ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        // The bridge is the object the app registered under the JavaScript name yjhQm.
        bridge = (JsBridge) shadowOf(web).getJavascriptInterface("yjhQm");
    }

    static synchronized void startStubs() throws Exception {
        if (stubsUp) return;
        stubsUp = true;
        // stubs/run 已经在跑 (启动命令先起它), 就用它的
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", Backend.DEFAULT_PORT)) {
            return;
        } catch (IOException notRunning) {
            // 自己起
        }
        // Android 自带 BouncyCastle, 桌面 JVM 上由宿主注册 (BKS 信任库)
        Security.addProvider(new BouncyCastleProvider());
        final Broker broker = new Broker(new File("stubs/mqtt"));
        broker.start();
        final Backend backend = new Backend(Backend.DEFAULT_PORT, new File("stubs/server"),
                Files.createTempDirectory("stub-data").toFile());
        backend.start();
        final UpushServer upush = new UpushServer(UpushServer.DEFAULT_PORT);
        upush.start();
        // The three servers stop only when the JVM exits; nothing stops them earlier.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override public void run() {
                backend.stop();
                upush.stop();
                broker.stop();
            }
        });
    }

    /** 主线程按真实时间推进, 直到页面收到 event (payload 里 key=value, 都为空则不比), 超时返回 null. */
    JSONObject await(String event, String key, Object value, long ms) throws Exception {
        // value is compared as text, so 12 matches "12" and true matches "true"; a null key
        // accepts any payload. Events are never removed, so an older match is found again, which
        // is why tests clear events. An event name like "-" never matches, which turns the call
        // into a timed pump.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump();
            for (JSONObject e : events) {
                if (!event.equals(e.optString("event"))) continue;
                JSONObject p = e.optJSONObject("payload");
                if (key == null || (p != null && String.valueOf(value).equals(p.optString(key)))) return e;
            }
            // The real 50 ms sleep matches the 50 ms the simulated clock moves each round, keeping
            // the two roughly in step.
            Thread.sleep(50);
        }
        return null;
    }

    /** SDK 经 HostNetItf 发一个请求, 等它的应答 (出错时为 "error 码"). */
    String sdkRequest(String url) throws Exception {
        // The callback writes its result here; processMessage and onError each fill it.
        final String[] answer = new String[1];
        SdkInterfaceManager.getHostNetItf().c2s_cmd(url, null, null, new ResultCallback() {
            @Override public void processMessage(String msg) { answer[0] = msg; }
            @Override public void onError(int code) { answer[0] = "error " + code; }
        });
        long end = System.currentTimeMillis() + 10000;
        while (answer[0] == null && System.currentTimeMillis() < end) await("-", null, null, 100);
        return answer[0];
    }

    /** 等 window.__yjhHttp(cb, reply) 的 reply. */
    JSONObject awaitHttp(String cb, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump();
            for (JSONObject h : http) if (cb.equals(h.optString("cb"))) return h.getJSONObject("reply");
            Thread.sleep(50);
        }
        return null;
    }

    private void pump() throws Exception {
        // Moves the simulated clock so that delayed posts on the looper fall due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time with a check after each, because only the last evaluated script
        // is kept and running them all at once would lose all but the final one.
        while (!main.isIdle()) {
            main.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js == null || js == lastJs) continue;
            lastJs = js;
            if (echo) System.out.println("page <- " + js);
            if (js.startsWith("window.__yjhEvent && window.__yjhEvent(")) {
                // Keeps what lies between the first '(' and the final ')'. For example,
                // window.__yjhEvent && window.__yjhEvent({...}) yields {...}.
                events.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1)));
            } else if (js.startsWith("window.__yjhHttp && window.__yjhHttp(")) {
                String args = js.substring(js.indexOf('(') + 1, js.length() - 1);
                // Splits at the first ", ": the callback id comes before it and the reply JSON
                // after. The id is parsed as the value of {"c": id}, so a number or a quoted
                // string keeps its type.
                int comma = args.indexOf(", ");
                http.add(new JSONObject().put("cb", new JSONObject("{\"c\":" + args.substring(0, comma) + "}").get("c"))
                        .put("reply", new JSONObject(args.substring(comma + 2))));
            }
        }
    }

    /**
     * 页面或另一台手机那样自己握手: 新的 AES key/iv (hex) 用 qmkey.txt 的公私钥包好作 init_info,
     * 登录信息用该 key/iv 加密作 logininfo. 返回 {keyHex, ivHex, init_info 表单, logininfo 表单}.
     */
    static String[] handshake(String tel, String pwd, String machine) throws Exception {
        // The key file is read from the app's assets, relative to the working directory.
        JSONObject keys = new JSONObject(new String(Files.readAllBytes(new File("src/main/assets/qmkey.txt").toPath()),
                StandardCharsets.UTF_8));
        // A UUID without dashes gives 32 hex characters for each of key and iv.
        String key = UUID.randomUUID().toString().replace("-", "");
        String iv = UUID.randomUUID().toString().replace("-", "");
        String pub = keys.getString("server_public_key");
        String priv = keys.getString("client_private_key");
        // key and iv are each wrapped by CipherUtil.makeRSABlock with the server public key and
        // the client private key.
        JSONObject init = new JSONObject().put("encrypt_type", 1)
                .put("key", CipherUtil.makeRSABlock(key, pub, priv)).put("iv", CipherUtil.makeRSABlock(iv, pub, priv));
        JSONObject login = new JSONObject().put("login_type", 2).put("user_type", 7)
                .put("user_tel", tel).put("user_pwd", pwd).put("machine_code", machine);
        return new String[]{key, iv, "init_info=" + URLEncoder.encode(init.toString(), "UTF-8"),
                "logininfo=" + URLEncoder.encode(CipherUtil.makeAESBlock(login.toString(), key, iv), "UTF-8")};
    }

    /** 另一台手机登录同一账号 (不经本 app). */
    static void loginElsewhere(String tel, String pwd) throws Exception {
        String[] h = handshake(tel, pwd, "other-phone");
        OkHttpClient c = new OkHttpClient();
        MediaType form = MediaType.parse("application/x-www-form-urlencoded");
        Response r = c.newCall(new Request.Builder().url(BASE + "/app/init")
                .post(RequestBody.create(form, h[2])).build()).execute();
        // Only the name=value part before the first ';' of the session cookie from init is sent
        // back with login.
        String cookie = r.header("Set-Cookie").split(";")[0];
        r.close();
        r = c.newCall(new Request.Builder().url(BASE + "/app/login").header("Cookie", cookie)
                .post(RequestBody.create(form, h[3])).build()).execute();
        r.close();
    }

    /** 另一台设备/服务器那样直连 broker: 订阅并记下收到的, 或向某 topic 发. */
    static final class Peer implements MqttCallback {
        final MqttClient client;
        final List<String> got = new CopyOnWriteArrayList<String>();

        Peer() throws Exception {
            // An empty PKCS12 store given only the broker's CA, so that CA is the Peer's only
            // trust anchor.
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            try (FileInputStream in = new FileInputStream("stubs/mqtt/ca.crt")) {
                ts.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            MqttConnectOptions o = new MqttConnectOptions();
            o.setSocketFactory(ctx.getSocketFactory());
            // A random client id keeps Peers from displacing each other, since a broker drops an
            // existing connection with the same id.
            client = new MqttClient("ssl://127.0.0.1:" + Broker.PORT, "peer-" + UUID.randomUUID(), new MemoryPersistence());
            client.setCallback(this);
            client.connect(o);
        }

        void publish(String topic, String json) throws Exception {
            // QoS 0 and not retained.
            client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 0, false);
        }

        @Override public void messageArrived(String topic, MqttMessage m) {
            // The MQTT callback thread appends while tests iterate got; the copy-on-write list
            // allows both without a ConcurrentModificationException.
            got.add(new String(m.getPayload(), StandardCharsets.UTF_8));
        }
        @Override public void connectionLost(Throwable cause) {}
        @Override public void deliveryComplete(IMqttDeliveryToken token) {}
    }
}
