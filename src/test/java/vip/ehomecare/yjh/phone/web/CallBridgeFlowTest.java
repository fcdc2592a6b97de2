package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalnevo.plugin.CallRecordStorage;
import com.jalnevo.plugin.RtcSurfaceHost;
import com.jalnevo.plugin.VideoListenerImpl;
import com.jalnevo.qmsdk.apprtc.CallUtils;
import com.jalnevo.qmsdk.common.util.App;
import com.qmzn.common.IceServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.webrtc.SurfaceViewRenderer;

import stub.device.Device;

/**
 * 页面经桥发消息与通话: 文字消息以 1024 到达对方 topic; 呼叫设备替身 (先给 ICE 排序, 等待时放回铃音),
 * 设备应答后页面收到 call.connected / video.connected; 外放、远端画面位置、加第三方; 页面挂断向设备发 bye;
 * 设备呼入以 call.incoming 到达页面, 页面接听后接通. PhoneHost.Peer 旁听设备的 topic, 看手机发给设备的 2001.
 * 录像上限调低时删最旧的录像.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBridgeFlowTest {
    static final String DEV = "{\"friend_id\":20001,\"user_name\":\"家庭盒子\",\"topic_tome\":\"" + Device.TOPIC + "\"}";
    static final String RECT = "{\"x\":0,\"y\":100,\"w\":600,\"h\":800}";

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

            // 呼出 (语音标志随 offer 走): 先按延时给 ICE 排序, 通的 TURN 排到不通的 (3478) 前面;
            // 等待接听时放回铃音, 设备应答接通后停掉
            ServerSocket turn = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            App.getInst().getUserMe().getIceServers().add(new IceServer("turn:127.0.0.1:" + turn.getLocalPort(), "yjh", "yjh-turn"));
            final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
            phone.bridge.placeCall(DEV, RECT, "{\"isAudioCall\":\"1\"}");
            phone.await("-", null, null, 100);
            assertTrue(players.get(0).isPlaying());
            JSONObject offer = awaitSignal(phone, mqtt, "offer");
            assertEquals("1", new JSONObject(offer.getString("msg")).optString("isAudioCall"));
            assertEquals("turn:127.0.0.1:" + turn.getLocalPort(), offer.getJSONArray("iceServers").getJSONObject(0).getString("uri"));
            turn.close();
            awaitConnected(phone);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

            // 外放可开关
            AudioManager am = (AudioManager) phone.act.getSystemService(Context.AUDIO_SERVICE);
            phone.bridge.setSpeakerOn(false);
            phone.await("-", null, null, 100);
            assertFalse(am.isSpeakerphoneOn());
            phone.bridge.setSpeakerOn(true);
            phone.await("-", null, null, 100);
            assertTrue(am.isSpeakerphoneOn());

            // 远端画面在视频区里 (视频区不在屏幕顶端)
            phone.bridge.updateVideoLayout(RECT);
            phone.await("-", null, null, 100);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) remoteView().getLayoutParams();
            assertEquals((600 - lp.width) / 2, lp.leftMargin);
            assertEquals(100 + (800 - lp.height) / 2, lp.topMargin);

            // 双指缩放后先后抬起两指: 设备只收到缩放, 不收到转动摄像头
            mqtt.got.clear();
            View layer = gestureLayer();
            layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
            layer.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 300, 300));
            layer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 300, 450, 300));
            layer.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 50, 300, 450, 300));
            layer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 450, 300));
            assertNotNull(awaitSignal1201(phone, mqtt, "zoom"));
            assertNull(mqtt.got.toString(), awaitSignal1201(phone, mqtt, "Rotate"));

            // 通话中加李四 (另一台替身扮作 10002): 有自己的小窗并接通; 李四挂断只去掉它, 与盒子的通话照常
            Device li = new Device(Files.createTempDirectory("li").toFile(), new File("stubs/mqtt/ca.crt"),
                    10002, "yjh/u/10002", "李四");
            li.start();
            try {
                phone.bridge.inviteToCall("{\"friend_id\":10002,\"user_name\":\"李四\",\"topic_tome\":\"yjh/u/10002\"}");
                assertNotNull(phone.await("call.connected", "uid", 10002, 20000));
                RtcSurfaceHost surface = VideoListenerImpl.callSurface;
                assertEquals(2, surface.peerCount());
                mqtt.publish(PhoneHost.TOPIC, "{\"notify_type\":2001,\"senderUid\":10002,\"topic\":\"yjh/u/10002\",\"msg\":\"{\\\"type\\\":\\\"bye\\\"}\"}");
                assertNotNull(phone.await("call.bye", "uid", 10002, 10000));
                assertEquals(Arrays.asList(Device.UID), surface.peerUids());
                assertEquals(1, CallUtils.getInst().getPeer_info_list().size());
                assertNull(phone.await("call.bye", "uid", "", 100));
            } finally {
                li.stop();
            }

            // 页面挂断: 设备收到 bye, 页面收到 call.bye
            mqtt.got.clear();
            phone.bridge.hangUp();
            awaitSignal(phone, mqtt, "bye");
            assertNotNull(phone.await("call.bye", null, null, 10000));
            phone.bridge.detachVideo();

            // 设备呼入: 页面收到 call.incoming 并接听
            phone.events.clear();
            box.call(PhoneHost.TOPIC);
            assertNotNull(phone.await("call.incoming", "uid", 20001, 10000));
            phone.bridge.acceptCall(RECT);
            awaitConnected(phone);
            hangUpAll(phone);
        } finally {
            box.stop();
            mqtt.client.disconnect();
        }
    }

    // 挂断整通并移除视图, 单例里不留通话给同一 JVM 里后跑的测试
    static void hangUpAll(PhoneHost phone) throws Exception {
        phone.bridge.hangUp();
        long end = System.currentTimeMillis() + 10000;
        while (!CallUtils.getInst().getPeer_info_list().isEmpty() && System.currentTimeMillis() < end)
            phone.await("-", null, null, 100);
        assertTrue(CallUtils.getInst().getPeer_info_list().isEmpty());
        phone.bridge.detachVideo();
    }

    // 盖在视频区上的手势层 (可点的普通 View; 黑底不可点)
    private View gestureLayer() {
        ViewGroup root = (ViewGroup) phone.act.findViewById(android.R.id.content);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i).getClass() == View.class && root.getChildAt(i).isClickable()) return root.getChildAt(i);
        throw new AssertionError("no gesture layer");
    }

    // 手指在手势层上的触摸事件, xy 依次为各指坐标
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pp.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // 设备 topic 上 1201 消息里含 key 的那条, 没有为 null
    private static JSONObject awaitSignal1201(PhoneHost phone, PhoneHost.Peer mqtt, String key) throws Exception {
        for (int n = 0; n < 30; n++) {
            for (String s : mqtt.got) {
                JSONObject o = new JSONObject(s);
                if (o.optInt("notify_type") == 1201 && o.optString("msg").contains(key)) return o;
            }
            phone.await("-", null, null, 100);
        }
        return null;
    }

    // 通话的远端画面: 视频区里先加的那个渲染器
    private SurfaceViewRenderer remoteView() {
        ViewGroup root = (ViewGroup) phone.act.findViewById(android.R.id.content);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof SurfaceViewRenderer) return (SurfaceViewRenderer) root.getChildAt(i);
        throw new AssertionError("no video view");
    }

    // 录像超过上限: 调低上限时删最旧的完成录像直到回落
    @Test
    public void loweringTheRecordingCapDeletesTheOldestRecordings() throws Exception {
        phone = new PhoneHost();
        File dir = CallRecordStorage.dir(phone.act);
        dir.mkdirs();
        for (int i = 0; i < 3; i++) {
            File f = new File(dir, "rec" + i + ".mp4");
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
                r.setLength(30L << 20);
            }
            f.setLastModified(1000000L * (i + 1));
        }
        phone.bridge.setRecordMaxMb(50);
        assertEquals("[rec2.mp4]", Arrays.toString(dir.list()));
    }

    static void awaitConnected(PhoneHost phone) throws Exception {
        if (phone.await("call.connected", "uid", 20001, 20000) == null
                || phone.await("video.connected", null, null, 20000) == null)
            fail("call did not connect: " + phone.events);
    }

    // 通话信令的信封 (msg 里的 type 为 type)
    static JSONObject awaitSignal(PhoneHost phone, PhoneHost.Peer mqtt, String type) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (String s : mqtt.got) {
                JSONObject n = new JSONObject(s);
                if (n.optInt("notify_type") != 2001) continue;
                JSONObject m = new JSONObject(n.getString("msg"));
                if (type.equals(m.optString("type"))) return n;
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
