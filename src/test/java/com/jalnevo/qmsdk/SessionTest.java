/*
 * Drives login, automatic re-login and the login error codes through HostNetImp against a local
 * Backend server that is started on a free port for each test. setUp installs a proxy
 * HostApplicationItf whose global map is the test's own map, so each test can remove, keep or swap
 * the session cookies stored under PREF_COOKIES. Every answer arrives on a ResultCallback, and
 * await and idle keep running the main looper while they poll, because replies are posted there.
 * tearDown finishes any MqttUtil instance and stops the backend, so nothing from one test reaches
 * the next.
 */
package com.jalnevo.qmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qmzn.common.bean.MsgInfo;
import com.qmzn.common.plugincommon.ResultCallback;
import com.qmzn.plugincommon.HostApplicationItf;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.qmzn.util.JsonUtils;
import com.qmzn.util.PreferenceUtil;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.conversation.ConversationMethod;
import com.jalnevo.qmsdk.handler.ResultHandler;
import com.jalnevo.qmsdk.listener.Conversation;
import com.jalnevo.qmsdk.mqtt.MqttUtil;
import com.jalnevo.qmsdk.plugin.HostApplicationImp;
import com.jalnevo.qmsdk.plugin.HostNetImp;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.Backend;

/** Login, re-login and the login error codes against the backend stand-in, through HostNetImp. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private Backend backend;
    /**
     * Serves as the host's global map; the tests read and write PREF_COOKIES here to drop or
     * restore the session.
     */
    private final Map<String, Object> global = new HashMap<String, Object>();
    private final HostNetImp net = new HostNetImp();
    private SdkPreferenceUtil pref;

    /** What a ResultCallback heard. */
    private static class Answer implements ResultCallback {
        /**
         * A null message is stored as "", so done still becomes true when processMessage receives
         * null.
         */
        String msg;
        Integer error;

        @Override public void processMessage(String m) { msg = m == null ? "" : m; }
        @Override public void onError(int code) { error = code; }
        /**
         * await polls this flag; either a message or an error code counts as an answer.
         */
        boolean done() { return msg != null || error != null; }
    }

    @Before
    public void setUp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        int port;
        // Opening and closing a socket picks a free port for the backend.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Each test gets a fresh temporary directory, so files written by one test are not seen by
        // the next.
        backend = new Backend(port, new File("stubs/server"), Files.createTempDirectory("backend").toFile());
        backend.start();
        // 插件侧宿主: 只给全局表、Context 和日志
        HostInterfaceManager.setHostApplicationItf((HostApplicationItf) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{HostApplicationItf.class},
                (p, m, a) -> m.getName().equals("getGlobalMap") ? global
                        : m.getName().equals("getApplication") ? app
                        : m.getReturnType() == boolean.class ? (Object) false : null));
        // The proxy above answers getGlobalMap with the test map, getApplication with the app, any
        // boolean method with false and every other method with null.
        SdkInterfaceManager.setHostApplicationItf(new HostApplicationImp());
        PreferenceUtil.initPreference(app, "qingmang");
        pref = SdkPreferenceUtil.getInstance();
        // 无网络: MQTT 重连循环一启动就自行结束
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        QMCoreApi.initActivityContext(app);
        // This points the SDK at the local backend's port before the core is initialised.
        QMCoreApi.initIPAddress("http://127.0.0.1:" + port, "127.0.0.1");
        QMCoreApi.initSDKCore(app, "qingmang");
    }

    @After
    public void tearDown() {
        // An instance exists only if a test's login created one and nothing cleared it.
        if (MqttUtil.getInst() != null) MqttUtil.getInst().finish();
        backend.stop();
    }

    private static void await(Answer a) throws InterruptedException {
        // Up to 1500 rounds of a looper idle plus a 10 ms sleep, about 15 seconds, before the
        // assertion fails.
        for (int i = 0; i < 1500 && !a.done(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer", a.done());
    }

    private Answer login(String tel, String pwd) throws InterruptedException {
        Answer a = new Answer();
        net.autologin(tel, pwd, a);
        await(a);
        return a;
    }

    // 没有会话的请求得 3: 用存下的账号重登 (init + /app/login), 再重发同一请求并得到回答
    @Test
    public void notLoggedInRequestLogsInAgainAndIsReplayed() throws Exception {
        // The stored account is what the automatic re-login uses.
        pref.setIdentify("13800000001");
        pref.setPassword("123456");
        // Without cookies the request goes out with no session, so the backend answers 3 and a
        // re-login follows.
        global.remove("PREF_COOKIES");

        Answer a = new Answer();
        net.c2s_cmd("/app/user/retrievemqttserver", null, null, a);
        await(a);

        assertNull(a.error);
        // The port is read from the answer to the replayed request itself, not from the login
        // reply.
        assertEquals(28883, new JSONObject(a.msg).getInt("port"));
        // The user set by the re-login is the stored account's user.
        assertEquals(10001, App.getInst().getUserMe().getId());
        assertNotNull(global.get("PREF_COOKIES"));
    }

    // 4 用户不存在 / 12 密码错 / 9 被挤下线: 回调收到错误码, 登录状态按 ResultHandler 清掉
    @Test
    public void loginErrorsReachTheCallbackAndClearTheLoginState() throws Exception {
        // The flag is set to true before each failing login, so the following check shows that the
        // error cleared it.
        pref.setIsLogin(true);
        assertEquals(Integer.valueOf(12), login("13800000001", "wrong").error);
        assertFalse(pref.getIsLogin());

        pref.setIsLogin(true);
        assertEquals(Integer.valueOf(4), login("13999999999", "123456").error);
        assertFalse(pref.getIsLogin());
        // Besides the flag, the current user is cleared as well.
        assertNull(App.getInst().getUserMe());

        // 第一台设备登录, 记下它的会话; 另一台设备 (另一个机器码) 登录同一账号
        assertNotNull(login("13800000002", "123456").msg);
        // A successful login leaves an MQTT client running, which the code-9 case below must
        // remove.
        assertNotNull(MqttUtil.getInst());
        // The first device's cookies and session key and IV are saved, because the second login
        // replaces them.
        Object cookies = global.get("PREF_COOKIES");
        String key = App.getInst().getKey();
        String iv = App.getInst().getIv();
        // A different machine_code makes the next login count as a second device for the same
        // account.
        RuntimeEnvironment.getApplication().getSharedPreferences("qmsdk_machine", Context.MODE_PRIVATE)
                .edit().putString("machine_code", "other-device").commit();
        assertNotNull(login("13800000002", "123456").msg);
        // 回到第一台设备的会话, 它的下一个请求得 9
        global.put("PREF_COOKIES", cookies);
        // The App fields are written by reflection to restore the first session's key and IV.
        setField("key", key);
        setField("iv", iv);
        pref.setIsLogin(true);
        Answer a = new Answer();
        net.c2s_cmd("/app/user/retrievemqttserver", null, null, a);
        await(a);

        assertEquals(Integer.valueOf(9), a.error);
        assertFalse(pref.getIsLogin());
        assertNull(App.getInst().getUserMe());
        // After code 9 the MQTT client is gone as well.
        assertNull(MqttUtil.getInst());
    }

    private static void setField(String name, String value) throws Exception {
        Field f = App.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(App.getInst(), value);
    }

    // 未存账号时的 3: 回调得 4 且请求离开重登队列, 之后的重登不再重放它; 重登后才到的上传的 3: 作为上传重传
    @Test
    public void notLoggedInAnswersReachEachCallbackOnce() throws Exception {
        // With empty credentials there is no account to log in again with, so the request's 3 ends
        // as error 4.
        pref.setIdentify("");
        pref.setPassword("");
        global.remove("PREF_COOKIES");
        Answer first = new Answer();
        net.c2s_cmd("/app/user/retrievemqttserver", null, null, first);
        await(first);
        assertEquals(Integer.valueOf(4), first.error);

        pref.setIdentify("13800000001");
        pref.setPassword("123456");
        Answer second = new Answer();
        net.c2s_cmd("/app/user/retrievemqttserver", null, null, second);
        await(second);
        assertNull(second.error);
        // Runs the looper for another 300 ms so that any late replay of the first request would
        // have time to reach its callback.
        idle(300);
        // No message arrived for the first request, so the re-login did not send it again.
        assertNull(first.msg);

        // 上传不带会话发出, 一次重登刚在它之后结束 (会话回来了): 它的 3 按"已重登"原样重传
        Object cookies = global.remove("PREF_COOKIES");
        // The upload sends this small three-byte file.
        File f = File.createTempFile("voice", ".amr");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        Answer upload = new Answer();
        net.c2s_uploadFile(f, upload);
        // Set after the upload has gone out, so its code 3 arrives after this re-login end time
        // and is retried unchanged instead of starting a new login.
        ResultHandler.retryLoginEndTime = System.currentTimeMillis();
        Thread.sleep(500);
        // The cookies come back 500 ms later, so the retried upload carries the session.
        global.put("PREF_COOKIES", cookies);
        await(upload);
        assertNull(upload.error);
        // The backend answers with the stored file's path, which starts with /files/.
        assertTrue(upload.msg, new JSONObject(upload.msg).getString("url").startsWith("/files/"));
    }

    // 解不开的应答只以 1000 回给调用方一次: 先后两次登录时前一次的会话应答, 换了会话密钥后的 ICE 应答
    @Test
    public void undecryptableAnswersReachTheCallbackOnceAsError() throws Exception {
        Answer early = new Answer();
        Answer late = new Answer();
        // Two logins run back to back; the first one's answer is read after the second has changed
        // the session key, so it cannot be decrypted.
        net.autologin("13800000001", "123456", early);
        net.autologin("13800000001", "123456", late);
        await(early);
        await(late);
        // Only the early callback is checked for 1000; the late one just has to answer.
        assertEquals(Integer.valueOf(1000), early.error);

        assertNotNull(login("13800000001", "123456").msg);
        Answer ice = new Answer();
        net.c2s_cmd("/app/user/retrieveiceserver", null, null, ice);
        // The key is changed after the ICE request is sent and before its answer arrives, so that
        // answer cannot be decrypted.
        App.getInst().newSessionKey();
        await(ice);
        assertEquals(Integer.valueOf(1000), ice.error);
        // No message arrives along with the error, so the callback got one answer only.
        assertNull(ice.msg);
    }

    // 先后两条文字消息: 每个发送回调拿到的是自己那条
    @Test
    public void eachSentMessageReachesItsOwnListener() throws Exception {
        assertNotNull(login("13800000001", "123456").msg);
        // ConversationMethod sends through the host net interface, so it is routed through the
        // same HostNetImp that logged in.
        SdkInterfaceManager.setHostNetItf(net);
        final MsgInfo[] sent = new MsgInfo[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // Both sends are started before either finishes; each listener writes only its own
            // slot n.
            ConversationMethod.sendText(10002, "yjh/u/10002", "第" + n + "条", new Conversation.sendMsgListener() {
                @Override public void uploadStart() {}
                @Override public void uploadComplete(MsgInfo msg) { sent[n] = msg; }
                @Override public void uploadFailure(int errorCode) { fail("send failed " + errorCode); }
            });
        }
        // Waits up to 1500 rounds of 10 ms for both listeners.
        for (int i = 0; i < 1500 && (sent[0] == null || sent[1] == null); i++) idle(10);
        assertEquals("第0条", new JSONObject(JsonUtils.objectToJson(sent[0])).getString("msg_content"));
        assertEquals("第1条", new JSONObject(JsonUtils.objectToJson(sent[1])).getString("msg_content"));
    }

    private static void idle(long ms) throws InterruptedException {
        // Idles the main looper, then sleeps 10 ms, until ms milliseconds have passed; a positive
        // ms gives at least one idle.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
