/*
 * Sends device list, rename and delete commands as JSON inside a type-1202 WebRtcNotification to a
 * peer topic. It completes the caller's callback later, when onDeviceSignal receives a reply whose
 * t matches the pending request. All state is static and shared: pendingAction gates the single
 * request, listCb or opCb holds its callback, and timeout holds the main-thread timer. Each public
 * request runs begin, stores its callback, then calls send and armTimeout. finishList and finishOp
 * clear that state and cancel the timer before invoking the callback.
 */
package com.jalnevo.plugin.wd;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qmzn.common.bean.UserInfo;
import com.qmzn.common.c2c.WebRtcNotification;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 无线设备信令客户端：经由 WebRTC C2C 信令（Notification type 1202）与设备端交互，
 * 查询/重命名/删除设备，结果由设备端异步回包。
 * 调用立刻返回，不阻塞；8 秒无回包按"设备未响应"失败收尾；
 * 同一时刻只允许一个进行中的请求（见 {@link #pendingAction}）。
 */
public final class WdClient {
    private static final String TAG = "YjhWd";

    /** WebRTC Notification.type */
    public static final int NOTIFY_TYPE_WD = 1202;

    /**
     * Devices come from the reply's devices array in reply order, with non-object entries skipped;
     * devices is null on every failure path.
     */
    public interface ListCallback {
        /** success=false 时 message 给用户看的中文原因 */
        void onList(boolean success, List<JSONObject> devices, String message);
    }

    /**
     * Shared by rename and delete; message is empty on success and a user-facing reason otherwise.
     */
    public interface OpCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Used by armTimeout; a reply arriving after this finds pendingAction cleared or changed and
     * is dropped.
     */
    private static final long TIMEOUT_MS = 8000L;

    private static Handler ui;

    /**
     * The handler is built lazily on the main looper, so timeout failures always reach callbacks
     * on the main thread, while reply results arrive on whatever thread calls onDeviceSignal.
     */
    private static Handler ui() {
        if (ui == null) ui = new Handler(Looper.getMainLooper());
        return ui;
    }

    /** 当前进行中的请求（"list"/"rename"/"delete"）与对应回调、超时任务。 */
    private static String pendingAction = "";
    private static ListCallback listCb;
    private static OpCallback opCb;
    private static Runnable timeout;

    private WdClient() {}

    /**
     * Returns the account's topic_tome from the host, or "" when the user is missing or the host
     * call throws; list rejects "", but rename and delete send it as is.
     */
    private static String myTopic() {
        try {
            UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            if (me != null && me.getTopic_tome() != null) return me.getTopic_tome();
        } catch (Throwable ignored) { }
        return "";
    }

    /**
     * Returns 0 when the user is unknown or the host call throws; the result goes into the uid
     * field and into peer_uid in send.
     */
    private static long myUid() {
        try {
            UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            if (me != null) return me.getId();
        } catch (Throwable ignored) { }
        return 0;
    }

    /** @param version 请求里的 type 字段；null 或空时不带 */
    public static void list(String peerTopic, String version, final ListCallback cb) {
        String myTopic = myTopic();
        if (peerTopic == null || peerTopic.length() == 0) {
            cb.onList(false, null, "只支持查看已绑定设备的无线设备");
            return;
        }
        if (myTopic.length() == 0) {
            cb.onList(false, null, "账号信息异常，请重新登录后再试");
            return;
        }
        if (!begin("list")) {
            cb.onList(false, null, "正在处理上一个请求，请稍候");
            return;
        }
        // The callback is stored before send so that a fast reply finds it.
        listCb = cb;
        JSONObject body = new JSONObject();
        try {
            body.put("t", "list");
            body.put("topic", myTopic);
            body.put("uid", myUid());
            if (version != null && version.length() > 0) body.put("type", version);
        } catch (Throwable ignored) { }
        // send only logs its failures, so a request that never left still ends through the
        // 8-second timeout.
        send(peerTopic, body);
        armTimeout();
        Log.i(TAG, "list sent topic=" + peerTopic);
    }

    /**
     * A null name counts as empty and the name is trimmed before checks, e.g. "  Hall  " is sent
     * as "Hall"; peerTopic is not validated here, unlike in list.
     */
    public static void rename(String peerTopic, String deviceId, String newName, final OpCallback cb) {
        String name = newName == null ? "" : newName.trim();
        if (deviceId == null || deviceId.length() == 0) {
            cb.onResult(false, "设备标识缺失");
            return;
        }
        if (name.length() == 0) {
            cb.onResult(false, "名字不能为空");
            return;
        }
        // String.length counts UTF-16 units, so a 21-character name fails and each character
        // outside the BMP counts as two.
        if (name.length() > 20) {
            cb.onResult(false, "名字最多 20 个字");
            return;
        }
        if (!begin("rename")) {
            cb.onResult(false, "正在处理上一个请求，请稍候");
            return;
        }
        opCb = cb;
        JSONObject body = new JSONObject();
        try {
            body.put("t", "rename");
            body.put("topic", myTopic());
            body.put("uid", myUid());
            body.put("id", deviceId);
            body.put("name", name);
        } catch (Throwable ignored) { }
        send(peerTopic, body);
        armTimeout();
        Log.i(TAG, "rename sent id=" + deviceId + " name=" + name);
    }

    /**
     * Only deviceId is validated; myTopic may go out empty.
     */
    public static void delete(String peerTopic, String deviceId, final OpCallback cb) {
        if (deviceId == null || deviceId.length() == 0) {
            cb.onResult(false, "设备标识缺失");
            return;
        }
        if (!begin("delete")) {
            cb.onResult(false, "正在处理上一个请求，请稍候");
            return;
        }
        opCb = cb;
        JSONObject body = new JSONObject();
        try {
            body.put("t", "delete");
            body.put("topic", myTopic());
            body.put("uid", myUid());
            body.put("id", deviceId);
        } catch (Throwable ignored) { }
        send(peerTopic, body);
        armTimeout();
        Log.i(TAG, "delete sent id=" + deviceId);
    }

    /**
     * 设备端回包入口：按回包里的 t 分发，只处理与当前进行中请求相同类型的回包。
     */
    public static void onDeviceSignal(String jsonMsg) {
        try {
            // Replies that fail to parse, carry an unknown t, or do not match pendingAction are
            // dropped; parse errors are only logged.
            JSONObject j = new JSONObject(jsonMsg);
            // 通知信封：回包真内容在 msg 字段里（json 字符串）
            if (j.optString("t", "").length() == 0 && j.optString("msg", "").startsWith("{")) {
                j = new JSONObject(j.optString("msg", "{}"));
            }
            String t = j.optString("t", "");
            Log.i(TAG, "device signal " + t);
            // code defaults to 0, so a reply without code counts as success.
            int code = j.optInt("code", 0);
            String msg = j.optString("msg", "");
            if ("list".equals(t)) {
                ListCallback cb = listCb;
                // Both checks are needed: a list reply arriving while a rename is pending, or
                // after a timeout cleared listCb, must not complete anything.
                if (cb == null || !"list".equals(pendingAction)) return;
                if (code != 0) {
                    finishList(cb, false, null,
                            (msg.length() == 0 ? "设备端返回失败(" + code + ")" : msg));
                    return;
                }
                List<JSONObject> out = new ArrayList<>();
                JSONArray devices = j.optJSONArray("devices");
                if (devices != null) {
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject d = devices.optJSONObject(i);
                        if (d != null) out.add(d);
                    }
                }
                finishList(cb, true, out, "");
            } else if ("delete".equals(t) || "rename".equals(t)) {
                OpCallback cb = opCb;
                if (cb == null || !t.equals(pendingAction)) return;
                if (code == 0) {
                    finishOp(cb, true, "");
                } else if (code == 1) {            // not_found
                    finishOp(cb, false, "设备不存在，可能已被删除");
                } else {
                    finishOp(cb, false, msg.length() == 0 ? "操作失败(" + code + ")" : msg);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "onDeviceSignal failed " + jsonMsg, e);
        }
    }

    // ---- 内部 ----

    private static boolean begin(String action) {
        // The check and set happen under the class lock, so a second request of any type is
        // refused while one is pending, e.g. list during a pending rename.
        synchronized (WdClient.class) {
            if (pendingAction.length() > 0) return false;
            pendingAction = action;
            return true;
        }
    }

    private static void armTimeout() {
        // The action is captured when the timer is armed, and run compares it with pendingAction,
        // so a timer left from an earlier request that has already finished does nothing.
        final String action = pendingAction;
        timeout = new Runnable() {
            @Override
            public void run() {
                synchronized (WdClient.class) {
                    if (!action.equals(pendingAction)) return;     // 已收到回包，忽略
                }
                if ("list".equals(action)) {
                    finishList(listCb, false, null, "设备端未响应，请确认设备在线且插件为最新版本");
                } else {
                    finishOp(opCb, false, "设备端未响应，请确认设备在线且插件为最新版本");
                }
            }
        };
        ui().postDelayed(timeout, TIMEOUT_MS);
    }

    /**
     * Only the most recently armed timer is removed.
     */
    private static void cancelTimeout() {
        if (timeout != null) {
            ui().removeCallbacks(timeout);
            timeout = null;
        }
    }

    private static void finishList(ListCallback cb, boolean success, List<JSONObject> devices, String message) {
        // State is cleared before the callback runs, so the callback may start a new request; a
        // reply and the timer racing for one request finish it once (the later finds cb gone).
        synchronized (WdClient.class) {
            if (listCb != cb) return;
            listCb = null;
            pendingAction = "";
        }
        cancelTimeout();
        if (cb != null) cb.onList(success, devices, message);
    }

    private static void finishOp(OpCallback cb, boolean success, String message) {
        synchronized (WdClient.class) {
            if (opCb != cb) return;
            opCb = null;
            pendingAction = "";
        }
        cancelTimeout();
        if (cb != null) cb.onResult(success, message);
    }

    /** 经 WebRTC 信令把指令发到设备 topic */
    private static void send(String peerTopic, JSONObject body) {
        try {
            WebRtcNotification n = new WebRtcNotification();
            n.setNotify_type(NOTIFY_TYPE_WD);
            n.setSerialno(System.currentTimeMillis());
            n.setMsg(body.toString());
            n.setPeer_uid(String.valueOf(myUid()));
            UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            if (me != null) n.setSenderUid(me.getId());
            SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(peerTopic, n);
        } catch (Throwable e) {
            Log.w(TAG, "send wd signal failed " + body, e);
        }
    }
}
