package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.device.Device;

/**
 * 页面经桥发消息与通话: 文字消息以 1024 到达对方 topic; 呼叫设备替身, 设备应答后页面收到
 * call.connected / video.connected, 页面挂断向设备发 bye; 设备呼入以 call.incoming 到达页面,
 * 页面接听后接通. PhoneHost.Peer 旁听设备的 topic, 看手机发给设备的 2001.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBridgeFlowTest {
    private static final String DEV = "{\"friend_id\":20001,\"user_name\":\"家庭盒子\",\"topic_tome\":\"" + Device.TOPIC + "\"}";
    private static final String RECT = "{\"x\":0,\"y\":0,\"w\":720,\"h\":1280}";

    private PhoneHost phone;
    private PhoneHost.Peer mqtt;

    @Test
    public void pageSendsTextPlacesAnswersAndHangsUpCalls() throws Exception {
        phone = new PhoneHost();
        phone.bridge.login(PhoneHost.TEL, PhoneHost.PWD, false, "");
        assertNotNull(phone.await("login.ok", null, null, 15000));
        assertNotNull(phone.await("net.mqtt", "mqtt", true, 30000));
        mqtt = new PhoneHost.Peer();
        mqtt.client.subscribe(Device.TOPIC, 0);
        mqtt.client.subscribe("yjh/u/10002", 0);
        Device box = new Device(Files.createTempDirectory("nas").toFile(), new File("stubs/mqtt/ca.crt"));
        box.start();
        try {
            // 文字消息: 后端收下, 对方 topic 收到 1024
            phone.bridge.sendText(10002, "yjh/u/10002", "你好");
            JSONObject sent = phone.await("msg.send", "state", "complete", 10000);
            assertNotNull(sent);
            assertEquals("你好", sent.getJSONObject("payload").getJSONObject("msg").getString("msg_content"));
            awaitNotify("yjh/u/10002", 1024);

            // 呼出 (语音标志随 offer 走), 设备应答, 接通
            phone.bridge.placeCall(DEV, RECT, "{\"isAudioCall\":\"1\"}");
            assertEquals("1", awaitSignal("offer").optString("isAudioCall"));
            awaitConnected();

            // 页面挂断: 设备收到 bye, 页面收到 call.bye
            phone.bridge.hangUp();
            awaitSignal("bye");
            assertNotNull(phone.await("call.bye", null, null, 10000));
            phone.bridge.detachVideo();

            // 设备呼入: 页面收到 call.incoming 并接听
            phone.events.clear();
            box.call(PhoneHost.TOPIC);
            assertNotNull(phone.await("call.incoming", "uid", 20001, 10000));
            phone.bridge.acceptCall(RECT);
            awaitConnected();
        } finally {
            box.stop();
            mqtt.client.disconnect();
        }
    }

    private void awaitConnected() throws Exception {
        if (phone.await("call.connected", "uid", 20001, 20000) == null
                || phone.await("video.connected", null, null, 20000) == null)
            fail("call did not connect: " + phone.events);
    }

    private JSONObject awaitSignal(String type) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (String s : mqtt.got) {
                JSONObject n = new JSONObject(s);
                if (n.optInt("notify_type") != 2001) continue;
                JSONObject m = new JSONObject(n.getString("msg"));
                if (type.equals(m.optString("type"))) return m;
            }
            phone.await("-", null, null, 100);
        }
        throw new AssertionError("no " + type + " reached the device: " + mqtt.got);
    }

    private void awaitNotify(String topic, int type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String s : mqtt.got)
                if (new JSONObject(s).optInt("notify_type") == type) return;
            phone.await("-", null, null, 100);
        }
        fail("no " + type + " on " + topic + ": " + mqtt.got);
    }
}
