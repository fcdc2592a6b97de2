/*
 * Keeps one plugin core per process that starts the SDK, installs host interfaces, and registers
 * notification processors for calls, friends, device signals, upush wake-ups and kickoffs; events
 * from these reach the bound WebView through emit. ensureInit must run first. It stores the
 * Application, tracks started activities, sets server addresses and registers listeners, then
 * starts upush, vendor push, a 3-second MQTT polling loop and a network callback. MQTT liveness
 * comes from packet ticks, polling and foreground resumes, and feeds noteMqttPacket and
 * ensureMqtt, which emit net.mqtt state changes. Kickoff and logout stop upush and MQTT; most
 * callbacks post their work to the main Handler.
 */
package com.jalnevo.plugin;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.qmzn.common.Notification;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.common.plugincommon.HostApplicationItf;
import com.qmzn.common.plugincommon.HostNetItf;
import com.qmzn.common.plugincommon.ResultCallback;
import com.qmzn.plugincommon.CommonDefine;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.qmzn.plugincommon.NotificationProcessItf;
import com.qmzn.util.PreferenceUtil;
import com.jalnevo.plugin.cast.CastSignalClient;
import com.jalnevo.plugin.install.ApkPushRtcClient;
import com.jalnevo.plugin.nas.NasClient;
import com.jalnevo.plugin.push.VendorPush;
import com.jalnevo.plugin.wd.WdClient;
import com.jalnevo.qmsdk.QMCoreApi;
import com.jalnevo.qmsdk.apprtc.CallUtils;
import com.jalnevo.qmsdk.apprtc.RTCConnection;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.handler.ResultHandler;
import com.jalnevo.qmsdk.mqtt.Connection;
import com.jalnevo.qmsdk.mqtt.MqttUtil;
import com.jalnevo.qmsdk.net.Utilities;
import com.jalnevo.qmsdk.notification.NotificationService;
import com.jalnevo.qmsdk.notification.impl.StuckHeartBeat;
import com.jalnevo.qmsdk.plugin.HostApplicationImp;
import com.jalnevo.qmsdk.plugin.HostNetImp;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;

import org.json.JSONObject;
import org.webrtc.Logging;

/**
 * uni-app 原生插件内核 (进程级单例).
 *
 * <p>负责初始化 qmsdk, 注册通话 / 好友 / C2C 等回调, 维护 mqtt 与 upush 通道,
 * 并通过 {@link #emit} 把事件转发给 WebView 中的 window.__yjhEvent.</p>
 */
public class YjhCore {

    /**
     * Length of the window in which isRecoveringForeground reports true after a forced rebuild:
     * 10,000 ms from the moment recorded in fgRebuildAt.
     */
    private static final long   FG_REBUILD_VISIBLE_MS = 10 * 1000L;

    /**
     * Volatile is required for the double-checked locking in get(); without it another thread
     * could see a reference to an instance that is not fully constructed.
     */
    private static volatile YjhCore sInst;

    /**
     * Assigned only by ensureInit, so it stays null until then; startNetCallback returns early
     * while it is null, and startUpush and adoptWebSession pass it on as it is.
     */
    private Application app;
    /**
     * Set true only near the end of ensureInit, after listeners are registered and before upush
     * and the network watchers start; login, autoLogin and reinit refuse to work while it is
     * false.
     */
    private volatile boolean inited;
    /**
     * Written by the lifecycle callbacks: true on any activity start, and false only when the last
     * started activity stops.
     */
    private volatile boolean foreground;
    // 本进程内仍 started 的 Activity 哈希
    private final Set<Integer> startedActivities = new HashSet<>();
    /**
     * Captured when the singleton is first created; isMqttConnected measures its 20-second startup
     * grace period from this value.
     */
    private final long bootElapsed = SystemClock.elapsedRealtime();
    // 后台时长阈值, 超过则重建 mqtt 通道
    private static final long FOREGROUND_REBUILD_AFTER_MS = 60 * 1000L;
    // 上次强制重建 mqtt 的时刻
    private volatile long fgRebuildAt = 0L;
    // 最近一次回前台的时刻 (诊断用)
    private volatile long lastFgAt = 0L;
    // 网络回调句柄, 网络恢复时立即重连 mqtt
    private ConnectivityManager.NetworkCallback netCb;
    // 上次看到的 mqtt packet 时间戳
    private long lastRevTick;
    /**
     * Replaced or cleared only inside the synchronized startUpush and stopUpush; isUpushRunning
     * reads it without the lock.
     */
    private UpushClient upushClient;
    // upush 唤醒去重状态的锁
    private final Object upushLock = new Object();
    // 上次收到的 topic
    private String lastUpushTopic = "";
    // 上次收到 topic 的时刻 (currentTimeMillis)
    private long lastUpushAt = 0L;
    // 去重窗口毫秒
    private static final long UPUSH_DEDUP_MS = 2500L;

    /**
     * Makes friend processor registration run once across ensureInit and reinit; it is set only
     * after all three registrations succeed, so a failure lets a later call try again.
     */
    private volatile boolean friendNotifyRegistered;

    // qmsdk 约定的数据文件夹名
    private String parentFile = "qingmang";
    // 主云 master 节点 hostname (不含端口, 不含协议)
    private String serverHost = "";

    /**
     * Held weakly so the plugin does not keep the WebView alive; once it is collected or was never
     * bound, emit still logs the event but delivers nothing.
     */
    private WeakReference<WebView> webRef;

    // 主线程 Handler, 支持普通 / 延时投递
    private final Handler main = new Handler(Looper.getMainLooper());

    // 通话已接应用层通知
    public static final String EV_CALL_ACCEPTED = "call.accepted";

    /**
     * Private so that instances come only from get().
     */
    private YjhCore() {}

    /**
     * Prefers the SDK's registered RTC interface when there is one; otherwise it installs the
     * RTCConnection singleton into App as the peer connection client. ensureInit and reinit call
     * it right after initSDKCore, and any failure is only logged.
     */
    public void bindPeerClient() {
        try {
            if (SdkInterfaceManager.getQMRtcItf() != null) {
                SdkInterfaceManager.getQMRtcItf().initPeerConnection();
                Log.i(TAG, "peerConnectionClient early-bound via QMRtcItf");
                return;
            }
            App.getInst().setPeerConnectionClient(
                    RTCConnection.getInstance());
            Log.i(TAG, "peerConnectionClient early-bound via RTCConnection");
        } catch (Throwable t) {
            Log.w(TAG, "bindPeerClient failed", t);
        }
    }

    /**
     * Adopts a session from a web cookie header string, for example "a=1; JSESSIONID=abc123;
     * Path=/". It stores sid "abc123" in App, optionally writes key and iv, mirrors the cookie
     * into the host global map, marks the user logged in, restores the user, then starts upush and
     * an MQTT reconnect. It returns false when there is no usable sid or when any step throws;
     * steps that already ran are not rolled back.
     */
    public boolean adoptWebSession(String cookie, String keyHex, String ivHex) {
        if (cookie == null || !cookie.contains("JSESSIONID=")) {
            Log.w(TAG, "adoptWebSession: no JSESSIONID cookie");
            return false;
        }
        // 11 is the length of "JSESSIONID=", so v starts at the value; only the first occurrence
        // in the header is used.
        String v = cookie.substring(cookie.indexOf("JSESSIONID=") + 11);
        int semi = v.indexOf(';');
        String sid = (semi >= 0 ? v.substring(0, semi) : v).trim();
        // A header such as "JSESSIONID=; Path=/" trims to an empty sid and is rejected before App
        // is touched.
        if (sid.length() == 0) {
            Log.w(TAG, "adoptWebSession: empty sid");
            return false;
        }
        try {
            App qm = App.getInst();
            qm.setSessionid(sid);
            // A null or empty key or iv leaves the current field value in place; a missing field
            // throws, which lands in the catch below after the session id has already been set.
            if (keyHex != null && keyHex.length() > 0) setPrivateField(qm, "key", keyHex);
            if (ivHex != null && ivHex.length() > 0) setPrivateField(qm, "iv", ivHex);
            // 同步 sessionid 到 PREF_COOKIES
            List<Cookie> cks = new ArrayList<>();
            // The cookie domain falls back to a fixed host while serverHost is still empty, for
            // example before ensureInit; path "/" makes it match every request path.
            cks.add(new Cookie.Builder()
                    .name("JSESSIONID").value(sid)
                    .domain(serverHost == null || serverHost.length() == 0 ? "server.example" : serverHost)
                    .path("/").build());
            HostApplicationItf ha = SdkInterfaceManager.getHostApplicationItf();
            // Without a host application interface or global map the cookie is not stored, but the
            // rest of the flow still runs.
            if (ha != null && ha.getGlobalMap() != null) {
                ha.getGlobalMap().put("PREF_COOKIES", cks);
            }
            // The login flag is set before restoreMeFromPrefs and startUpush; startUpush reads the
            // saved user from preferences and skips if there is none.
            SdkPreferenceUtil.getInstance().setIsLogin(true);
            restoreMeFromPrefs();
            startUpush();
            // 与登录后相同: 没有 mqtt 客户端 (新装或退出登录后) 时新建并连接
            MqttUtil.getInstance(app);
            MqttUtil.startReconnect(true);
            Log.i(TAG, "adoptWebSession: mqtt reconnect started");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "adoptWebSession failed", t);
            return false;
        }
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, and
     * NoSuchFieldException or IllegalAccessException goes to the caller.
     */
    private void setPrivateField(Object o, String name, String v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * Uses the saved user only when its topic_tome is non-empty. Otherwise, or if reading throws,
     * it falls back to ensureMePlaceholder, which leaves any user already in memory untouched. It
     * does nothing when no host interface is installed.
     */
    public void restoreMeFromPrefs() {
        HostApplicationItf ha = SdkInterfaceManager.getHostApplicationItf();
        if (ha == null) return;
        try {
            UserInfo u = SdkPreferenceUtil.getInstance().getUserMe();
            if (u != null && u.getTopic_tome() != null && u.getTopic_tome().length() > 0) {
                ha.set_me(u);
                Log.i(TAG, "me restored from prefs: id=" + u.getId() + " topic=" + u.getTopic_tome());
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "restoreMeFromPrefs failed", t);
        }
        ensureMePlaceholder();
    }

    // 待处理的来电信息
    private static volatile JSONObject pendingIncoming;

    /**
     * Keeps one pending incoming call; a later call replaces an earlier one without any check.
     */
    public void setPendingIncoming(JSONObject j) {
        pendingIncoming = j;
    }

    /**
     * Hands the stored call out once; a second call returns null until setPendingIncoming stores
     * another.
     */
    public JSONObject consumePendingIncoming() {
        JSONObject j = pendingIncoming;
        pendingIncoming = null;
        return j;
    }

    /**
     * Same read as consumePendingIncoming, but the entry stays in place.
     */
    public JSONObject peekPendingIncoming() {
        return pendingIncoming;
    }

    /**
     * Clears only when callId matches: with callId "c1" stored, "c1" clears it and "c2" keeps it.
     * A null or empty nonce does nothing, and a stored object without callId gives "" from
     * optString, so it never matches.
     */
    public void clearPendingIncoming(String ifNonce) {
        JSONObject j = pendingIncoming;
        if (j == null || ifNonce == null || ifNonce.length() == 0) return;
        if (ifNonce.equals(j.optString("callId"))) pendingIncoming = null;
    }

    /**
     * Double-checked lock: the common path reads the volatile field without locking, and only the
     * first callers synchronize to create the instance.
     */
    public static YjhCore get() {
        if (sInst == null) {
            synchronized (YjhCore.class) {
                if (sInst == null) sInst = new YjhCore();
            }
        }
        return sInst;
    }

    /** 确保 HostApplicationItf._me 存在, 为空时放入占位. */
    public void ensureMePlaceholder() {
        // Installs an empty UserInfo with an empty ICE server list only when _me is null, so a
        // restored real user is never overwritten here.
        HostApplicationItf ha = SdkInterfaceManager.getHostApplicationItf();
        if (ha == null) return;
        try {
            if (ha.get_me() == null) {
                UserInfo ui = new UserInfo();
                ui.setIceServers(new LinkedList<>());
                ha.set_me(ui);
                Log.i(TAG, "me placeholder restored");
            }
        } catch (Throwable t) {
            Log.e(TAG, "ensureMePlaceholder failed", t);
        }
    }

    /** 重新初始化 qmsdk 核心并重新注册各监听. 未初始化时不做任何事. */
    public synchronized void reinit() {
        // Does nothing before ensureInit. The RTC interface and login flag are cleared before
        // initSDKCore, so bindPeerClient uses an RTC interface only if the new core installs one.
        // Fresh listener objects are registered each time. registerCallHooks has no guard and adds
        // its processors again, while friend processors are skipped by their flag. Any throw stops
        // the remaining steps and is only logged.
        if (!inited) return;
        try {
            SdkInterfaceManager.setQMRtcItf(null);
            SdkPreferenceUtil.getInstance().setIsLogin(false);
            QMCoreApi.initSDKCore(app, parentFile);
            try { CallUtils.getInst().setHungup(false); } catch (Throwable ignored) {}
            QMCoreApi.registMessageListener(new MsgListenerImpl());
            QMCoreApi.registVideoListener(new VideoListenerImpl());
            registerCallHooks();
            registerFriendNotify();
            bindPeerClient();
            ensureMePlaceholder();
            // 补登 upush
            startUpush();
            Log.i(TAG, "sdk reinit done");
        } catch (Throwable t) {
            Log.e(TAG, "sdk reinit failed", t);
        }
    }

    /** 注册好友通知处理器 4 (req) / 5 (confirm) / 7 (delete). 幂等. */
    private void registerFriendNotify() {
        // Once the flag is set, reinit and repeated ensureInit paths skip re-adding types 4, 5 and
        // 7.
        if (friendNotifyRegistered) return;
        try {
            NotificationService ns = NotificationService.instance();
            ns.addNotificationProcessor(4, new NotificationProcessItf() {
                @Override public void process(String json) { emitFriendNotify("req", json); }
            });
            ns.addNotificationProcessor(5, new NotificationProcessItf() {
                @Override public void process(String json) { emitFriendNotify("confirm", json); }
            });
            ns.addNotificationProcessor(7, new NotificationProcessItf() {
                @Override public void process(String json) { emitFriendNotify("delete", json); }
            });
            // Reached only if all three addNotificationProcessor calls returned normally.
            friendNotifyRegistered = true;
            Log.i(TAG, "friend notify processors registered");
        } catch (Throwable t) {
            Log.e(TAG, "register friend notify failed", t);
        }
    }

    /**
     * Shows a system notification for "req" and "confirm" only; "delete" produces just the WebView
     * event. A null raw is sent as "", so the payload always has both keys.
     */
    private void emitFriendNotify(String type, String raw) {
        Log.i(TAG, "friend notify type=" + type);
        // req / confirm 弹框通知, confirm 是对方通过了申请
        if ("req".equals(type)) {
            FriendNotifyNotifier.show(app, "新的好友申请", "有设备请求与你共享，点击查看");
        } else if ("confirm".equals(type)) {
            FriendNotifyNotifier.show(app, "好友申请已通过", "对方已通过你的好友申请，点击查看");
        }
        try {
            // Builds {"type": ..., "raw": ...}; a JSON failure here silently drops only the
            // WebView event, while the system notification above was already shown.
            JSONObject p = payload("type", type);
            p.put("raw", raw == null ? "" : raw);
            emit(EV_FRIEND_NOTIFY, p);
        } catch (Throwable ignored) {}
    }

    /** 注册代理呼叫 / 紧急呼叫 / II_CALL / 呼叫超时 / C2C 等回调. */
    private void registerCallHooks() {
        // 代理呼叫监听
        QMCoreApi.addAgencyCallListener(new CallUtils.AgencyCallListener() {
            @Override
            public void perCall(String intent) {
                Log.i(TAG, "agency perCall " + intent);
            }
            // Both agency and emergent listeners log perCall and return false from perBye.
            @Override
            public boolean perBye(String intent) { return false; }
        });
        // 紧急呼叫监听
        QMCoreApi.addeEmergentCallListener(new CallUtils.EmergentCallListener() {
            @Override
            public void perCall(String intent) {
                Log.i(TAG, "emergent perCall " + intent);
            }
            @Override
            public boolean perBye(String intent) { return false; }
        });

        // II_CALL(2001) 入站信令处理器
        try {
            // Each registration has its own try, so a failure for 2001 does not prevent 1015, the
            // timeout listener or the later C2C types.
            NotificationService.instance().addNotificationProcessor(2001, new CallSignalProcessor());
            Log.i(TAG, "II_CALL(2001) processor registered");
        } catch (Throwable t) {
            Log.e(TAG, "register II_CALL processor failed", t);
        }

        // 设备卡死心跳处理器 STUCK_HEARTBEAT(1015)
        try {
            // StuckHeartBeat comes from the SDK and handles type 1015 on its own; nothing from it
            // is forwarded to the WebView.
            NotificationService.instance().addNotificationProcessor(1015, new StuckHeartBeat());
            Log.i(TAG, "STUCK_HEARTBEAT(1015) processor registered");
        } catch (Throwable t) {
            Log.e(TAG, "register STUCK_HEARTBEAT processor failed", t);
        }

        // 呼叫超时, 转发 call.timeout
        try {
            // A null uid becomes "" so the call.timeout payload always carries a string.
            QMCoreApi.addCallConnectListener(new CallUtils.CallTimeOutListener() {
                @Override
                public void getCallTimeOut(String uid) {
                    Log.i(TAG, "call time out uid=" + uid);
                    emit(EV_CALL_TIMEOUT, payload("uid", uid == null ? "" : uid));
                }
            });
            Log.i(TAG, "call timeout listener registered");
        } catch (Throwable t) {
            Log.e(TAG, "register call timeout listener failed", t);
        }

        // 注册 C2C 推送处理器
        registerC2C(1020, EV_REMOTE_RSP);
        // Each registerC2C call maps one notify type to one event whose payload is {"raw": json},
        // and catches its own failures, so one bad registration does not block the next.
        registerC2C(1022, EV_REMOTE_OK);
        registerC2C(1023, EV_REMOTE_ERR);
        registerC2C(1009, EV_BIND_OK);
        registerC2C(1010, EV_BIND_ERR);
        // 设备功能回包交给各自客户端: 1040 APK 推送 / 1041 投屏 / 1042 NAS / 1202 无线子设备
        try {
            // All four device processors share one try, so a throw while adding one leaves the
            // ones after it unregistered; each forwards the raw JSON to its client's static
            // onDeviceSignal.
            NotificationService ns = NotificationService.instance();
            ns.addNotificationProcessor(ApkPushRtcClient.NOTIFY_TYPE_APK_PUSH, new NotificationProcessItf() {
                @Override public void process(String json) { ApkPushRtcClient.onDeviceSignal(json); }
            });
            ns.addNotificationProcessor(CastSignalClient.NOTIFY_TYPE_CAST, new NotificationProcessItf() {
                @Override public void process(String json) { CastSignalClient.onDeviceSignal(json); }
            });
            ns.addNotificationProcessor(NasClient.NOTIFY_TYPE_NAS, new NotificationProcessItf() {
                @Override public void process(String json) { NasClient.onDeviceSignal(json); }
            });
            ns.addNotificationProcessor(WdClient.NOTIFY_TYPE_WD, new NotificationProcessItf() {
                @Override public void process(String json) { WdClient.onDeviceSignal(json); }
            });
            Log.i(TAG, "device signal processors registered");
        } catch (Throwable t) {
            Log.e(TAG, "register device signal processors failed", t);
        }
        // 监听 C2C 任意包以追踪 mqtt 通道
        registerPeerPacketListener();
        // 注册 upush 通知订阅
        registerUpushNotify();
        // 被踢下线
        registerKickoffNotify();
        // Logged even if some registrations above failed, since each failure is caught and only
        // logged.
        Log.i(TAG, "call hooks registered");
    }

    /**
     * Register UPUSH_NOTIFY (11): the topic in sMsg is handed to
     * handleUpushTopic on the main Handler.
     */
    private void registerUpushNotify() {
        // Parses the sMsg field as the topic: null JSON becomes "{}", which gives an empty topic
        // and is dropped, and unparsable JSON is dropped with a warning. Valid topics are posted,
        // so this path always calls handleUpushTopic on the main thread.
        try {
            NotificationService.instance().addNotificationProcessor(11, new NotificationProcessItf() {
                @Override public void process(final String json) {
                    Log.i(TAG, "upush notify type=11 raw=" + json);
                    // Final copies are needed because the value is used inside the posted
                    // Runnable.
                    final String raw = json == null ? "{}" : json;
                    final String topic;
                    try {
                        JSONObject o = new JSONObject(raw);
                        topic = o.optString("sMsg");
                    } catch (Throwable t) {
                        Log.w(TAG, "parse upush notify failed", t);
                        return;
                    }
                    // optString returns "" for a missing sMsg, so notifications without a topic
                    // end here.
                    if (topic.length() == 0) return;
                    main.post(new Runnable() {
                        @Override public void run() { handleUpushTopic(topic); }
                    });
                }
            });
            Log.i(TAG, "UPUSH_NOTIFY(11) processor registered");
        } catch (Throwable t) {
            Log.e(TAG, "register UPUSH_NOTIFY processor failed", t);
        }
    }

    /**
     * S2C_KICKOFF(2). Parses kicked_uid and hands it to onKicked on the main Handler.
     */
    private void registerKickoffNotify() {
        // A parse failure or missing kicked_uid leaves -1, and onKicked still runs; it treats any
        // non-positive uid as a kick of the current user.
        try {
            NotificationService.instance().addNotificationProcessor(2, new NotificationProcessItf() {
                @Override public void process(final String json) {
                    Log.i(TAG, "s2c kickoff raw=" + json);
                    // Track the kicked uid so others-device kicks are not treated as our exit.
                    long kuid = -1;
                    try {
                        JSONObject o = new JSONObject(json == null ? "{}" : json);
                        // optLong with default -1 also covers a kicked_uid that is not numeric.
                        kuid = o.optLong("kicked_uid", -1);
                    } catch (Throwable t) {
                        Log.w(TAG, "parse kickoff failed", t);
                    }
                    final long target = kuid;
                    main.post(new Runnable() { @Override public void run() { onKicked(target); } });
                }
            });
            Log.i(TAG, "S2C_KICKOFF(2) processor registered");
        } catch (Throwable t) {
            Log.e(TAG, "register S2C kickoff processor failed", t);
        }
    }

    // Set once a kickoff has been handled, so duplicate kickoff pushes are skipped.
    private volatile boolean kickedNotified = false;

    /**
     * Handle a kickoff: hang up all calls, stop upush and MQTT, drop the current
     * user and emit account.kicked. Kicks for another uid and duplicates are ignored.
     */
    public void onKicked(long kickedUid) {
        // Ignores a kick only when both uids are known and positive and differ: kicked 42 with me
        // 42 is handled, kicked 42 with me 7 is ignored, and kicked 0 (sent by the login code-9
        // paths) or -1 is handled. After that the kickedNotified flag drops repeats until a
        // successful login or autologin clears it.
        long me = -1;
        try {
            UserInfo u = SdkInterfaceManager.getHostApplicationItf() == null
                    ? null : SdkInterfaceManager.getHostApplicationItf().get_me();
            if (u != null) me = u.getId();
        } catch (Throwable ignored) {}
        if (kickedUid > 0 && me > 0 && kickedUid != me) {
            Log.i(TAG, "kickoff ignored: kicked=" + kickedUid + " me=" + me);
            return;
        }
        if (kickedNotified) {
            Log.i(TAG, "kickoff already notified, skip duplicate: kicked=" + kickedUid);
            return;
        }
        // Set before teardown, so a second kickoff posted while this one runs is skipped.
        kickedNotified = true;
        Log.i(TAG, "kickoff accepted: kicked=" + kickedUid + " me=" + me);
        // 挂断所有通话
        try {
            // Hang-up comes first so calls end before the user and MQTT connection are removed.
            QMCoreApi.byeAll();
        } catch (Throwable t) {
            Log.w(TAG, "byeAll on kickoff failed", t);
        }
        // upush 立即停掉, 避免再接收到唤醒
        stopUpush();
        // 登录态立即清理
        try { SdkPreferenceUtil.getInstance().setIsLogin(false); } catch (Throwable t) { Log.w(TAG, "clear isLogin failed", t); }
        // 清理内存中的 me
        try {
            HostApplicationItf ha = SdkInterfaceManager.getHostApplicationItf();
            if (ha != null) ha.set_me(null);
        } catch (Throwable t) { Log.w(TAG, "clear me failed", t); }
        // 断开 mqtt
        try {
            MqttUtil m = MqttUtil.getInst();
            // finish is called only on a connected client; logout, by contrast, calls finish
            // whether or not it is connected.
            if (m != null && m.isConnected()) m.finish();
        } catch (Throwable t) { Log.w(TAG, "mqtt finish failed", t); }
        // Payload is {"kickedUid": n}, where n may be 0 or -1 for kicks without a known uid.
        emit(EV_ACCOUNT_KICKED, payload("kickedUid", kickedUid));
    }

    /**
     * Synchronized with startUpush so a stop cannot interleave with a client being replaced.
     */
    public synchronized void stopUpush() {
        if (upushClient != null) {
            upushClient.stop();
            upushClient = null;
            Log.i(TAG, "upush stopped");
        }
    }

    /** 为指定 C2C 类型 type 注册 NotificationProcessItf, 收到后派发 event. */
    private void registerC2C(final int type, final String event) {
        // Captured type and event are final so the anonymous processor can use them; the raw JSON
        // is forwarded as is, with null replaced by "".
        try {
            NotificationService.instance().addNotificationProcessor(type, new NotificationProcessItf() {
                @Override public void process(String json) {
                    // Logs only the payload length, not its content.
                    Log.i(TAG, "c2c type=" + type + " len=" + (json == null ? 0 : json.length()));
                    emit(event, payload("raw", json == null ? "" : json));
                }
            });
            Log.i(TAG, "C2C processor registered: " + type + " -> " + event);
        } catch (Throwable t) {
            Log.e(TAG, "register C2C " + type + " failed", t);
        }
    }

    /**
     * 注册 C2C 任意包监听: 收到包时调 noteMqttPacket,
     * 来自他人的包再派发 EV_C2C_ANY.
     */
    private void registerPeerPacketListener() {
        // Drops sender uids of zero or below before posting. On the main thread every remaining
        // packet counts as MQTT liveness through noteMqttPacket, including packets from this user;
        // only the c2c.any event skips them.
        try {
            MqttUtil.setPeerPacketListener(
                    new MqttUtil.PeerPacketListener() {
                @Override
                public void onPeerPacket(final long senderUid, final int type) {
                    if (senderUid <= 0) return;
                    final String uidStr = String.valueOf(senderUid);
                    main.post(new Runnable() { @Override public void run() {
                        YjhCore c = YjhCore.get();
                        if (c == null) return;
                        c.noteMqttPacket();
                        // 跳过自己发出的包
                        try {
                            App qm = App.getInst();
                            UserInfo me = qm.getUserMe();
                            // If reading the current user throws, the packet is treated as from a
                            // peer and still emitted.
                            if (me != null && me.getId() == senderUid) return;
                        } catch (Throwable ignored) {}
                        Log.i(TAG, "peer packet from " + uidStr);
                        c.emit(EV_C2C_ANY, payload("senderUid", uidStr));
                    }});
                }
            });
            Log.i(TAG, "peer packet listener registered");
        } catch (Throwable t) {
            Log.e(TAG, "register peer packet listener failed", t);
        }
    }

    /**
     * 进程内幂等初始化: 装配宿主接口, 初始化 qmsdk 并注册各监听,
     * 最后启动 upush 与网络监控.
     */
    public synchronized void ensureInit(Application application, String dataFolderParentName) {
        // Synchronized, and returns at once after success, even when called with different
        // arguments. inited is set only near the end, so an exception before that leaves it false
        // and a later call repeats the whole sequence, including adding lifecycle callbacks again.
        if (inited) return;
        if (application == null) {
            // Thrown rather than logged, so the caller learns immediately that no initialization
            // happened.
            throw new IllegalStateException("Yjh: Application is null, plugin must run inside app-plus");
        }
        // The argument wins; a null or empty argument falls back to the brand configuration
        // folder.
        if (dataFolderParentName != null && dataFolderParentName.length() > 0) {
            this.parentFile = dataFolderParentName;
        } else {
            this.parentFile = BrandConfig.folder();
        }
        this.app = application;

        // 追踪 foreground: 记录 startedActivities
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Keyed by identity hash, so each activity instance is counted once however its equals
            // is defined.
            @Override public void onActivityStarted(Activity a) {
                if (a != null) startedActivities.add(System.identityHashCode(a));
                foreground = true;
            }
            @Override public void onActivityStopped(Activity a) {
                // Example: A starts, B starts, A stops; the set still holds B, so foreground stays
                // true until B also stops.
                if (a != null) startedActivities.remove(System.identityHashCode(a));
                if (startedActivities.isEmpty()) {
                    foreground = false;
                }
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });

        // Priority: a value from setServerHost before this call, then the brand master host, then
        // a fixed default.
        if (serverHost == null || serverHost.length() == 0) {
            serverHost = BrandConfig.masterHost();
        }
        if (serverHost == null || serverHost.length() == 0) {
            // 使用硬性默认值
            serverHost = "server.example";
        }
        CommonDefine.MASTERSERVER_IP = serverHost;

        // 1) qmsdk 依赖的 SharedPreferences
        PreferenceUtil.initPreference(application, parentFile);

        // 2) 装配宿主 Application 接口
        if (HostInterfaceManager.getHostApplicationItf() == null) {
            // HostInterfaceManager and SdkInterfaceManager are separate registries; each default
            // is installed only when its slot is empty, so implementations set earlier are kept.
            HostInterfaceManager.setHostApplicationItf(new HostAppImp(application));
            Log.i(TAG, "HostAppImp installed");
        }
        HostApplicationItf hai = SdkInterfaceManager.getHostApplicationItf();
        if (hai == null) {
            SdkInterfaceManager.setHostApplicationItf(new HostApplicationImp());
            hai = SdkInterfaceManager.getHostApplicationItf();
            Log.i(TAG, "HostApplicationImp installed");
        }

        // 存入 OEMInfo
        if (hai != null && hai.getGlobalMap() != null) {
            // Written only when the host interface exposes a global map.
            hai.getGlobalMap().put("OEMInfo", BrandConfig.get("OEMInfo"));
            Log.i(TAG, "OEMInfo -> " + BrandConfig.get("OEMInfo"));
        }
        // 放入 _me: 有保存的登录用户就用它, 否则占位 (set_me 会落盘, 占位不能盖掉保存的用户)
        restoreMeFromPrefs();

        // 3) 注册 SDK 上下文
        QMCoreApi.initActivityContext(application);

        // 4) 主云地址: config 为空时回落到 http://serverHost, 配置的 https 照用
        String mainserver = BrandConfig.mainServer();
        if (mainserver.length() == 0) {
            mainserver = "http://" + serverHost;
        }
        // The same base URL goes to both QMCoreApi and Utilities, and the master IP is assigned
        // again afterwards to match serverHost.
        QMCoreApi.initIPAddress(mainserver, serverHost);
        Utilities.setIPAddress(mainserver);
        CommonDefine.MASTERSERVER_IP = serverHost;

        // 5) 初始化 qmsdk 全局状态
        QMCoreApi.initSDKCore(this.app, parentFile);
        // Runs after the preferences, host interfaces and addresses above are set up.
        Log.i(TAG, "initSDKCore done, parentFile=" + parentFile);
        // initSDKCore 后清除挂断标志
        try {
            // Done right after initSDKCore, as reinit also does, so a new core starts with the
            // flag false.
            CallUtils.getInst().setHungup(false);
            Log.i(TAG, "idle hungup flag cleared after initSDKCore");
        } catch (Throwable t) {
            Log.w(TAG, "clear hungup after initSDKCore failed", t);
        }
        // 提前绑定 peerConnectionClient
        bindPeerClient();
        // 6) qmsdk 事件监听 (message + video)
        QMCoreApi.registMessageListener(new MsgListenerImpl());
        // New listener instances are registered here; reinit registers another pair of its own.
        QMCoreApi.registVideoListener(new VideoListenerImpl());
        // 代理呼叫 / 紧急呼叫 / II_CALL 呼叫生命周期
        registerCallHooks();

        // 好友系统通知
        registerFriendNotify();

        // 7) 网络能力
        if (SdkInterfaceManager.getHostNetItf() == null) {
            // An existing HostNetItf is kept, and the main-thread processor below is set in either
            // case.
            SdkInterfaceManager.setHostNetItf(new HostNetImp());
            Log.i(TAG, "HostNetImp installed");
        } else {
            Log.i(TAG, "HostNetItf already present");
        }
        // 装配主线程 Handler 作为回调处理器
        try {
            // Uses a separate main-looper Handler rather than the field main; a throw is logged
            // and initialization continues.
            HostNetItf net = SdkInterfaceManager.getHostNetItf();
            net.setProcessor(new Handler(Looper.getMainLooper()));
            Log.i(TAG, "HostNetItf processor installed");
        } catch (Throwable t) { Log.e(TAG, "setProcessor failed", t); }

        Log.i(TAG, "listeners registered");

        // 8) qzzf 未设置时默认 1 (relay); isASAutoAnswer 未设置时默认 1
        try {
            // Each default is written only when the stored string is empty, so values already
            // saved are never replaced.
            SdkPreferenceUtil sdkp = SdkPreferenceUtil.getInstance();
            if (sdkp.getString("qzzf", "").length() == 0) {
                sdkp.setString("qzzf", "1");
                Log.i(TAG, "qzzf default -> 1 (relay)");
            } else {
                Log.i(TAG, "qzzf = " + sdkp.getString("qzzf", "0"));
            }
            // 管理员的监控呼叫自动接听 (MonitoringCall 读 isASAutoAnswer), 未设置时默认开
            if (sdkp.getString("isASAutoAnswer", "").length() == 0) sdkp.setString("isASAutoAnswer", "1");
        } catch (Throwable t) { Log.i(TAG, "qzzf init failed: " + t); }

        // 9) webrtc native 日志通道
        try { Logging.enableLogToDebugOutput(Logging.Severity.LS_WARNING); }
        catch (Throwable t) { Log.i(TAG, "webrtc logging unavailable: " + t); }

        // Set before upush and the watchers start, so anything they trigger that checks isInited
        // sees true.
        inited = true;
        // 启动 upush 通道
        startUpush();
        // Initialized after startUpush, which already calls VendorPush.register when a saved user
        // exists.
        VendorPush.init(this.app);
        // 网络监控
        startNetWatch();
        // Each watcher guards against starting twice, so these calls are harmless if repeated.
        startNetCallback();
    }

    /**
     * 启动 upush 长连接, 收到 topic 后转发 mqtt 唤醒 c2c.
     * uid 取本地保存的登录用户, 没有时跳过, 等登录回调再启.
     */
    public synchronized void startUpush() {
        // Needs a saved user with a positive id; without one it returns and waits for a login path
        // or adoptWebSession to call it again. Vendor push registration runs on every call that
        // gets past that check, even when the running client is reused.
        try {
            SdkPreferenceUtil p = SdkPreferenceUtil.getInstance();
            UserInfo me = p.getUserMe();
            if (me == null || me.getId() <= 0) {
                Log.i(TAG, "startUpush skipped: no logged-in user");
                return;
            }
            String host = BrandConfig.get("upush_server");
            // Falls back to a fixed host:port when the brand configuration has no upush_server.
            if (host == null || host.length() == 0) host = "push.example:8189";
            int uid = (int) me.getId();
            // 注册厂商推送
            VendorPush.register(app);
            // Reuses the client when host and uid match; otherwise the old client is stopped
            // before the new one is created, so only one runs at a time.
            if (upushClient != null && upushClient.matches(host, uid)) {
                Log.i(TAG, "upush already running for " + uid);
                return;
            }
            if (upushClient != null) { upushClient.stop(); upushClient = null; }
            // Topics from the TCP client are posted to the main thread, like the type-11 processor
            // path.
            upushClient = new UpushClient(this.app, host, uid, new UpushClient.Listener() {
                @Override public void onTopic(final String topic) {
                    main.post(new Runnable() { @Override public void run() { handleUpushTopic(topic); } });
                }
            });
            upushClient.start();
        } catch (Throwable t) {
            Log.e(TAG, "startUpush failed", t);
        }
    }

    /** Let vendor push services wake MQTT through the same processor as TCP. */
    public void onPushTopic(String topic) {
        // Blank topics are ignored and the rest are trimmed; unlike the TCP path this calls
        // handleUpushTopic on the caller's thread, and the duplicate check inside is locked.
        if (topic == null || topic.trim().length() == 0) return;
        handleUpushTopic(topic.trim());
    }

    /** 收到 upush topic: 必要时重连 mqtt, 再向该 topic 发送 c2c 唤醒 (2012). */
    private void handleUpushTopic(String topic) {
        // Topic dedup happens after the reconnect check, so even a duplicate topic can trigger an
        // MQTT reconnect.
        Log.i(TAG, "upush topic received: " + topic);
        // 通道未连接时先重连
        try {
            MqttUtil m = MqttUtil.getInst();
            // Reconnects only when a client instance exists and is not connected; the wake below
            // is attempted either way.
            if (m != null && !m.isConnected()) {
                Log.i(TAG, "mqtt not connected, reconnect before c2c");
                MqttUtil.startReconnect(true);
            }
        } catch (Throwable t) { Log.w(TAG, "mqtt reconnect check failed", t); }
        try {
            // A missing host interface throws NullPointerException here, which the catch below
            // logs as a failed wake.
            UserInfo me = SdkInterfaceManager
                    .getHostApplicationItf().get_me();
            if (me == null || me.getId() <= 0) {
                Log.w(TAG, "upush: me is null, drop topic");
                return;
            }
            // The wake carries this user's id as sender and notify type 2012.
            Notification no = new Notification();
            no.setSenderUid(me.getId());
            no.setNotify_type(2012);
            // 同 topic 短窗口去重
            synchronized (upushLock) {
                long now = System.currentTimeMillis();
                // Only the last topic is remembered. Topic "t" at 1000 ms and again at 3000 ms
                // gives 2000 < 2500 and is skipped; at 3600 ms it gives 2600, is sent and restarts
                // the window. Sequence t1, t2, t1 inside the window sends all three.
                if (topic.equals(lastUpushTopic) && (now - lastUpushAt) < UPUSH_DEDUP_MS) {
                    Log.i(TAG, "upush duplicate within " + UPUSH_DEDUP_MS + "ms, skip " + topic);
                    return;
                }
                lastUpushTopic = topic; lastUpushAt = now;
            }
            // Sent through the host net interface by topic; a failure after the dedup update still
            // leaves the topic marked as sent.
            SdkInterfaceManager.getHostNetItf()
                    .c2c_cmd_bytopic(topic, no);
            Log.i(TAG, "upush wake sent to " + topic);
        } catch (Throwable t) {
            Log.e(TAG, "upush wake failed", t);
        }
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Null or empty values are ignored. ensureInit reads serverHost only on its first run, so
     * later calls change only the domain adoptWebSession uses.
     */
    public void setServerHost(String h) {
        if (h != null && h.length() > 0) serverHost = h;
    }

    /** 宿主 Application, 为空表示尚未初始化. */
    public Application app() {
        return app;
    }

    /**
     * Reflects started activities, not WebView visibility.
     */
    public boolean isForeground() {
        return foreground;
    }

    /** upush 客户端是否存活. */
    public boolean isUpushRunning() {
        // 只读一次: stopUpush 可能在别的线程把它置空
        UpushClient c = upushClient;
        return c != null && c.isRunning();
    }

    /**
     * Optimistic on purpose: not logged in counts as connected, and so do the first 20 s after the
     * singleton was created; after that isAlive decides. Example: logged in, 5 s after creation
     * gives true whatever the real state; a missing client or any exception gives false.
     */
    public boolean isMqttConnected() {
        try {
            // 未登录视为正常; 启动 20s 内不判掉线
            if (!SdkPreferenceUtil.getInstance().getIsLogin()) return true;
            MqttUtil m = MqttUtil.getInst();
            if (m == null) return false;
            if (SystemClock.elapsedRealtime() - bootElapsed < 20_000L) return true;
            return m.isAlive();
        } catch (Throwable t) { return false; }
    }

    /**
     * 记录看到 MQTT packet, 状态非 true 时翻转 net.mqtt=true 并派发.
     */
    public void noteMqttPacket() {
        // Resets the miss counter on every call but emits only on a change from unknown or false
        // to true, so steady traffic produces a single net.mqtt=true.
        mqttMissCount = 0;
        if (lastMqttState == null || !lastMqttState) {
            lastMqttState = true;
            emit(EV_NET_MQTT, netPayload(true));
            Log.i(TAG, "net mqtt=true (packet) upush=" + isUpushRunning());
            long fgAge = sinceFgSec();
            // The foreground age appears only when the last resume was within 120 s.
            AppLog.add("[fg] mqtt up" + (fgAge >= 0 ? " at " + fgAge + "s" : "") + " lastRev=" + lastRevSec() + "s");
        }
    }

    /** 读取 sdk packet 时间戳, 有变化时记为收到 packet. */
    private void watchPacketTick() {
        // A tick of 0 or a read that throws is ignored; only a changed positive tick counts as a
        // new packet.
        long now = 0;
        try { now = MqttUtil.getLastRevPacketTick(); } catch (Throwable ignored) {}
        if (now > 0 && now != lastRevTick) {
            lastRevTick = now;
            noteMqttPacket();
        }
    }

    /** 回 foreground / 网络变化触发, 掉线时重连. */
    public void ensureMqtt() {
        // Non-forced form used by the network callback.
        ensureMqtt(false);
    }

    /**
     * force=false 时仅在掉线时重连. force=true 时若仍为 CONNECTED 则静默置为
     * DISCONNECTED, 记录重建时刻后重连.
     */
    public void ensureMqtt(boolean force) {
        // Returns early when there is no client. Without force it also returns while
        // isMqttConnected is true, which includes the not-logged-in and startup-grace cases. Both
        // forced branches record fgRebuildAt, which opens the isRecoveringForeground window.
        try {
            MqttUtil m = MqttUtil.getInst();
            if (m == null) { Log.w(TAG, "ensureMqtt: MqttUtil null"); return; }
            if (!force && isMqttConnected()) return;
            if (force && m.isConnected()) {
                // 直接置 DISCONNECTED 以便重建
                m.setConnectionStatusSilently(Connection.ConnectionStatus.DISCONNECTED);
                fgRebuildAt = SystemClock.elapsedRealtime();
                Log.i(TAG, "ensureMqtt(force): stale CONNECTED -> disconnect, rebuild");
                AppLog.add("[fg] rebuild: stale CONNECTED reset lastRev=" + lastRevSec() + "s");
            } else if (force) {
                // 已是断开状态, 仅记录重建时刻
                fgRebuildAt = SystemClock.elapsedRealtime();
                AppLog.add("[fg] rebuild: state already down lastRev=" + lastRevSec() + "s");
            }
            // Reached on every path that did not return: forced, or reported down.
            MqttUtil.startReconnect(true);
            Log.i(TAG, "ensureMqtt: reconnect requested force=" + force);
        } catch (Throwable t) { Log.w(TAG, "ensureMqtt failed", t); }
    }

    /**
     * 页面 onShow 入口, 按照后台时长分两层:
     * 短后台 (< 60s): 仅在发现掉线时重连
     * 长后台 (>= 60s): 强制重建 mqtt.
     */
    public void onForeground(long bgMillis) {
        // Example: 59,999 ms in the background only reconnects when the connection is found down;
        // 60,000 ms or more forces a rebuild.
        try {
            // Recorded before any check so sinceFgSec measures from this resume.
            lastFgAt = SystemClock.elapsedRealtime();
            boolean up = isMqttConnected();
            AppLog.add("[fg] resume bg=" + (bgMillis / 1000) + "s state=" + (up ? "connected" : "down") + " lastRev=" + lastRevSec() + "s rebuild=" + (bgMillis >= FOREGROUND_REBUILD_AFTER_MS ? 1 : 0));
            if (bgMillis >= FOREGROUND_REBUILD_AFTER_MS) {
                Log.i(TAG, "foreground after " + (bgMillis / 1000) + "s, rebuild mqtt");
                ensureMqtt(true);
            } else {
                ensureMqtt(false);
            }
        } catch (Throwable t) { Log.w(TAG, "onForeground failed", t); }
    }

    /** 距上次业务包秒数 (诊断); -1 表示尚未收到过. */
    private long lastRevSec() {
        // The tick is compared with currentTimeMillis, so it is treated as wall-clock
        // milliseconds; a tick 10,000 ms old gives 10, and a tick in the future is clamped to 0.
        try {
            long t = MqttUtil.getLastRevPacketTick();
            if (t <= 0) return -1;
            return Math.max(0, (System.currentTimeMillis() - t) / 1000);
        } catch (Throwable t2) { return -1; }
    }

    /** 距上次回前台秒数 (诊断); 超过 120s 或未回过前台返回 -1. */
    private long sinceFgSec() {
        // Example: a resume 45,300 ms ago gives 45; 130,000 ms ago gives -1, as does a process
        // that never resumed.
        if (lastFgAt <= 0) return -1;
        long d = SystemClock.elapsedRealtime() - lastFgAt;
        return d > 120_000L ? -1 : d / 1000L;
    }

    /** 强制 mqtt 重建后的 10s 窗口. */
    public boolean isRecoveringForeground() {
        // fgRebuildAt of 0 means no forced rebuild has happened yet.
        return fgRebuildAt > 0 && SystemClock.elapsedRealtime() - fgRebuildAt < FG_REBUILD_VISIBLE_MS;
    }

    /**
     * Registers only once, only on API 24 and above where registerDefaultNetworkCallback exists,
     * and only after app is set. onAvailable runs on the framework's callback thread, so
     * ensureMqtt is called off the main Handler.
     */
    private void startNetCallback() {
        if (netCb != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        if (app == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    Log.i(TAG, "network available, ensureMqtt");
                    ensureMqtt();
                }
            };
            cm.registerDefaultNetworkCallback(netCb);
        } catch (Throwable t) { Log.w(TAG, "register network callback failed", t); }
    }

    // 连续两次未连通才翻转 net.mqtt=false
    private int mqttMissCount;
    /**
     * null means no net.mqtt state has been emitted yet, so the first check emits true or false
     * either way.
     */
    private Boolean lastMqttState;
    /**
     * Serves as both the start guard and the self-reference used to reschedule.
     */
    private Runnable netWatch;
    /**
     * Counts 3-second ticks; every fifth tick triggers the health check.
     */
    private int netTick;

    /** 每 3s 检查 mqtt 状态, 每 15s 做一次健康检查. */
    private void startNetWatch() {
        // The first run comes 1.2 s after start and later runs every 3 s; rescheduling in finally
        // keeps the loop alive after an exception.
        if (netWatch != null) return;
        netWatch = new Runnable() {
            @Override public void run() {
                try {
                    watchPacketTick();
                    // A connected check counts as a packet and resets the miss counter. Two
                    // consecutive misses are needed to emit false: miss one gives count 1 and no
                    // event, miss two gives count 2 and emits. Later misses keep counting but stay
                    // silent because the state is already false.
                    if (isMqttConnected()) {
                        noteMqttPacket();
                    } else {
                        mqttMissCount++;
                        if (mqttMissCount >= 2 && (lastMqttState == null || lastMqttState)) {
                            lastMqttState = false;
                            emit(EV_NET_MQTT, netPayload(false));
                            Log.i(TAG, "net mqtt=false upush=" + isUpushRunning());
                            long fgAge = sinceFgSec();
                            AppLog.add("[fg] mqtt down" + (fgAge >= 0 ? " at " + fgAge + "s" : "") + " lastRev=" + lastRevSec() + "s");
                        }
                    }
                    // 每 5 次 (15s) 做一次 mqtt 健康检查
                    if (++netTick >= 5) { netTick = 0; mqttHealthCheck(); }
                } catch (Throwable t) {
                    Log.w(TAG, "net watch failed", t);
                } finally {
                    // Rescheduled as long as netWatch is non-null, so the loop runs for the life
                    // of the process.
                    if (netWatch != null) main.postDelayed(netWatch, 3000);
                }
            }
        };
        // Starts the self-repeating loop on the main Handler.
        main.postDelayed(netWatch, 1200);
    }

    // mqtt 健康检查: 未登录时跳过, 否则请求重连
    private void mqttHealthCheck() {
        // Skips when there is no client or App has no current user, which is checked separately
        // from the login flag. Otherwise it calls startReconnect(false) every 15 s whatever the
        // connection state, and logs the state first for diagnosis.
        try {
            MqttUtil m = MqttUtil.getInst();
            if (m == null) return;
            if (App.getInst().getUserMe() == null) {
                AppLog.add("net watch: mqtt skip, user null");
                return;
            }
            AppLog.add("net watch: mqtt 15s check, connected=" + isMqttConnected());
            MqttUtil.startReconnect(false);
        } catch (Throwable t) {
            AppLog.add("mqtt health check failed: " + t);
            Log.w(TAG, "mqtt health check failed", t);
        }
    }

    // net.mqtt 事件负载
    private JSONObject netPayload(boolean mqtt) {
        // Example payload: {"mqtt":true,"upush":false}; upush is read at emit time through
        // isUpushRunning.
        JSONObject j = payload("mqtt", mqtt);
        try { j.put("upush", isUpushRunning()); } catch (Throwable ignored) {}
        return j;
    }

    /**
     * A null view is ignored, so the previous binding stays.
     */
    public void bindWeb(WebView view) {
        if (view != null) webRef = new WeakReference<>(view);
    }

    /**
     * Returns null if nothing was bound or the view has been collected.
     */
    public WebView web() {
        return webRef == null ? null : webRef.get();
    }

    // ===== login =====

    public interface LoginCb {
        /**
         * Called synchronously before login returns in the not-initialized and already-logged-in
         * cases; otherwise it is called once from the posted login flow.
         */
        void onSuccess(String raw);
        void onError(int code, String msg);
    }

    /**
     * Non-forced login that keeps the stored device id.
     */
    public void login(String tel, String pwd, LoginCb cb) {
        login(tel, pwd, false, cb);
    }

    /**
     * @param forceRelogin true 时即使 sdk 已持会话也重走 loginService + loginUser
     */
    public void login(String tel, String pwd, boolean forceRelogin, LoginCb cb) {
        login(tel, pwd, forceRelogin, null, cb);
    }

    /**
     * @param devId 设备 id, null 或空串时沿用旧值
     */
    public void login(String tel, String pwd, boolean forceRelogin, String devId, LoginCb cb) {
        // cb must be non-null; every branch reports through it.
        if (!inited) { cb.onError(-1, "not initialized"); return; }

        // 已持会话时跳过
        SdkPreferenceUtil p = SdkPreferenceUtil.getInstance();
        // Skips the network login when logged in with a stored identity, unless forced; it still
        // emits login.ok and restarts upush.
        if (!forceRelogin
                && p.getIsLogin()
                && p.getIdentity() != null
                && p.getIdentity().length() > 0) {
            Log.i(TAG, "qmsdk already logged in, skip relogin");
            emit(EV_LOGIN_OK, payload("raw", "already logged in"));
            startUpush();
            cb.onSuccess("already logged in");
            return;
        }

        // 强制重登时先清 isLogin
        if (forceRelogin) p.setIsLogin(false);
        // A null or empty devId keeps the stored device id.
        if (devId != null && devId.length() > 0) p.setDevID(devId);
        // Credentials are saved before the attempt, so they stay stored even when login then
        // fails.
        p.setIdentify(tel);
        p.setPassword(pwd);

        // Posted to the main thread, so login returns before any result; the SDK calls start
        // there.
        main.post(new Runnable() { @Override public void run() {
            try {
                QMCoreApi.loginService(tel, pwd, new ResultCallback() {
                    // The first processMessage or onError wins, and later callbacks from the
                    // service step are ignored.
                    private boolean serviceDone = false;
                    @Override public void processMessage(String json) {
                        // 只处理第一次回调
                        if (serviceDone) return; serviceDone = true;
                        // 第二步 loginUser
                        QMCoreApi.loginUser(tel, pwd, new ResultCallback() {
                            private boolean userDone = false;
                            @Override public void processMessage(String msg) {
                                // Guards the user step the same way, so cb gets exactly one result
                                // from it.
                                if (userDone) return; userDone = true;
                                // 重新登录后重置被踢标志
                                kickedNotified = false;
                                // The login flag is set only after both steps succeed;
                                // kickedNotified is cleared just before so a later kick is handled
                                // again.
                                p.setIsLogin(true);
                                emit(EV_LOGIN_OK, payload("raw", msg == null ? "" : msg));
                                // 登录后拉起 upush 侧信道
                                startUpush();
                                cb.onSuccess(msg);
                            }
                            @Override public void onError(int code) {
                                if (userDone) return; userDone = true;
                                // 被踢 (code=9) 不主动重登
                                if (code == 9) {
                                    Log.w(TAG, "loginUser bekicked(code=" + code + "), no auto relogin");
                                    // 0 passes the uid filter in onKicked, so the full teardown
                                    // and account.kicked run unless a kick was already handled.
                                    onKicked(0L);
                                    cb.onError(code, "loginUser bekicked, code=" + code);
                                    return;
                                }
                                // login.err carries {"code": n}; only the user step failing with a
                                // code other than 9 reaches here.
                                emit(EV_LOGIN_ERR, payload("code", code));
                                cb.onError(code, "loginUser failed, code=" + code);
                            }
                        });
                    }
                    // A service-step failure ends the flow; loginUser never runs.
                    @Override public void onError(int code) {
                        if (serviceDone) return; serviceDone = true;
                        emit(EV_LOGIN_ERR, payload("code", code));
                        cb.onError(code, "loginService failed, code=" + code);
                    }
                });
            } catch (Throwable t) {
                // Covers throws while starting the service step.
                Log.e(TAG, "login threw", t);
                cb.onError(-1, String.valueOf(t));
            }
        }});
    }

    /**
     * 用本地保存的账号密码通过 HostNetItf.autologin 静默登录.
     * 已登录且 qmsdk 已完成或正在进行重登时直接回报成功.
     */
    public void autoLogin(String tel, String pwd, String devId, LoginCb cb) {
        // Reports success without a new login when the SDK's own relogin timestamps show it
        // finished (end > 0 and start <= end) or is still running (start > end), but only while
        // the login flag is set. Example: start 500, end 800 means done; start 900, end 800 means
        // running. Otherwise the flag is cleared and autologin runs.
        if (!inited) { cb.onError(-1, "not initialized"); return; }
        SdkPreferenceUtil p = SdkPreferenceUtil.getInstance();
        // qmsdk 已完成或正在重登时不再叠加 autologin
        final long qmsdkHandledEnd = ResultHandler.retryLoginEndTime;
        // Both timestamps are read once so the two checks below see consistent values.
        final long qmsdkHandledStart = ResultHandler.retryLoginStartTime;
        if (p.getIsLogin() && qmsdkHandledEnd > 0 && qmsdkHandledStart <= qmsdkHandledEnd) {
            Log.i(TAG, "skip autologin: qmsdk already handled it end=" + qmsdkHandledEnd);
            emit(EV_LOGIN_OK, payload("raw", "already logged in"));
            cb.onSuccess("already logged in");
            return;
        }
        if (p.getIsLogin() && qmsdkHandledStart > qmsdkHandledEnd) {
            Log.i(TAG, "skip autologin: qmsdk relogin in progress start=" + qmsdkHandledStart);
            emit(EV_LOGIN_OK, payload("raw", "relogining"));
            cb.onSuccess("relogining");
            return;
        }
        // Cleared before the attempt, so a failed autologin leaves the user logged out.
        p.setIsLogin(false);
        if (devId != null && devId.length() > 0) p.setDevID(devId);
        p.setIdentify(tel);
        p.setPassword(pwd);
        final HostNetItf net = SdkInterfaceManager.getHostNetItf();
        // Checked after the credentials are saved and the flag cleared.
        if (net == null) { cb.onError(-1, "host net not available"); return; }
        main.post(new Runnable() { @Override public void run() {
            try {
                net.autologin(tel, pwd, new ResultCallback() {
                    // The first callback wins; later ones are ignored.
                    private boolean done = false;
                    @Override public void processMessage(String msg) {
                        if (done) return; done = true;
                        kickedNotified = false;
                        p.setIsLogin(true);
                        emit(EV_LOGIN_OK, payload("raw", msg == null ? "" : msg));
                        startUpush();
                        cb.onSuccess(msg);
                    }
                    @Override public void onError(int code) {
                        if (done) return; done = true;
                        // Same kicked handling as login: teardown through onKicked and no retry.
                        if (code == 9) {
                            Log.w(TAG, "autologin bekicked(code=" + code + "), no auto relogin");
                            onKicked(0L);
                            cb.onError(code, "autologin bekicked, code=" + code);
                            return;
                        }
                        emit(EV_LOGIN_ERR, payload("code", code));
                        cb.onError(code, "autologin failed, code=" + code);
                    }
                });
            } catch (Throwable t) {
                Log.e(TAG, "autologin threw", t);
                cb.onError(-1, String.valueOf(t));
            }
        }});
    }

    /** 推送事件至 WebView 全局回调 window.__yjhEvent, 包装成 {event, payload}. */
    public void emit(String event, JSONObject payload) {
        // Builds {"event": ..., "payload": ...}, leaving payload out when null, and inlines the
        // JSON text as a JavaScript literal. The window.__yjhEvent guard avoids a script error
        // when the page has no handler. The WebView is captured now, and evaluateJavascript is
        // posted to the main thread, where WebView calls must run.
        try {
            JSONObject env = new JSONObject();
            env.put("event", event);
            if (payload != null) env.put("payload", payload);
            final String js = "window.__yjhEvent && window.__yjhEvent(" + env.toString() + ")";
            final WebView wv = web();
            if (wv != null) {
                main.post(new Runnable() { @Override public void run() {
                    try { wv.evaluateJavascript(js, null); }
                    catch (Throwable t) { Log.e(TAG, "emit evaluate failed", t); }
                }});
            }
            Log.d(TAG, "emit " + event);
        } catch (Throwable t) {
            Log.e(TAG, "emit failed " + event, t);
        }
    }

    /** 快捷构造只含一个键值的 JSON 对象. */
    public static JSONObject payload(String k, Object v) {
        // Example: payload("code", 3) gives {"code":3}; if put throws, as JSONObject does for NaN
        // or infinite numbers, an empty object is returned.
        JSONObject o = new JSONObject();
        try { o.put(k, v); } catch (Throwable ignored) {}
        return o;
    }

    // 退出登录: 调 sdk userExit, 清除本地登录态与账号密码, 并断开 mqtt
    public void logout() {
        // Each step has its own try, so a failing userExit still clears the credentials, stops
        // MQTT and stops upush. Unlike onKicked it emits nothing, leaves the in-memory user in
        // place and calls finish whether or not MQTT is connected.
        try { QMCoreApi.userExit(); }
        catch (Throwable t) { Log.e(TAG, "userExit threw", t); }
        try {
            SdkPreferenceUtil p = SdkPreferenceUtil.getInstance();
            p.setIsLogin(false);
            p.setIdentify("");
            p.setPassword("");
        } catch (Throwable t) { Log.w(TAG, "clear sdk credential failed", t); }
        try {
            MqttUtil m = MqttUtil.getInst();
            if (m != null) { m.finish(); Log.i(TAG, "logout: mqtt finish done"); }
        } catch (Throwable t) { Log.w(TAG, "logout: mqtt finish failed", t); }
        // upush 侧信道同样停掉, 与被踢时一样
        stopUpush();
    }

    // ===== event names =====
    // 派发给 WebView 的事件名 (以 . 划分域).

    public static final String TAG = "Yjh";

    public static final String EVENT_CHANNEL = "yjhQm";

    // 本地登录链路
    public static final String EV_LOGIN_OK = "login.ok";
    /**
     * login.ok carries {"raw": text} and login.err carries {"code": n}.
     */
    public static final String EV_LOGIN_ERR = "login.err";
    /**
     * Emitted once per kick until the next successful login clears kickedNotified.
     */
    public static final String EV_ACCOUNT_KICKED = "account.kicked";

    // 通话信令转发
    public static final String EV_CALL_INCOMING = "call.incoming";
    public static final String EV_CALL_CONNECTED = "call.connected";
    public static final String EV_CALL_FAIL = "call.fail";
    public static final String EV_CALL_BYE = "call.bye";
    public static final String EV_CALL_BUSY = "call.busy";
    /**
     * Payload is {"uid": ...}, with "" for a null uid.
     */
    public static final String EV_CALL_TIMEOUT = "call.timeout";

    // 好友系统通知
    public static final String EV_FRIEND_NOTIFY = "friend.notify";

    // C2C 净荷事件
    public static final String EV_C2C_ANY = "c2c.any";
    /**
     * The remote.* and bind.* events all carry {"raw": json} from registerC2C.
     */
    public static final String EV_REMOTE_RSP = "remote.rsp";
    public static final String EV_REMOTE_OK = "remote.ok";
    public static final String EV_REMOTE_ERR = "remote.err";
    public static final String EV_BIND_OK = "bind.ok";
    public static final String EV_BIND_ERR = "bind.err";

    // 消息总线
    public static final String EV_MESSAGE = "message";
    /**
     * Emitted only when the state changes, with payload {"mqtt": bool, "upush": bool}.
     */
    public static final String EV_NET_MQTT = "net.mqtt";
}
