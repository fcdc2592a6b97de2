package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnevo.qmsdk.apprtc.CallUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.device.Device;

/**
 * 监控呼叫 (isMcall): 盒子不是管理员时被拒 (回 bye, 不响铃), 不留通话状态, 之后普通来电照常;
 * 页面经 setFriends 给出管理员标志 64 后, 盒子的监控呼叫不响铃自动接听并接通.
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
        PhoneHost.Peer mqtt = new PhoneHost.Peer();
        mqtt.client.subscribe(Device.TOPIC, 0);
        Device box = new Device(Files.createTempDirectory("nas").toFile(), new File("stubs/mqtt/ca.crt"));
        box.start();
        try {
            phone.bridge.setFriends("[" + CallBridgeFlowTest.DEV.replace("}", ",\"friend_flag\":0,\"user_type\":2}") + "]");
            box.call(PhoneHost.TOPIC, true);
            CallBridgeFlowTest.awaitSignal(phone, mqtt, "bye");
            assertTrue(CallUtils.getInst().getPeer_info_list().isEmpty());
            assertFalse(CallUtils.getInst().isMonitoringCall());

            box.call(PhoneHost.TOPIC);
            assertNotNull(phone.await("call.incoming", "uid", 20001, 10000));
            phone.bridge.acceptCall(CallBridgeFlowTest.RECT);
            CallBridgeFlowTest.awaitConnected(phone);
            CallBridgeFlowTest.hangUpAll(phone);

            phone.bridge.setFriends("[" + CallBridgeFlowTest.DEV.replace("}", ",\"friend_flag\":64,\"user_type\":2}") + "]");
            phone.events.clear();
            mqtt.got.clear();
            box.call(PhoneHost.TOPIC, true);
            CallBridgeFlowTest.awaitSignal(phone, mqtt, "answer");
            long end = System.currentTimeMillis() + 20000;
            while (!CallUtils.getInst().isConnected() && System.currentTimeMillis() < end) phone.await("-", null, null, 100);
            assertTrue(CallUtils.getInst().isConnected());
            assertNull(phone.await("call.incoming", null, null, 100));
        } finally {
            box.stop();
            mqtt.client.disconnect();
        }
    }
}
