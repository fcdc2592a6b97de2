/*
 * Sends JSON control signals to a bound device over the host's by-topic c2c command channel and
 * matches the device's asynchronous replies back to callbacks. There are four independent request
 * kinds: storage open, folder lock, monitor and live view. Each kind keeps one pending callback, a
 * session string and a main-thread timeout. Starting a new request of a kind drops the previous
 * one, and whichever comes first of a matching reply or the timeout delivers the result and clears
 * the slot. Incoming messages enter through onDeviceSignal, which unwraps them, routes them by
 * their "t" type, and forwards rtc_ messages to rtcClient and health reports to the health
 * callback.
 */
package com.jalnevo.plugin.nas;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qmzn.common.bean.UserInfo;
import com.qmzn.common.c2c.WebRtcNotification;
import com.jalnevo.plugin.YjhCore;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * APP 端对盒子家庭存储的控制客户端，信令通过 c2c_cmd_bytopic 发送，msg 为 JSON。
 */
public final class NasClient {
    private static final String TAG = "YjhNas";
    /**
     * Wait limit for nas_ready after nas_open is 30 s; the lock, live and monitor replies use the
     * shorter limits declared nearby.
     */
    private static final long READY_TIMEOUT_MS = 30000L;
    private static final long LOCK_TIMEOUT_MS = 8000L;
    /**
     * Written by setHealthCallback and read in onDeviceSignal without a lock; volatile makes the
     * latest assignment visible to the reading thread.
     */
    private static volatile HealthCallback healthCallback;
    private static final long LIVE_TIMEOUT_MS = 20000L;
    private static final long MONITOR_TIMEOUT_MS = 10000L;

    private NasClient() {}

    /**
     * Stamped by send as the notify type of every outgoing signal.
     */
    public static final int NOTIFY_TYPE_NAS = 1042;

    public static void setHealthCallback(HealthCallback c) { healthCallback = c; }

    public interface HealthCallback { void onHealth(JSONObject h); }

    public interface ReadyCallback {
        /** ok=true: data = {ip,port,token,volume,total,free} */
        void onReady(boolean ok, JSONObject data, String errMsg);
    }

    public interface LockCallback {
        /** 失败时 errMsg 为原因提示 */
        void onLockResult(boolean ok, JSONObject data, String errMsg);
    }

    public interface LiveCallback {
        /** 失败时 errMsg 为原因 */
        void onLive(boolean ok, JSONObject data, String errMsg);
    }

    public interface MonitorCallback {
        void onMonitor(boolean ok, JSONObject data, String errMsg);
    }

    /**
     * Receives every incoming message whose type starts with rtc_; while it is null those messages
     * are dropped.
     */
    static volatile NasRtcClient rtcClient;
    /**
     * Slot for the pending open request, cleared by finish or cancelPending.
     */
    private static ReadyCallback pending;
    private static LockCallback lockPending;
    private static String pendingSession = "";
    private static String lockSession = "";
    /**
     * Topic of the last open call; close falls back to it, and nas_ack reports it when the device
     * omits a topic.
     */
    private static String lastTopic = "";
    /**
     * Posted on the main handler and kept so that a reply or a newer request can remove it before
     * it fires.
     */
    private static Runnable timeout;
    private static Runnable lockTimeout;
    private static LiveCallback livePending;
    private static String liveSession = "";
    private static Runnable liveTimeout;
    private static MonitorCallback monitorPending;
    private static String monitorSession = "";
    private static Runnable monitorTimeout;

    /** 发 nas_open，非监控模式 */
    public static void open(String topic, String mode, String phone, ReadyCallback cb) {
        open(topic, mode, phone, false, cb);
    }

    /**
     * 发 nas_open 请求设备开启家庭存储。
     * @param monitor true 时消息附带 monitor=1
     */
    public static void open(String topic, String mode, String phone, boolean monitor, ReadyCallback cb) {
        // Any earlier open is dropped without its callback being called, so only the newest caller
        // hears a result.
        cancelPending();
        if (topic == null || topic.isEmpty()) {
            // An empty topic fails at once; no state is set and nothing is sent.
            cb.onReady(false, null, "只支持访问已绑定设备的家庭存储");
            return;
        }
        // The send time in milliseconds is the session id; a nas_ready carrying a different
        // non-empty id is ignored.
        final String session = String.valueOf(System.currentTimeMillis());
        pending = cb; pendingSession = session; lastTopic = topic;
        JSONObject m = new JSONObject();
        try {
            m.put("t", "nas_open");
            m.put("session", session);
            // myTopic and myUid fall back to "" and 0 when the host user is unavailable, and the
            // message is still sent.
            m.put("topic", myTopic());
            m.put("uid", myUid());
            if (mode != null && mode.length() > 0) m.put("mode", mode);
            if (phone != null && phone.length() > 0) m.put("phone", phone);
            if (monitor) m.put("monitor", 1);
        } catch (Throwable ignore) {}
        send(topic, m);
        Log.i(TAG, "nas_open sent topic=" + topic + " mode=" + mode + " monitor=" + monitor);

        // Armed after the send; if no nas_ready arrives within 30 s, the pending callback receives
        // this failure text.
        timeout = new Runnable() { @Override public void run() {
            finish(false, null, "设备没有响应，请确认设备在线且插件已升级到支持家庭存储的版本");
        }};
        ui().postDelayed(timeout, READY_TIMEOUT_MS);
    }

    /** 发 nas_close；topic 为空时用上次 open 的 topic */
    public static void close(String topic) {
        // Example: close(null) after open("abc", ...) sends to "abc"; with no earlier open,
        // nothing is sent.
        String t = topic != null && !topic.isEmpty() ? topic : lastTopic;
        if (t == null || t.isEmpty()) return;
        JSONObject m = new JSONObject();
        // Carries no session and does not touch any pending open callback.
        try { m.put("t", "nas_close"); } catch (Throwable ignore) {}
        send(t, m);
        Log.i(TAG, "nas_close sent topic=" + t);
    }

    // ====== 文件夹锁 ======

    /** 查询锁状态 */
    public static void lockState(String topic, String phone, LockCallback cb) {
        JSONObject p = new JSONObject();
        try { p.put("phone", phone); } catch (Throwable ignore) {}
        sendLock(topic, "nas_lock_state", p, cb);
    }

    /** 上锁/改锁；oldPassword 非空时一并发送 */
    public static void lockSet(String topic, String phone, String password, String oldPassword, LockCallback cb) {
        JSONObject p = new JSONObject();
        try {
            p.put("phone", phone);
            p.put("password", password);
            // An empty oldPassword is treated like none and the field is left out.
            if (oldPassword != null && oldPassword.length() > 0) p.put("oldPassword", oldPassword);
        } catch (Throwable ignore) {}
        sendLock(topic, "nas_lock_set", p, cb);
    }

    /** 解锁 */
    public static void lockClear(String topic, String phone, LockCallback cb) {
        JSONObject p = new JSONObject();
        try { p.put("phone", phone); } catch (Throwable ignore) {}
        sendLock(topic, "nas_lock_clear", p, cb);
    }

    // ====== 监控 ======

    /** 查询监控状态 */
    public static void monitorState(String topic, MonitorCallback cb) {
        // Passing no params makes sendMonitor skip the parameter merge.
        sendMonitor(topic, "monitor_state", null, cb);
    }

    /**
     * 设置监控；enable 为 null、mode 为空或 quotaBytes&lt;=0 时不下发对应字段。
     */
    public static void monitorSet(String topic, Boolean enable, String mode, long quotaBytes, MonitorCallback cb) {
        JSONObject p = new JSONObject();
        try {
            if (enable != null) p.put("enable", enable.booleanValue());
            if (mode != null && mode.length() > 0) p.put("mode", mode);
            if (quotaBytes > 0) p.put("quotaBytes", quotaBytes);
        } catch (Throwable ignore) {}
        sendMonitor(topic, "monitor_set", p, cb);
    }

    /**
     * The previous monitor request is always cancelled first, even when cb is null and nothing is
     * sent afterwards.
     */
    private static void sendMonitor(String topic, String t, JSONObject params, MonitorCallback cb) {
        cancelMonitorPending();
        if (cb == null) return;
        if (topic == null || topic.isEmpty()) { cb.onMonitor(false, null, "只支持已绑定设备"); return; }
        // Example id: "mon-" followed by the send time in ms; only monitorSession is compared
        // against it.
        final String session = "mon-" + System.currentTimeMillis();
        monitorPending = cb; monitorSession = session;
        JSONObject m = new JSONObject();
        try {
            m.put("t", t); m.put("session", session);
            m.put("topic", myTopic()); m.put("uid", myUid());
            if (params != null) {
                Iterator<String> it = params.keys();
                // Params are copied after the envelope, so a params key named t or session would
                // overwrite the envelope value.
                while (it.hasNext()) { String k = it.next(); m.put(k, params.get(k)); }
            }
        } catch (Throwable ignore) {}
        send(topic, m);
        Log.i(TAG, "monitor signal sent " + t);
        monitorTimeout = new Runnable() { @Override public void run() {
            finishMonitor(false, null, "设备没有响应，请确认设备在线且插件已升级");
        }};
        ui().postDelayed(monitorTimeout, MONITOR_TIMEOUT_MS);
    }

    /**
     * A reply counts only while a monitor request is pending and its session matches exactly;
     * stale or unsolicited monitor_state messages are dropped.
     */
    private static void handleMonitorSignal(JSONObject m) {
        String session = m.optString("session", "");
        MonitorCallback cb = monitorPending;
        if (cb == null || !session.equals(monitorSession)) return;
        if (m.optInt("ok", 0) != 1) { // 失败时优先用设备端给的 hint
            String hint = m.optString("hint", "");
            finishMonitor(false, null, hint.length() > 0 ? hint : "设备端没有返回监控状态");
            return;
        }
        // On success the whole device message is passed on as data.
        finishMonitor(true, m, null);
    }

    /**
     * Takes and clears the slot under the class lock, so only one of a reply and the timeout finds
     * the callback; the callback itself runs outside the lock.
     */
    private static void finishMonitor(boolean ok, JSONObject data, String err) {
        MonitorCallback cb;
        synchronized (NasClient.class) {
            cb = monitorPending; monitorPending = null; monitorSession = "";
            if (monitorTimeout != null) { ui().removeCallbacks(monitorTimeout); monitorTimeout = null; }
        }
        if (cb != null) cb.onMonitor(ok, data, err);
    }

    private static void cancelMonitorPending() {
        synchronized (NasClient.class) {
            monitorPending = null; monitorSession = "";
            if (monitorTimeout != null) { ui().removeCallbacks(monitorTimeout); monitorTimeout = null; }
        }
    }

    // ====== 实时画面 ======

    /** 请求开启画面，返回会话 id */
    public static String liveOpen(String topic, LiveCallback cb) {
        // Returns the session id, or "" when the topic is empty.
        return sendLive(topic, "live_open", cb);
    }

    /** 关闭画面 */
    public static void liveClose(String topic) {
        // Sent without a callback, so a pending live_open stays armed; livePing behaves the same
        // way.
        sendLive(topic, "live_close", null);
    }

    /** 心跳 */
    public static void livePing(String topic) {
        sendLive(topic, "live_ping", null);
    }

    /**
     * Unlike lock and monitor, a null callback is allowed: the signal still goes out with a fresh
     * "live-" session, but no pending state or timeout is set.
     */
    private static String sendLive(String topic, String t, LiveCallback cb) {
        if (topic == null || topic.isEmpty()) {
            if (cb != null) cb.onLive(false, null, "只支持已绑定设备");
            return "";
        }
        final String session = "live-" + System.currentTimeMillis();
        // Only a call with a callback replaces the pending live request.
        if (cb != null) { cancelLivePending(); livePending = cb; liveSession = session; }
        JSONObject m = new JSONObject();
        try { m.put("t", t); m.put("session", session); m.put("topic", myTopic()); m.put("uid", myUid()); }
        catch (Throwable ignore) {}
        send(topic, m);
        Log.i(TAG, "live signal sent " + t + " " + session);
        if (cb != null) {
            liveTimeout = new Runnable() { @Override public void run() {
                finishLive(false, null, "设备没有响应，请确认设备在线且插件已升级");
            }};
            ui().postDelayed(liveTimeout, LIVE_TIMEOUT_MS);
        }
        return session;
    }

    private static void handleLiveSignal(JSONObject m) {
        String session = m.optString("session", "");
        LiveCallback cb = livePending;
        if (cb == null || !session.equals(liveSession)) return;
        // A pong=1 message answers a heartbeat and leaves the pending open in place.
        if (m.optInt("pong", 0) == 1) return;
        if (m.optInt("ok", 0) != 1) {
            // Even on failure, the device message is passed as data along with the fixed error
            // text.
            finishLive(false, m, "设备端暂时无法开实时画面");
            return;
        }
        finishLive(true, m, null);
    }

    private static void finishLive(boolean ok, JSONObject data, String err) {
        LiveCallback cb;
        synchronized (NasClient.class) {
            cb = livePending; livePending = null; liveSession = "";
            if (liveTimeout != null) { ui().removeCallbacks(liveTimeout); liveTimeout = null; }
        }
        if (cb != null) cb.onLive(ok, data, err);
    }

    private static void cancelLivePending() {
        synchronized (NasClient.class) {
            livePending = null; liveSession = "";
            if (liveTimeout != null) { ui().removeCallbacks(liveTimeout); liveTimeout = null; }
        }
    }

    /**
     * Mirrors sendMonitor: cancel the previous request, build the envelope, merge params, send,
     * and arm an 8 s timeout.
     */
    private static void sendLock(String topic, String t, JSONObject params, LockCallback cb) {
        cancelLockPending();
        if (cb == null) return;
        if (topic == null || topic.isEmpty()) { cb.onLockResult(false, null, "只支持已绑定设备"); return; }
        final String session = "lock-" + System.currentTimeMillis();
        lockPending = cb; lockSession = session;
        JSONObject m = new JSONObject();
        try {
            m.put("t", t); m.put("session", session);
            m.put("topic", myTopic()); m.put("uid", myUid());
            // Every caller passes a params object, so the merge runs unconditionally here.
            Iterator<String> it = params.keys();
            while (it.hasNext()) { String k = it.next(); m.put(k, params.get(k)); }
        } catch (Throwable ignore) {}
        send(topic, m);
        Log.i(TAG, "lock signal sent " + t);
        lockTimeout = new Runnable() { @Override public void run() {
            finishLock(false, null, "设备没有响应，请确认设备在线且插件已升级");
        }};
        ui().postDelayed(lockTimeout, LOCK_TIMEOUT_MS);
    }

    private static void handleLockSignal(JSONObject m) {
        String session = m.optString("session", "");
        LockCallback cb = lockPending;
        if (cb == null || !session.equals(lockSession)) return;
        if (m.optInt("ok", 0) != 1) {
            String hint = m.optString("hint", "");
            // Failure text is the device hint if present, otherwise the mapped reason; for
            // example, reason "bad_password" with no hint gives the 4-32 length message.
            if (hint.length() <= 0) hint = lockReason(m.optString("reason", ""));
            finishLock(false, null, hint);
            return;
        }
        finishLock(true, m, null);
    }

    private static String lockReason(String reason) {
        if ("bad_old_password".equals(reason)) return "原密码不正确";
        if ("bad_password".equals(reason)) return "密码需为 4-32 位";
        if ("bad_phone".equals(reason)) return "账号信息异常，请重新登录";
        // Unknown or empty reasons fall back to a generic retry message.
        return "操作失败，请稍后再试";
    }

    private static void finishLock(boolean ok, JSONObject data, String err) {
        LockCallback cb;
        synchronized (NasClient.class) {
            cb = lockPending; lockPending = null; lockSession = "";
            if (lockTimeout != null) { ui().removeCallbacks(lockTimeout); lockTimeout = null; }
        }
        if (cb != null) cb.onLockResult(ok, data, err);
    }

    private static void cancelLockPending() {
        synchronized (NasClient.class) {
            lockPending = null; lockSession = "";
            if (lockTimeout != null) { ui().removeCallbacks(lockTimeout); lockTimeout = null; }
        }
    }

    /** 设备发来的信令入口；消息可能包在 msg 字段里 */
    public static void onDeviceSignal(String raw) {
        try {
            JSONObject top = new JSONObject(raw);
            // An object with no t whose msg string starts with "{" is treated as a wrapper, so
            // {"msg":"{\"t\":\"nas_ready\"}"} routes as nas_ready; otherwise the top object itself
            // is used.
            JSONObject m = (top.optString("t", "").length() == 0 && top.optString("msg", "").startsWith("{"))
                    ? new JSONObject(top.optString("msg", "{}")) : top;
            String t = m.optString("t", "");
            Log.i(TAG, "nas device signal " + t);
            // Routing is by prefix or exact type, and each branch returns, so a message reaches at
            // most one handler.
            if (t.startsWith("rtc_")) {
                NasRtcClient r = rtcClient;
                if (r != null) r.onSignal(m);
                return;
            }
            if ("nas_health".equals(t)) {
                final HealthCallback cb = healthCallback;
                // The callback is read once and delivered on the main thread, so a later
                // setHealthCallback does not affect a report already queued.
                if (cb != null) { ui().post(new Runnable() { @Override public void run() { cb.onHealth(m); }}); }
                return;
            }
            // All nas_lock_ types go to the same session matcher.
            if (t.startsWith("nas_lock_")) { handleLockSignal(m); return; }
            if ("monitor_state".equals(t)) { handleMonitorSignal(m); return; }
            if ("live_state".equals(t)) { handleLiveSignal(m); return; }
            if ("nas_ack".equals(t)) {
                // 设备确认后广播 nas.ack
                try {
                    JSONObject dat = new JSONObject();
                    dat.put("session", m.optString("session", ""));
                    dat.put("topic", m.optString("topic", lastTopic != null ? lastTopic : ""));
                    dat.put("monitor", m.optInt("monitor", 0));
                    // Broadcast through YjhCore regardless of any pending open; nas_ack does not
                    // complete the open request.
                    YjhCore.get().emit("nas.ack", dat);
                    Log.i(TAG, "nas_ack from device");
                } catch (Throwable ignore) {}
                return;
            }
            // Every other type except nas_ready is ignored.
            if (!"nas_ready".equals(t)) return;
            String session = m.optString("session", "");
            // A reply is rejected only when both ids are non-empty and differ; a reply without a
            // session is accepted, and with nothing pending, finish just clears state.
            if (pending != null && session.length() > 0 && pendingSession.length() > 0 && !session.equals(pendingSession)) {
                Log.w(TAG, "nas_ready session mismatch, ignore");
                return;
            }
            // mounted=1 means success; missing fields become "" or 0 in the data handed to
            // onReady.
            if (m.optInt("mounted", 0) == 1) {
                JSONObject d = new JSONObject();
                try {
                    d.put("ip", m.optString("ip", ""));
                    d.put("port", m.optInt("port", 0));
                    d.put("token", m.optString("token", ""));
                    d.put("volume", m.optString("volume", ""));
                    d.put("total", m.optLong("total", 0));
                    d.put("free", m.optLong("free", 0));
                } catch (Throwable ignore) {}
                finish(true, d, null);
            } else {
                finish(false, null, reasonText(m.optString("reason", "")));
            }
        } catch (Throwable t) {
            Log.w(TAG, "nas onDeviceSignal failed " + raw, t);
        }
    }

    /**
     * Any code other than the three known ones gives the generic unavailable message.
     */
    private static String reasonText(String reason) {
        if ("no_volume".equals(reason)) return "设备没有检测到硬盘：请把硬盘盒插到盒子 USB3.0 口，并确认硬盘是 NTFS 格式";
        if ("port_busy".equals(reason)) return "设备端端口被占用，请重启盒子后再试";
        if ("not_open".equals(reason)) return "设备端家庭存储没有启动，请重试";
        return "设备端家庭存储不可用";
    }

    /**
     * Same take-and-clear pattern as finishMonitor, applied to the open slot.
     */
    private static void finish(boolean ok, JSONObject data, String err) {
        ReadyCallback cb;
        synchronized (NasClient.class) {
            cb = pending; pending = null; pendingSession = "";
            if (timeout != null) { ui().removeCallbacks(timeout); timeout = null; }
        }
        if (cb != null) cb.onReady(ok, data, err);
    }

    private static void cancelPending() {
        synchronized (NasClient.class) {
            pending = null; pendingSession = "";
            if (timeout != null) { ui().removeCallbacks(timeout); timeout = null; }
        }
    }

    private static Handler ui;
    /**
     * Created on first use and bound to the main looper; all timeouts and health deliveries run
     * there.
     */
    private static Handler ui() { if (ui == null) ui = new Handler(Looper.getMainLooper()); return ui; }

    /**
     * Returns "" when the host user or its topic is missing, or when the lookup throws.
     */
    private static String myTopic() {
        try { UserInfo u = SdkInterfaceManager.getHostApplicationItf().get_me();
              return u != null && u.getTopic_tome() != null ? u.getTopic_tome() : ""; }
        catch (Throwable ignore) { return ""; }
    }
    /**
     * Returns 0 when there is no host user or the lookup throws.
     */
    private static long myUid() {
        try { UserInfo u = SdkInterfaceManager.getHostApplicationItf().get_me();
              return u != null ? u.getId() : 0L; }
        catch (Throwable ignore) { return 0L; }
    }

    /**
     * Wraps the JSON as the msg of a WebRtcNotification with the NAS notify type and a millisecond
     * serial. Failures are only logged, so request callers learn of them through their timeout.
     */
    static void send(String topic, JSONObject m) {
        try {
            WebRtcNotification n = new WebRtcNotification();
            n.setNotify_type(NasClient.NOTIFY_TYPE_NAS);
            n.setSerialno(System.currentTimeMillis());
            n.setMsg(m.toString());
            // peer_uid is set to this user's own id in string form.
            n.setPeer_uid(String.valueOf(myUid()));
            UserInfo u = SdkInterfaceManager.getHostApplicationItf().get_me();
            if (u != null) n.setSenderUid(u.getId());
            SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(topic, n);
        } catch (Throwable t) {
            // only the signal type is logged; the payload may carry passwords
            Log.w(TAG, "send nas signal failed " + m.optString("t", ""), t);
        }
    }
}
