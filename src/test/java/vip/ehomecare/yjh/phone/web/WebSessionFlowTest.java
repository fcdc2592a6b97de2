/*
 * Logs in through the SDK and then out, so the page can do its own handshake over the HTTP bridge.
 * It takes the Set-Cookie from the init answer, logs in on a second request, and hands that cookie
 * with two handshake values to adoptWebSession. Success is shown by an SDK request answered with
 * the expected port, and by box notifications reaching the page with no MQTT-down event.
 */
package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 退出登录后页面经 HTTP 桥自己握手登录, 再把会话交给 SDK (adoptWebSession): SDK 的请求用这个会话得到应答,
 * MQTT 按用户的 topic 连上.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSessionFlowTest {

    @Test
    public void pageSessionOverHttpBridgeIsAdoptedBySdk() throws Exception {
        PhoneHost phone = new PhoneHost();
        // 先经 SDK 登录再退出: 之后页面自己登录, 把会话交给 SDK
        phone.bridge.login(PhoneHost.TEL, PhoneHost.PWD, false, "");
        assertNotNull(phone.await("login.ok", null, null, 15000));
        phone.bridge.logout();
        // Cleared so that later searches see only events from after logout.
        phone.events.clear();
        // handshake returns four strings: [2] and [3] are the init and login bodies, and [0] and
        // [1] go to adoptWebSession.
        String[] h = PhoneHost.handshake(PhoneHost.TEL, PhoneHost.PWD, "web-page");
        phone.bridge.http("init", new JSONObject().put("url", "/app/init").put("method", "POST").put("body", h[2]).toString());
        JSONObject init = phone.awaitHttp("init", 10000);
        assertEquals(200, init.getInt("statusCode"));
        String cookie = null;
        // Header names are compared without regard to case; if several match, the last one wins.
        for (Iterator<String> it = init.getJSONObject("header").keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase("Set-Cookie")) cookie = init.getJSONObject("header").getString(k);
        }
        // 第二个请求带上桥记住的 JSESSIONID
        phone.bridge.http("login", new JSONObject().put("url", "/app/login").put("method", "POST").put("body", h[3]).toString());
        // data is a JSON string inside the answer, and the login must report retCode 1.
        assertEquals(1, new JSONObject(phone.awaitHttp("login", 10000).getString("data")).getInt("retCode"));

        assertTrue(phone.bridge.adoptWebSession(cookie, h[0], h[1]));
        // The SDK's own request must succeed with the adopted session; the server answers port
        // 28883.
        assertEquals(28883, new JSONObject(phone.sdkRequest("/app/user/retrievemqttserver")).getInt("port"));

        // MQTT 按用户的 topic 连上: 盒子发来的好友通知到达页面, 其间没有报过 mqtt 断开
        PhoneHost.Peer box = new PhoneHost.Peer();
        long end = System.currentTimeMillis() + 30000;
        // The connect time is not known, so the box republishes about once a second, up to 30 s,
        // until friend.notify arrives.
        while (phone.await("friend.notify", null, null, 1000) == null && System.currentTimeMillis() < end) {
            box.publish(PhoneHost.TOPIC, "{\"notify_type\":4,\"senderUid\":20001}");
        }
        assertNotNull(phone.await("friend.notify", null, null, 100));
        JSONObject net = null;
        // Keeps the last net.mqtt event. It is fine if there is none, but if there is one it must
        // report mqtt true.
        for (JSONObject e : phone.events) if ("net.mqtt".equals(e.optString("event"))) net = e;
        assertTrue(net == null || net.getJSONObject("payload").getBoolean("mqtt"));
        box.client.disconnect();
    }
}
