/*
 * Runs whole video calls in Robolectric, with a real WebRTC PeerConnection playing the device.
 * installHost wires a proxy HostNetItf that stores each c2c_cmd_bytopic call in sent instead of
 * sending it, and a VideoListener that logs call events as strings in heard. Signals to the device
 * are read back from sent by signalsTo, and signals from the device enter through deliver, which
 * feeds NotificationService; 2001 is registered to CallSignalProcessor and 1015 to StuckHeartBeat.
 * relayCandidates passes ICE candidates both ways until CallUtils reports a connection. waitFor
 * polls each condition while running the main looper, and tearDown hangs up whatever call a test
 * left open.
 */
package com.jalnevo.qmsdk.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.qmzn.common.bean.FriendInfo;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.common.plugincommon.HostNetItf;
import com.qmzn.plugincommon.HostApplicationItf;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.qmzn.util.JsonUtils;
import com.qmzn.util.PreferenceUtil;
import com.jalnevo.plugin.CallSignalProcessor;
import com.jalnevo.qmsdk.QMCoreApi;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.listener.VideoListener;
import com.jalnevo.qmsdk.notification.NotificationService;
import com.jalnevo.qmsdk.notification.impl.StuckHeartBeat;
import com.jalnevo.qmsdk.plugin.HostApplicationImp;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import org.webrtc.SurfaceViewRenderer;

/**
 * Video calls between this phone and a device, through CallUtils, RTCConnection and the 2001/1015
 * processors as they are joined; the device is a stand-in PeerConnection that signals like a box.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    /**
     * Matches the box's friend_id and the senderUid that deliver stamps on every notification.
     */
    private static final long BOX = 20002;
    /**
     * The topic the phone signals the box on; signalsToBox filters sent on it.
     */
    private static final String BOX_TOPIC = "yjh/20002/tome";

    /** What CallUtils handed to HostNetItf: {topic, the JSON MQTT would carry}. */
    private final List<String[]> sent = new CopyOnWriteArrayList<>();
    /**
     * Entries such as "accept 20002", "connected 20002" or "bye " followed by the uid; the list
     * type lets it be read while other threads append to it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Holds main_this, the activity, and callstatus, which must be gone after a hang-up.
     */
    private final Map<String, Object> global = new HashMap<>();

    private Activity act;
    private FriendInfo box;

    @Before
    public void setUp() {
        installHost(RuntimeEnvironment.getApplication());
        act = Robolectric.buildActivity(Activity.class).get();
        global.put("main_this", act);
        // friend_id and topic_tome here tie this FriendInfo to BOX and BOX_TOPIC.
        box = (FriendInfo) JsonUtils.jsonToBean(
                "{\"friend_id\":20002,\"user_name\":\"box\",\"topic_tome\":\"" + BOX_TOPIC + "\"}", FriendInfo.class);
    }

    @After
    public void tearDown() {
        // 失败时留下的通话状态不带进下一个测试
        CallUtils.getInst().hangUpByNoContext();
    }

    @Test
    public void callToDeviceConnectsAndHeartbeatKeepsItUp() throws Exception {
        // 呼出: 本地/远端渲染器, initCall 建工厂, inviteCall 发 offer
        QMCoreApi.initCall(act, 640, 480, new SurfaceViewRenderer(act));
        // initCall has to come first, because the factory it builds is used by inviteCall.
        QMCoreApi.inviteCall(box, new SurfaceViewRenderer(act));
        JSONObject offerNote = awaitSignal("offer");
        // The SDP offer travels as a JSON string inside the notification's msg field.
        JSONObject offer = new JSONObject(offerNote.getString("msg"));
        assertEquals("me", offerNote.getString("name"));
        // 呼出方把登录得到的 ICE 列表随 offer 发给对方
        assertEquals("turn:127.0.0.1:3478", offerNote.getJSONArray("iceServers").getJSONObject(0).getString("uri"));
        // <id>,<毫秒><6 位随机数>
        assertTrue(offer.getString("groupId").matches("\\d+,\\d{19,}"));

        // 设备端: 自己的工厂和连接, 收 offer, 出 answer
        Box dev = new Box(RuntimeEnvironment.getApplication());
        // The remote offer has to be set before createAnswer; dev receives both results as the
        // SdpObserver.
        dev.pc.setRemoteDescription(dev, new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")));
        dev.pc.createAnswer(dev, new MediaConstraints());
        // local is set in onCreateSuccess, once the answer exists.
        waitFor("device answer", () -> dev.local != null);
        JSONObject answer = new JSONObject().put("type", "answer").put("sdp", dev.local.description)
                .put("groupId", offer.getString("groupId"));
        // Reaches the phone as a 2001 notification from BOX with the answer as its msg.
        deliver(2001, new JSONObject().put("msg", answer.toString()));

        // 候选两边互递, 直到 ICE 通
        waitFor("ice connected", () -> {
            // Candidates keep appearing on both sides while gathering goes on, so the relay runs
            // on every poll.
            relayCandidates(dev);
            return CallUtils.getInst().isConnected();
        });
        assertTrue(heard.contains("accept " + BOX));
        assertTrue(heard.contains("connected " + BOX));

        // 1015 心跳: 计数归零, 设备状态记下
        CallUtils.setiHeartNum(BOX, 4);
        // The heartbeat arrives after the count was set to 4; the check below allows 1 rather than
        // demanding exactly 0.
        deliver(1015, new JSONObject().put("dev_status", "YJH"));
        assertTrue(CallUtils.getHeartNumMap().get(BOX) <= 1);
        assertEquals("YJH", CallUtils.getInst().getPeerInfoById(BOX).getDev_status());

        // 设备挂断: 整通结束, 本端连接关掉
        deliver(2001, new JSONObject().put("msg", "{\"type\":\"bye\"}"));
        // The bye names no uid, so the event reads "bye " with nothing after it; the device's own
        // state leaving CONNECTED shows that the phone closed its side.
        waitFor("hang up", () -> heard.contains("bye ") && dev.state != PeerConnection.IceConnectionState.CONNECTED);
        assertFalse(CallUtils.getInst().isConnected());
        assertNull(global.get("callstatus"));
        assertNull(RTCConnection.getInstance().getPeerConnection());
        // The device's connection belongs to the test, so the test disposes of it itself.
        dev.pc.dispose();
    }

    @Test
    public void incomingCallFromDeviceIsAnswered() throws Exception {
        // 设备呼入: offer 带名字和 topic, 本端好友表里没有它
        Box dev = new Box(RuntimeEnvironment.getApplication());
        MediaConstraints wants = new MediaConstraints();
        // Asks to receive video, so the offer includes a video section the phone can answer.
        wants.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        dev.pc.createOffer(dev, wants);
        waitFor("device offer", () -> dev.local != null);
        // The answer must echo this groupId, as checked below.
        JSONObject offer = new JSONObject().put("type", "offer").put("sdp", dev.local.description).put("groupId", "20002,77");
        deliver(2001, new JSONObject().put("msg", offer.toString()).put("name", "box").put("topic", BOX_TOPIC));
        waitFor("invite", () -> heard.contains("invite " + BOX));

        // 接听: initCall + acceptCall, answer 发回设备
        FriendInfo caller = CallUtils.getInst().getPeerInfoById(BOX);
        // The call is answered with the peer that CallUtils built from the incoming offer.
        QMCoreApi.initCall(act, 640, 480, new SurfaceViewRenderer(act));
        QMCoreApi.acceptCall(caller, new SurfaceViewRenderer(act));
        JSONObject answer = new JSONObject(awaitSignal("answer").getString("msg"));
        assertEquals("20002,77", answer.getString("groupId"));
        dev.pc.setRemoteDescription(dev, new SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp")));
        waitFor("ice connected", () -> {
            relayCandidates(dev);
            return CallUtils.getInst().isConnected();
        });
        assertTrue(heard.contains("connected " + BOX));

        // 本端挂断: bye 发给设备
        QMCoreApi.byeAll();
        // Passes once a bye to BOX_TOPIC appears in sent.
        waitFor("bye sent", () -> !signalsToBox("bye").isEmpty());
        dev.pc.dispose();
    }

    @Test
    public void reSentOfferIsThatPeersOwn() throws Exception {
        // 呼出两台设备, 都还没接通时给先呼的那台重发 offer: 发的是它自己那条连接的 offer
        FriendInfo box2 = (FriendInfo) JsonUtils.jsonToBean(
                "{\"friend_id\":20003,\"user_name\":\"box2\",\"topic_tome\":\"yjh/20003/tome\"}", FriendInfo.class);
        QMCoreApi.initCall(act, 640, 480, new SurfaceViewRenderer(act));
        QMCoreApi.inviteCall(box, new SurfaceViewRenderer(act));
        String offer = new JSONObject(awaitSignal("offer").getString("msg")).getString("sdp");
        QMCoreApi.inviteCall(box2, new SurfaceViewRenderer(act));
        waitFor("offer to box2", () -> !signalsTo("yjh/20003/tome", "offer").isEmpty());
        // Each device gets its own connection, so the two offers differ.
        assertNotEquals(offer, new JSONObject(signalsTo("yjh/20003/tome", "offer").get(0).getString("msg")).getString("sdp"));
        // Resent while neither device has answered.
        CallUtils.getInst().reSendOffer(box);
        waitFor("offer resent", () -> signalsToBox("offer").size() == 2);
        // The second offer to box equals its first, not box2's newer one.
        assertEquals(offer, new JSONObject(signalsToBox("offer").get(1).getString("msg")).getString("sdp"));
    }

    @Test
    public void monitoringCallCancelledBeforeItIsHandledLeavesNoCall() throws Exception {
        // 设备的监控呼叫刚到 (还没处理) 就被它挂断: 整通拆掉, 不留对端; 之后的来电照常
        JSONObject offer = new JSONObject().put("type", "offer").put("sdp", "v=0").put("groupId", "20002,78");
        // isMcall is added to a copy, so the offer sent again below lacks it.
        deliver(2001, new JSONObject().put("msg", new JSONObject(offer.toString()).put("isMcall", "1").toString())
                .put("name", "box").put("topic", BOX_TOPIC));
        deliver(2001, new JSONObject().put("msg", "{\"type\":\"bye\"}"));
        // The teardown is complete when no peer is left in the list.
        waitFor("teardown", () -> CallUtils.getInst().getPeer_info_list().isEmpty());
        // The same offer without isMcall must now raise a normal invite.
        deliver(2001, new JSONObject().put("msg", offer.toString()).put("name", "box").put("topic", BOX_TOPIC));
        waitFor("invite", () -> heard.contains("invite " + BOX));
    }

    private void installHost(final Application app) {
        // The proxy answers getGlobalMap with the test map, getApplication with the app, any
        // boolean method with false and every other method with null.
        HostInterfaceManager.setHostApplicationItf((HostApplicationItf) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{HostApplicationItf.class},
                (p, m, a) -> m.getName().equals("getGlobalMap") ? global
                        : m.getName().equals("getApplication") ? app
                        : m.getReturnType() == boolean.class ? (Object) false : null));
        SdkInterfaceManager.setHostApplicationItf(new HostApplicationImp());
        // 只记下发往各 topic 的通知, 即 MQTT 会发出的 JSON
        SdkInterfaceManager.setHostNetItf((HostNetItf) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{HostNetItf.class},
                (p, m, a) -> {
                    // Only c2c_cmd_bytopic is recorded; every method returns null, so nothing is
                    // sent.
                    if (m.getName().equals("c2c_cmd_bytopic"))
                        sent.add(new String[]{(String) a[0], JsonUtils.objectToJson(a[1])});
                    return null;
                }));
        PreferenceUtil.initPreference(app, "qingmang");
        QMCoreApi.initActivityContext(app);
        // The phone user is id 20001 named "me", and the ICE list here is the one expected with
        // the offer.
        SdkInterfaceManager.getHostApplicationItf().set_me((UserInfo) JsonUtils.jsonToBean(
                "{\"id\":20001,\"user_name\":\"me\",\"topic_tome\":\"yjh/20001/tome\","
                        + "\"iceServers\":[{\"uri\":\"turn:127.0.0.1:3478\",\"username\":\"u\",\"password\":\"p\"}]}", UserInfo.class));
        // 与 YjhCore 相同的接线
        App.getInst().setPeerConnectionClient(RTCConnection.getInstance());
        QMCoreApi.registVideoListener(new VideoListener() {
            @Override public void connected(FriendInfo f) { heard.add("connected " + f.getFriend_id()); }
            @Override public void onAccept(String uid) { heard.add("accept " + uid); }
            @Override public void onBye(String uid) { heard.add("bye " + uid); }
            @Override public void onInvite(String uid, List<FriendInfo> peers) { heard.add("invite " + uid); }
        });
        // Registers the two processors that deliver's notifications are routed to.
        NotificationService.instance().addNotificationProcessor(2001, new CallSignalProcessor());
        NotificationService.instance().addNotificationProcessor(1015, new StuckHeartBeat());
    }

    /** A notification from the box, as MQTT hands it to NotificationService. */
    private static void deliver(int type, JSONObject body) throws Exception {
        // put changes the given object, adding the notification type and BOX as sender before it
        // is serialised.
        NotificationService.instance().processMessage(body.put("notify_type", type).put("senderUid", BOX).toString());
    }

    private JSONObject awaitSignal(final String type) throws Exception {
        // Returns the first signal of this type sent to BOX.
        waitFor(type, () -> !signalsToBox(type).isEmpty());
        return signalsToBox(type).get(0);
    }

    private List<JSONObject> signalsToBox(String type) {
        return signalsTo(BOX_TOPIC, type);
    }

    private List<JSONObject> signalsTo(String topic, String type) {
        List<JSONObject> out = new ArrayList<>();
        for (String[] s : sent) {
            try {
                // Each recorded entry is a notification; its msg is itself a JSON string that
                // holds the signal type.
                JSONObject n = new JSONObject(s[1]);
                if (topic.equals(s[0]) && n.optInt("notify_type") == 2001
                        && type.equals(new JSONObject(n.getString("msg")).optString("type")))
                    out.add(n);
            } catch (Exception e) {
                // A recorded entry that cannot be parsed fails the test at once.
                throw new AssertionError(e);
            }
        }
        return out;
    }

    /**
     * Index of the next phone candidate to pass to the device; it persists between calls so no
     * candidate is added twice.
     */
    private int relayedToBox;

    private void relayCandidates(Box dev) {
        try {
            List<JSONObject> mine = signalsToBox("candidate");
            for (; relayedToBox < mine.size(); relayedToBox++) {
                JSONObject c = new JSONObject(mine.get(relayedToBox).getString("msg"));
                // The signal fields map to the constructor as id to sdpMid, label to sdpMLineIndex
                // and candidate to the SDP line.
                dev.pc.addIceCandidate(new IceCandidate(c.getString("id"), c.getInt("label"), c.getString("candidate")));
            }
            IceCandidate c;
            // Drains the device's queue, delivering each candidate as its own 2001 notification.
            while ((c = dev.candidates.poll()) != null) {
                JSONObject m = new JSONObject().put("type", "candidate").put("id", c.sdpMid)
                        .put("label", c.sdpMLineIndex).put("candidate", c.sdp);
                deliver(2001, new JSONObject().put("msg", m.toString()));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // Every wait gets the same 15-second deadline; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The device's end of the call, as a box builds it from the library. */
    private static class Box implements PeerConnection.Observer, SdpObserver {
        final PeerConnection pc;
        /**
         * onIceCandidate runs on a WebRTC thread while the test thread polls, hence a concurrent
         * queue.
         */
        final java.util.concurrent.ConcurrentLinkedQueue<IceCandidate> candidates = new java.util.concurrent.ConcurrentLinkedQueue<>();
        /**
         * volatile so the test thread sees values set from WebRTC callbacks.
         */
        volatile SessionDescription local;
        volatile PeerConnection.IceConnectionState state;

        Box(Application app) {
            // The library must be initialised before a factory can be built.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions());
            PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            // With no ICE servers, only local host candidates are gathered, which is enough on one
            // machine.
            pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(Collections.<PeerConnection.IceServer>emptyList()), this);
        }

        /**
         * The description is applied locally first; the tests wait for local to be non-null.
         */
        @Override public void onCreateSuccess(SessionDescription sdp) { pc.setLocalDescription(this, sdp); local = sdp; }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String e) { fail(e); }
        @Override public void onSetFailure(String e) { fail(e); }
        @Override public void onIceCandidate(IceCandidate c) { candidates.add(c); }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) { state = s; }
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
