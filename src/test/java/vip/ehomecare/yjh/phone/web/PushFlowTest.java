/*
 * Checks that one phone host carries a user from auto-login through pushes to logout. A second
 * MQTT client, the box, publishes to the user's topic, and each message must come out as the
 * expected page event. Two wake paths are then tested, a upush wake and an HMS service start; each
 * must make the phone publish a 2012 reply that the box sees on the topic it subscribed to first.
 * The same host and box are used throughout, so each step relies on the state the earlier ones
 * left.
 */
package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalnevo.plugin.YjhCore;
import com.jalnevo.plugin.push.HmsPushService;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.mqtt.MqttUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stub.upush.UpushServer;

/**
 * 自动登录后经 MQTT 与 upush 送来的推送到达页面: 好友通知 4 → friend.notify, C2C 1020 → remote.rsp,
 * upush 唤醒 topic 或华为推送的数据消息 → 向该 topic 发 2012; 重新初始化后监听仍在;
 * 退出登录清掉凭据, 断开 MQTT 并停掉 upush.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFlowTest {

    @Test
    public void autoLoginThenPushesReachThePageThenLogout() throws Exception {
        // The device reports HUAWEI for the whole test, including the HMS push service started
        // further down.
        ShadowBuild.setManufacturer("HUAWEI");
        PhoneHost phone = new PhoneHost();
        phone.bridge.autoLogin(PhoneHost.TEL, PhoneHost.PWD, "");
        assertNotNull(phone.await("login.ok", null, null, 15000));
        // The box publishes only after MQTT reports connected, so its messages are not sent before
        // the phone is listening.
        assertNotNull(phone.await("net.mqtt", "mqtt", true, 30000));

        PhoneHost.Peer box = new PhoneHost.Peer();
        box.publish(PhoneHost.TOPIC, "{\"notify_type\":4,\"senderUid\":20001}");
        assertNotNull(phone.await("friend.notify", "type", "req", 10000));
        box.publish(PhoneHost.TOPIC, "{\"notify_type\":1020,\"senderUid\":20001,\"msg\":\"ok\"}");
        assertNotNull(phone.await("remote.rsp", null, null, 10000));

        // 盒子经 upush 叫醒手机: 手机向盒子的 topic 回 2012
        box.client.subscribe("yjh/d/20001", 0);
        // Upush must also report running before the wake, or the server could not reach this uid.
        assertNotNull(phone.await("net.mqtt", "upush", true, 15000));
        // A true result means the server reached uid 10001; after logout the same call must return
        // false.
        assertTrue(UpushServer.wake(10001, "yjh/d/20001"));
        long end = System.currentTimeMillis() + 10000;
        while (box.got.isEmpty() && System.currentTimeMillis() < end) phone.await("-", null, null, 200);
        assertTrue(box.got.toString(), !box.got.isEmpty() && new JSONObject(box.got.get(0)).getInt("notify_type") == 2012);

        // 华为推送送来的数据消息同样叫醒: 向消息里的 topic 回 2012
        box.client.subscribe("yjh/d/20009", 0);
        // Robolectric starts the service with an intent whose topic extra becomes the data of the
        // pushed message.
        Robolectric.buildService(HmsPushService.class, new Intent().putExtra("topic", "yjh/d/20009")).create().startCommand(0, 1);
        end = System.currentTimeMillis() + 10000;
        while (box.got.size() < 2 && System.currentTimeMillis() < end) phone.await("-", null, null, 200);
        // Exactly two replies are expected, one from each wake path, with the second at index 1.
        assertTrue(box.got.toString(), box.got.size() == 2 && new JSONObject(box.got.get(1)).getInt("notify_type") == 2012);

        // 页面重新初始化 SDK: 重新注册的监听照样把盒子的回包交给页面
        phone.bridge.reinit();
        // Cleared so the await below can only match a remote.rsp that arrived after reinit, not
        // the one from the first 1020.
        phone.events.clear();
        box.publish(PhoneHost.TOPIC, "{\"notify_type\":1020,\"senderUid\":20001,\"msg\":\"again\"}");
        assertNotNull(phone.await("remote.rsp", null, null, 10000));

        phone.bridge.logout();
        assertFalse(SdkPreferenceUtil.getInstance().getIsLogin());
        assertTrue(SdkPreferenceUtil.getInstance().getPassword().isEmpty());
        assertTrue(MqttUtil.getInst() == null || !MqttUtil.getInst().isConnected());
        // upush 也停了: 服务器上这个 uid 不再在线, 唤醒不到它
        assertFalse(YjhCore.get().isUpushRunning());
        // Polls for up to 5 s, because the server can still list the uid as online for a short
        // time after logout.
        end = System.currentTimeMillis() + 5000;
        while (UpushServer.wake(10001, "yjh/d/20001") && System.currentTimeMillis() < end) Thread.sleep(100);
        assertFalse(UpushServer.wake(10001, "yjh/d/20001"));
        box.client.disconnect();
        // Within 100 ms, no login.ok event carrying "already logged in" may appear after logout.
        assertNull(phone.await("login.ok", "raw", "already logged in", 100));
    }
}
