/*
 * Runs one logged-in phone, a box Device, and an MQTT Peer subscribed to the box's topic, so the
 * Peer sees every signal the phone sends the box. The friend list pushed with setFriends decides
 * how a monitoring call (call with true) is handled: friend_flag 0 gets bye, and 64 gets an
 * automatic answer without ringing. A second Device with uid 10002 then joins as a three-party
 * call, hangs up, and is invited back to check the 4010 notice and the ringback players. The steps
 * share the CallUtils and RTCConnection singletons, so they only pass in this order.
 */
package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.jalnevo.qmsdk.apprtc.CallUtils;
import com.jalnevo.qmsdk.apprtc.RTCConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.webrtc.PeerConnection;

import stub.device.Device;

/**
 * 监控呼叫 (isMcall): 盒子不是管理员时被拒 (回 bye, 不响铃), 不留通话状态, 之后普通来电照常;
 * 页面经 setFriends 给出管理员标志 64 后, 盒子的监控呼叫不响铃自动接听并接通; 另一位管理员 (李四) 再呼入时
 * 也接入并接通, 盒子那一路照旧; 页面加人时对方应答, 只有其他方收到写着应答者的 4010, 不留响着的回铃音.
 * 自成一个 JVM: 自动接听的默认设置在 app 初始化时写入.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringCallFlowTest {
    @Test
    public void monitoringCallIsRefusedForNonAdminAndAnsweredForAdmin() throws Exception {
        PhoneHost phone = new PhoneHost();
        phone.bridge.login(PhoneHost.TEL, PhoneHost.PWD, false, "");
        assertNotNull(phone.await("login.ok", null, null, 15000));
        assertNotNull(phone.await("net.mqtt", "mqtt", true, 30000));
        // Everything the phone publishes to the box lands in mqtt.got.
        PhoneHost.Peer mqtt = new PhoneHost.Peer();
        mqtt.client.subscribe(Device.TOPIC, 0);
        Device box = new Device(Files.createTempDirectory("nas").toFile(), new File("stubs/mqtt/ca.crt"));
        box.start();
        try {
            // The closing brace of CallBridgeFlowTest.DEV is replaced to append friend_flag 0 and
            // user_type 2 to the box's entry.
            phone.bridge.setFriends("[" + CallBridgeFlowTest.DEV.replace("}", ",\"friend_flag\":0,\"user_type\":2}") + "]");
            box.call(PhoneHost.TOPIC, true);
            CallBridgeFlowTest.awaitSignal(phone, mqtt, "bye");
            // After the refusal, no peer entry and no monitoring flag may be left behind.
            assertTrue(CallUtils.getInst().getPeer_info_list().isEmpty());
            assertFalse(CallUtils.getInst().isMonitoringCall());

            // A plain call (no monitoring flag) still rings as call.incoming and is accepted by
            // hand.
            box.call(PhoneHost.TOPIC);
            assertNotNull(phone.await("call.incoming", "uid", 20001, 10000));
            phone.bridge.acceptCall(CallBridgeFlowTest.RECT);
            CallBridgeFlowTest.awaitConnected(phone);
            CallBridgeFlowTest.hangUpAll(phone);

            // friend_flag 64 now marks the box as an admin.
            phone.bridge.setFriends("[" + CallBridgeFlowTest.DEV.replace("}", ",\"friend_flag\":64,\"user_type\":2}") + "]");
            // Both logs are cleared so the waits below see only signals from the new call.
            phone.events.clear();
            mqtt.got.clear();
            box.call(PhoneHost.TOPIC, true);
            CallBridgeFlowTest.awaitSignal(phone, mqtt, "answer");
            long end = System.currentTimeMillis() + 20000;
            while (!CallUtils.getInst().isConnected() && System.currentTimeMillis() < end) phone.await("-", null, null, 100);
            assertTrue(CallUtils.getInst().isConnected());
            // A 100 ms check that no call.incoming arrived: the auto-answer must not ring.
            assertNull(phone.await("call.incoming", null, null, 100));

            // The friend_flag 64 for this entry is appended when it is added to the friend list
            // below.
            String li = "{\"friend_id\":10002,\"user_name\":\"李四\",\"topic_tome\":\"yjh/u/10002\"}";
            Device liPhone = new Device(Files.createTempDirectory("li").toFile(), new File("stubs/mqtt/ca.crt"),
                    10002, "yjh/u/10002", "李四");
            liPhone.start();
            try {
                phone.bridge.setFriends("[" + CallBridgeFlowTest.DEV.replace("}", ",\"friend_flag\":64,\"user_type\":2}")
                        + "," + li.replace("}", ",\"friend_flag\":64}") + "]");
                // Kept so the box leg can be checked to be the same PeerConnection after the
                // second caller joins.
                PeerConnection boxLeg = RTCConnection.getInstance().getPeerConnection();
                // Subscribing to 10002's topic lets the phone's answer to that caller appear in
                // mqtt.got.
                mqtt.client.subscribe("yjh/u/10002", 0);
                mqtt.got.clear();
                liPhone.call(PhoneHost.TOPIC, true);
                CallBridgeFlowTest.awaitSignal(phone, mqtt, "answer");
                end = System.currentTimeMillis() + 20000;
                while (!CallUtils.getInst().isThreePartyCall() && System.currentTimeMillis() < end) phone.await("-", null, null, 100);
                assertTrue(CallUtils.getInst().isThreePartyCall());
                assertSame(boxLeg, RTCConnection.getInstance().getPeerConnection());

                // 李四挂断, 页面再把他加进来: 他应答后 4010 只发给盒子, 写的是李四
                mqtt.publish(PhoneHost.TOPIC, "{\"notify_type\":2001,\"senderUid\":10002,\"topic\":\"yjh/u/10002\",\"msg\":\"{\\\"type\\\":\\\"bye\\\"}\"}");
                end = System.currentTimeMillis() + 10000;
                while (CallUtils.getInst().getPeer_info_list().size() > 1 && System.currentTimeMillis() < end) phone.await("-", null, null, 100);
                mqtt.got.clear();
                final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
                // Gives every MediaPlayer a 1000 ms duration and records each one created, so the
                // ringback can be checked after the answer.
                ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
                ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
                phone.bridge.inviteToCall(li);
                List<JSONObject> taken = new ArrayList<JSONObject>();
                end = System.currentTimeMillis() + 15000;
                // Each round rescans all received messages for notify_type 4010, until one is
                // found or 15 s pass.
                while (taken.isEmpty() && System.currentTimeMillis() < end) {
                    phone.await("-", null, null, 500);
                    for (String n : mqtt.got)
                        if (new JSONObject(n).optInt("notify_type") == 4010) taken.add(new JSONObject(n));
                }
                // The Peer is subscribed to both topics, so one 4010 in total means it went only
                // to one party. friendId names the answerer, 10002.
                assertEquals(1, taken.size());
                assertEquals("10002", taken.get(0).getString("friendId"));
                // 监控呼叫里加人: 应答后没有还在响的回铃音
                for (MediaPlayer mp : players) assertFalse(mp.isPlaying());
            } finally {
                liPhone.stop();
            }
        } finally {
            box.stop();
            mqtt.client.disconnect();
        }
    }
}
