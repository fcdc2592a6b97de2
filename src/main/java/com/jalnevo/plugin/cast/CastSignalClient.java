/*
 * Sends and receives the cast control messages between this phone and a bound device, wrapping
 * each JSON message in a notification sent by topic. prepare sends cast_prepare, stores the
 * caller's ReadyCallback with a new session id and arms a six-second timeout. onDeviceSignal later
 * ends that wait through finish, or forwards answer and fail messages to the RtcSink. sendOffer,
 * sendFail and stop reuse the device topic saved by prepare or rememberTopic, so they send nothing
 * until one of those has run. A ready callback fires at most once, because finish and
 * cancelPending both clear it and remove the timeout.
 */
package com.jalnevo.plugin.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qmzn.common.bean.UserInfo;
import com.qmzn.common.c2c.WebRtcNotification;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import org.json.JSONObject;

/**
 * 投屏控制信令客户端
 *
 * 手机 → 设备: WebRtcNotification, notify_type = 1041,
 *             msg = JSON {"t":"cast_prepare"|"cast_offer"|"cast_fail"|"cast_stop"}
 * 设备 → 手机: msg = JSON {"t":"cast_ready","rtc":1}
 *                        |{"t":"cast_error","reason":"..."}
 *                        |{"t":"cast_answer","sdp":"..."}
 *                        |{"t":"cast_fail","reason":"..."}
 */
public final class CastSignalClient {

    /** 以 WebRtcNotification 作信封时使用的通知类型 */
    public static final int NOTIFY_TYPE_CAST = 1041;

    private static final String TAG = "LanCast";
    /**
     * How long prepare waits for cast_ready or cast_error before it reports failure.
     */
    private static final long READY_TIMEOUT_MS = 6000;

    public interface ReadyCallback {
        void onReady(boolean ready, String ip, String error);
    }

    /** WebRTC 信令回调：设备 answer / 启动失败 */
    public interface RtcSink {
        void onAnswer(String sdp);
        void onFail(String reason);
    }

    private static Handler ui;
    /**
     * Created on first use and bound to the main looper, so the ready timeout fires on the UI
     * thread.
     */
    private static Handler ui() {if (ui == null) ui = new Handler(Looper.getMainLooper());return ui;}

    private static ReadyCallback pending;
    private static Runnable timeout;
    /**
     * Session id the pending prepare is waiting for; empty when nothing is pending.
     */
    private static String pendingSession = "";
    /**
     * volatile, so currentSession() on any thread sees the latest prepare's id; unlike
     * pendingSession, it is not cleared when the wait ends.
     */
    private static volatile String currentSession = "";
    /**
     * Device topic that offer, fail and stop messages go to; set by prepare or rememberTopic.
     */
    private static String lastTopic = "";
    /** 手机本机信息（随 prepare / offer 一并上报） */
    private static String phoneTopic = "";
    private static long phoneUid;

    private CastSignalClient() {}

    private static String myTopic() {
        // Any failure in reaching the host interface gives an empty topic rather than an
        // exception.
        try { UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            return me != null && me.getTopic_tome() != null ? me.getTopic_tome() : "";
        } catch (Throwable ignore) {return "";}
    }

    private static long myUid() {
        try { UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            return me != null ? me.getId() : 0;
        } catch (Throwable ignore) {return 0;}
    }

    /** 发起投屏：发 prepare 并等待设备 ready，超时则以失败回调。 */
    public static void prepare(Context ctx, final String topic, final String name, long uid,
                               int maxSide, final ReadyCallback cb) {
        // The earlier wait is dropped first, so its callback and timeout can't fire for this new
        // attempt.
        cancelPending();
        if (topic == null || topic.length() == 0) {
            // An empty topic fails at once on the caller's thread, before any message is sent.
            cb.onReady(false, "", "只支持投屏到已绑定的联系人设备");
            return;
        }
        // The current time in milliseconds becomes the session id; a cast_ready that carries a
        // different id is ignored while this wait is pending.
        final String session = String.valueOf(System.currentTimeMillis());
        pending = cb;
        pendingSession = session;
        currentSession = session;
        lastTopic = topic;
        phoneTopic = myTopic();
        // A caller uid of zero or below falls back to the signed-in user's id.
        phoneUid = uid > 0 ? uid : myUid();
        JSONObject o = new JSONObject();
        try {
            o.put("t", "cast_prepare");
            o.put("session", session);
            o.put("topic", phoneTopic);
            o.put("uid", phoneUid);
            o.put("name", name == null ? "" : name);
            o.put("maxSide", maxSide);
        } catch (Throwable ignore) {}
        send(topic, o);
        Log.i(TAG, "cast_prepare sent topic=" + topic + " maxSide=" + maxSide);
        // The timeout is armed after send, so a send that failed quietly still ends in this
        // failure callback after six seconds.
        timeout = new Runnable() { @Override public void run() {
            finish(false, "", "设备端未响应投屏启动命令，请确认设备在线且已升级到最新插件");
        }};
        ui().postDelayed(timeout, READY_TIMEOUT_MS);
    }

    /** 设备端信令：ready / error / answer / fail。 */
    public static void onDeviceSignal(String msg) {
        try {
            JSONObject o = new JSONObject(msg);
            // Accepts either the bare message or an envelope whose msg field holds the JSON; the
            // envelope is unwrapped only when the outer object has no t field.
            if (o.optString("t", "").length() == 0 && o.optString("msg", "").startsWith("{"))
                o = new JSONObject(o.optString("msg", "{}"));
            String t = o.optString("t", "");
            Log.i(TAG, "cast device signal " + t);
            if ("cast_ready".equals(t)) {
                String session = o.optString("session", "");
                // A mismatch is enforced only when a wait is pending and both sides carry an id,
                // so a ready with no session id is accepted. Example: pendingSession "100" with
                // incoming "99" is dropped.
                if (pending != null && session.length() > 0
                        && pendingSession.length() > 0 && !session.equals(pendingSession))
                {Log.w(TAG, "cast_ready session mismatch, ignore");return;}
                // A device that answers without rtc equal to 1 ends the wait as a failure.
                if (o.optInt("rtc", 0) != 1) {
                    finish(false, "", "电视端插件版本过低，请先升级电视端插件再投屏");
                    return;
                }
                finish(true, o.optString("ip", ""), null);
            } else if ("cast_error".equals(t)) {
                finish(false, "", o.optString("reason", "设备端拒绝了投屏"));
            } else if ("cast_answer".equals(t)) {
                // The volatile sink is read once, so a concurrent setRtcSink can't change it
                // between the null check and the call; an answer with an empty sdp is dropped.
                RtcSink s = rtcSink;
                String sdp = o.optString("sdp", "");
                if (s != null && sdp.length() > 0) s.onAnswer(sdp);
            } else if ("cast_fail".equals(t)) {
                RtcSink s = rtcSink;
                if (s != null) s.onFail(o.optString("reason", ""));
            }
        } catch (Throwable e) { Log.w(TAG, "cast onDeviceSignal failed " + msg, e); }
    }

    private static volatile RtcSink rtcSink;
    /** 设置 WebRTC 信令接收回调（answer/fail） */
    public static void setRtcSink(RtcSink s) { rtcSink = s; }

    /** 手机发 SDP offer 给设备 */
    public static void sendOffer(String session, String sdp) {
        if (sdp == null || sdp.length() == 0) return;
        String topic = lastTopic;
        if (topic == null || topic.length() == 0) { Log.w(TAG, "send offer without device topic"); return; }
        JSONObject o = new JSONObject();
        try { o.put("t", "cast_offer"); o.put("session", session == null ? "" : session);
            o.put("topic", phoneTopic); o.put("uid", phoneUid); o.put("sdp", sdp);
        } catch (Throwable ignore) {}
        send(topic, o);
        Log.i(TAG, "cast_offer sent, " + sdp.length() + " chars");
    }

    /** 通知设备手机端 WebRTC 启动失败 */
    public static void sendFail(String reason) {
        String topic = lastTopic;
        if (topic == null || topic.length() == 0) return;
        JSONObject o = new JSONObject();
        try { o.put("t", "cast_fail"); o.put("reason", reason == null ? "" : reason);
        } catch (Throwable ignore) {}
        send(topic, o);
    }

    /** 停止投屏：通知上次目标设备 */
    public static void stop(Context ctx) {
        String topic = lastTopic;
        // Nothing is sent when no device topic is known.
        if (topic == null || topic.length() == 0) { lastTopic = ""; return; }
        JSONObject o = new JSONObject();
        try { o.put("t", "cast_stop"); } catch (Throwable ignore) {}
        send(topic, o);
        Log.i(TAG, "cast_stop sent topic=" + topic);
    }

    /** 记住目标设备话题，供后续信令使用。 */
    public static void rememberTopic(String topic) {
        // Null or empty topics are ignored, so an existing target isn't wiped.
        if (topic != null && topic.length() > 0) lastTopic = topic;
    }

    /** 当前手机端投屏会话。 */
    public static String currentSession() { return currentSession == null ? "" : currentSession; }

    private static void finish(boolean ready, String ip, String error) {
        ReadyCallback cb;
        // The callback is taken and cleared under the lock, so a late timeout and a device reply
        // can't both invoke it; the callback itself runs outside the lock.
        synchronized (CastSignalClient.class) {
            cb = pending; pending = null; pendingSession = "";
            if (timeout != null) { ui().removeCallbacks(timeout); timeout = null; }
        }
        if (cb != null) cb.onReady(ready, ip, error);
    }

    private static void cancelPending() {
        synchronized (CastSignalClient.class) {
            pending = null; pendingSession = "";
            if (timeout != null) { ui().removeCallbacks(timeout); timeout = null; }
        }
    }

    private static void send(String topic, JSONObject o) {
        try {
            WebRtcNotification n = new WebRtcNotification();
            n.setNotify_type(NOTIFY_TYPE_CAST);
            // The serial number is the send time in milliseconds.
            n.setSerialno(System.currentTimeMillis());
            n.setMsg(o.toString());
            // The peer uid is set to this phone's own id; the sender uid is added only when the
            // signed-in user is available.
            n.setPeer_uid(String.valueOf(myUid()));
            UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            if (me != null) n.setSenderUid(me.getId());
            // Every failure, including a missing host interface, is logged and swallowed, so
            // callers never learn that a send failed.
            SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(topic, n);
        } catch (Throwable e) { Log.w(TAG, "send cast signal failed " + o, e); }
    }
}
