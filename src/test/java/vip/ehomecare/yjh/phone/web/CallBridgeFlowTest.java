package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * 页面经桥发消息与通话: 文字消息以 1024 到达对方 topic; 呼叫设备, 设备应答后页面收到
 * call.connected / video.connected, 页面挂断向设备发 bye; 设备呼入以 call.incoming 到达页面,
 * 页面接听后接通. 设备是 org.webrtc 替身上的一端, 经 PhoneHost.Peer 在自己的 topic 上收发 2001.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBridgeFlowTest {
    private static final String DEV_TOPIC = "yjh/d/20001";
    private static final String DEV = "{\"friend_id\":20001,\"user_name\":\"家庭盒子\",\"topic_tome\":\"" + DEV_TOPIC + "\"}";
    private static final String RECT = "{\"x\":0,\"y\":0,\"w\":720,\"h\":1280}";

    private PhoneHost phone;
    private PhoneHost.Peer mqtt;
    private int relayed;

    @Test
    public void pageSendsTextPlacesAnswersAndHangsUpCalls() throws Exception {
        phone = new PhoneHost();
        phone.bridge.login(PhoneHost.TEL, PhoneHost.PWD, false, "");
        assertNotNull(phone.await("login.ok", null, null, 15000));
        assertNotNull(phone.await("net.mqtt", "mqtt", true, 30000));
        mqtt = new PhoneHost.Peer();
        mqtt.client.subscribe(DEV_TOPIC, 0);
        mqtt.client.subscribe("yjh/u/10002", 0);

        // 文字消息: 后端收下, 对方 topic 收到 1024
        phone.bridge.sendText(10002, "yjh/u/10002", "你好");
        JSONObject sent = phone.await("msg.send", "state", "complete", 10000);
        assertNotNull(sent);
        assertEquals("你好", sent.getJSONObject("payload").getJSONObject("msg").getString("msg_content"));
        awaitNotify("yjh/u/10002", 1024);

        // 呼出 (语音标志随 offer 走), 设备应答, 接通
        phone.bridge.placeCall(DEV, RECT, "{\"isAudioCall\":\"1\"}");
        JSONObject offer = awaitSignal("offer");
        assertEquals("1", offer.optString("isAudioCall"));
        Box dev = new Box(RuntimeEnvironment.getApplication());
        dev.pc.setRemoteDescription(dev, new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")));
        dev.pc.createAnswer(dev, new MediaConstraints());
        fromDevice(new JSONObject().put("type", "answer").put("sdp", dev.awaitLocal().description)
                .put("groupId", offer.getString("groupId")), false);
        awaitConnected(dev);

        // 页面挂断: 设备收到 bye, 页面收到 call.bye
        phone.bridge.hangUp();
        awaitSignal("bye");
        assertNotNull(phone.await("call.bye", null, null, 10000));
        phone.bridge.detachVideo();
        dev.pc.dispose();

        // 设备呼入: 页面收到 call.incoming 并接听
        reset();
        dev = new Box(RuntimeEnvironment.getApplication());
        dev.pc.createOffer(dev, new MediaConstraints());
        fromDevice(new JSONObject().put("type", "offer").put("sdp", dev.awaitLocal().description)
                .put("groupId", "20001,77"), true);
        assertNotNull(phone.await("call.incoming", "uid", 20001, 10000));
        phone.bridge.acceptCall(RECT);
        JSONObject answer = awaitSignal("answer");
        assertEquals("20001,77", answer.getString("groupId"));
        dev.pc.setRemoteDescription(dev, new SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp")));
        awaitConnected(dev);
        dev.pc.dispose();
        mqtt.client.disconnect();
    }

    private void reset() {
        phone.events.clear();
        mqtt.got.clear();
        relayed = 0;
    }

    /** 设备发往手机 topic 的 2001; 呼入时带上名字和 topic 供手机回话. */
    private void fromDevice(JSONObject msg, boolean withTopic) throws Exception {
        JSONObject n = new JSONObject().put("notify_type", 2001).put("senderUid", 20001).put("msg", msg.toString());
        if (withTopic) n.put("name", "家庭盒子").put("topic", DEV_TOPIC);
        mqtt.publish(PhoneHost.TOPIC, n.toString());
    }

    /** 互递候选直到页面收到 call.connected 与 video.connected. */
    private void awaitConnected(Box dev) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (; relayed < mqtt.got.size(); relayed++) {
                JSONObject m = signalIn(mqtt.got.get(relayed));
                if (m != null && "candidate".equals(m.optString("type")))
                    dev.pc.addIceCandidate(new IceCandidate(m.getString("id"), m.getInt("label"), m.getString("candidate")));
            }
            IceCandidate c;
            while ((c = dev.candidates.poll()) != null)
                fromDevice(new JSONObject().put("type", "candidate").put("id", c.sdpMid)
                        .put("label", c.sdpMLineIndex).put("candidate", c.sdp), false);
            if (phone.await("call.connected", "uid", 20001, 100) != null
                    && phone.await("video.connected", null, null, 100) != null) return;
        }
        fail("call did not connect: " + phone.events);
    }

    private JSONObject awaitSignal(String type) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (String s : mqtt.got) {
                JSONObject m = signalIn(s);
                if (m != null && type.equals(m.optString("type"))) return m;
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

    // 2001 的 msg, 其他通知为 null
    private static JSONObject signalIn(String s) throws Exception {
        JSONObject n = new JSONObject(s);
        return n.optInt("notify_type") == 2001 ? new JSONObject(n.getString("msg")) : null;
    }

    /** 设备一端, 像盒子那样从库里建连接. */
    private static class Box implements PeerConnection.Observer, SdpObserver {
        final PeerConnection pc;
        final ConcurrentLinkedQueue<IceCandidate> candidates = new ConcurrentLinkedQueue<IceCandidate>();
        volatile SessionDescription local;

        Box(Application app) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions());
            pc = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(
                    new PeerConnection.RTCConfiguration(Collections.<PeerConnection.IceServer>emptyList()), this);
        }

        SessionDescription awaitLocal() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (local == null && System.currentTimeMillis() < end) Thread.sleep(20);
            assertNotNull("device sdp", local);
            return local;
        }

        @Override public void onCreateSuccess(SessionDescription sdp) { pc.setLocalDescription(this, sdp); local = sdp; }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String e) { }
        @Override public void onSetFailure(String e) { }
        @Override public void onIceCandidate(IceCandidate c) { candidates.add(c); }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) { }
        @Override public void onSignalingChange(PeerConnection.SignalingState s) { }
        @Override public void onIceConnectionReceivingChange(boolean b) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] cs) { }
        @Override public void onAddStream(MediaStream s) { }
        @Override public void onRemoveStream(MediaStream s) { }
        @Override public void onDataChannel(DataChannel d) { }
        @Override public void onRenegotiationNeeded() { }
    }
}
