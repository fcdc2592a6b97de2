/*
 * Process-wide SDK state: the AES key and IV of the server session (hex, made fresh for every new
 * session; YjhCore writes the fields "key" and "iv" by reflection when it adopts the web page's
 * session), the session id, the MQTT heartbeat flag, one task executor, the registered call
 * listener and the status notices. The current user and the friend list live in CommonMethod;
 * App hands on to it, so there is one cached user object (MqttUtil changes it in place).
 */
package com.jalnevo.qmsdk.common.util;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.qmzn.common.IceServer;
import com.qmzn.common.bean.FriendInfo;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.common.plugincommon.QMRtcItf;
import com.jalnevo.qmsdk.CommonMethod;
import com.jalnevo.qmsdk.QMCoreApi;
import com.jalnevo.qmsdk.handler.ResultHandler;
import com.jalnevo.qmsdk.listener.VideoListener;
import com.jalnevo.qmsdk.net.Utilities;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class App {

    private static final String TAG = "App";

    private static App inst;

    // 名字不可改: YjhCore.adoptWebSession 按字段名反射写入
    private String key;
    private String iv;
    private String sessionid;
    private volatile boolean heartbeat;
    // 上次上报给服务器的在线状态 (user_online), -1 未报过
    private int reportedOnline = -1;
    private volatile VideoListener videoListener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Call events by topic; nothing registers one, so they only go to the log.
     */
    public interface CallBack {
        void connected(String topic);

        void onAccept(String topic);

        void onBye(String topic);

        void onInvite(String topic, List<String> otherTopics);
    }

    private final CallBack callBack = new CallBack() {
        @Override
        public void connected(String topic) {
            addlog("call connected " + topic);
        }

        @Override
        public void onAccept(String topic) {
            addlog("call accepted " + topic);
        }

        @Override
        public void onBye(String topic) {
            addlog("call bye " + topic);
        }

        @Override
        public void onInvite(String topic, List<String> otherTopics) {
            addlog("call invite " + topic + " others=" + otherTopics);
        }
    };

    // 未注册 VideoListener 时用的空实现
    private static final VideoListener NO_VIDEO_LISTENER = new VideoListener() {
        @Override
        public void connected(FriendInfo f) {
        }

        @Override
        public void onAccept(String uid) {
        }

        @Override
        public void onBye(String uid) {
        }

        @Override
        public void onInvite(String uid, List<FriendInfo> peers) {
        }
    };

    private App() {
        newSessionKey();
    }

    public static synchronized App getInst() {
        if (inst == null) {
            inst = new App();
        }
        return inst;
    }

    /**
     * A new random AES-128 key and IV (16 bytes each, as 32 hex chars) for the next /app/init.
     */
    public synchronized void newSessionKey() {
        key = randomHex();
        iv = randomHex();
    }

    private static String randomHex() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    public String getKey() {
        return key;
    }

    public String getIv() {
        return iv;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    private CommonMethod commonMethod() {
        // 宿主的 Application: 启动时 set_me 早于 initActivityContext, 那时 QMCoreApi.ctx 还是 null
        return CommonMethod.createInst(SdkInterfaceManager.getHostApplicationItf().getApplication());
    }

    public UserInfo getUserMe() {
        return commonMethod().getUserMe();
    }

    public void setUserMe(UserInfo user) {
        // CommonMethod 会改写 ICE 列表, 不能为 null
        if (user != null && user.getIceServers() == null) {
            user.setIceServers(new LinkedList<IceServer>());
        }
        commonMethod().setUserMe(user);
    }

    public List<FriendInfo> getUserListResultClone() {
        return commonMethod().getUserListResultClone();
    }

    public Looper getMainLooper() {
        return Looper.getMainLooper();
    }

    public void submitTask(Runnable task) {
        executor.execute(task);
    }

    public boolean isHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(boolean heartbeat) {
        this.heartbeat = heartbeat;
    }

    /**
     * Reports the own online state (user_online of the current user) when it changed since the
     * last report.
     */
    public void refreshMystatus() {
        refreshMystatus(false);
    }

    public void refreshMystatusforce() {
        refreshMystatus(true);
    }

    private void refreshMystatus(boolean force) {
        UserInfo me = getUserMe();
        if (me == null || me.getId() <= 0) {
            return;
        }
        final int online = me.getUser_online();
        synchronized (this) {
            if (!force && online == reportedOnline) {
                return;
            }
            reportedOnline = online;
        }
        try {
            JSONObject status = new JSONObject();
            status.put("user_online", online);
            Utilities.doPost("/app/user/refreshstatus", "statusinfo", status.toString(), new ResultHandler(getMainLooper()) {
                @Override
                public void processMessage(String msg) {
                    Log.i(TAG, "status reported: " + online);
                }

                @Override
                public void onError(int errorCode) {
                    Log.w(TAG, "status report failed: " + errorCode);
                    synchronized (App.this) {
                        reportedOnline = -1;
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "refreshMystatus failed", t);
        }
    }

    public void bekickoff() {
        Log.w(TAG, "kicked off by another login");
        ToastPopupwindow.getInstance().notify(2);
    }

    public void invalidpwd() {
        Log.w(TAG, "wrong password");
        ToastPopupwindow.getInstance().notify(3);
    }

    public void userNotExist() {
        Log.w(TAG, "user does not exist");
        ToastPopupwindow.getInstance().notify(4);
    }

    public String getVersionName() {
        try {
            Context ctx = QMCoreApi.ctx;
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The SDK is built into the app, so its version is the app's.
     */
    public String getPluginVersionName() {
        return getVersionName();
    }

    /**
     * The RTC side CallUtils drives (RTCConnection); it is reached through SdkInterfaceManager.
     */
    public void setPeerConnectionClient(QMRtcItf client) {
        SdkInterfaceManager.setQMRtcItf(client);
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    public CallBack getCallBack() {
        return callBack;
    }

    public VideoListener getXJBCallBack() {
        VideoListener l = videoListener;
        return l == null ? NO_VIDEO_LISTENER : l;
    }

    private static void addlog(String log) {
        try {
            SdkInterfaceManager.getHostApplicationItf().addlog(log);
        } catch (Throwable t) {
            Log.i(TAG, log);
        }
    }
}
