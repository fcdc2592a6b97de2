/*
 * Static entry of the SDK for the host: context and server address, global init, the two login
 * steps (new session, then /app/login), logout, listeners, and the call entries, which hand on to
 * CallUtils. A successful login starts the MQTT client.
 */
package com.jalnevo.qmsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.qmzn.common.IceServer;
import com.qmzn.common.bean.FriendInfo;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.common.c2c.WebRtcNotification;
import com.qmzn.common.c2s.LoginInfo;
import com.qmzn.common.plugincommon.ResultCallback;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.qmzn.plugincommon.PluginCommon;
import com.qmzn.util.FileUtils;
import com.qmzn.util.JsonUtils;
import com.jalnevo.qmsdk.apprtc.CallUtils;
import com.jalnevo.qmsdk.common.MachineCode;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.common.util.PingUtil;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.handler.InitSessionBaseHandler;
import com.jalnevo.qmsdk.handler.ResultHandler;
import com.jalnevo.qmsdk.listener.Conversation;
import com.jalnevo.qmsdk.listener.VideoListener;
import com.jalnevo.qmsdk.mqtt.MqttUtil;
import com.jalnevo.qmsdk.net.Utilities;
import com.jalnevo.qmsdk.notification.NotificationService;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.webrtc.SurfaceViewRenderer;

public class QMCoreApi {

    private static final String TAG = "QMCoreApi";

    public static Context ctx;
    // 数据文件夹名 (外部存储下)
    public static String parentFileName;

    /**
     * Whether the brand's feature list (global map "OEMInfo", comma separated) names the function;
     * exact, case-sensitive match.
     */
    public static boolean judgeFunction(String function) {
        try {
            Object oem = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("OEMInfo");
            return oem != null && Arrays.asList(oem.toString().split(",")).contains(function);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Serial number an SDK user (user_type 5) logs in with: the stored device serial.
     */
    public static String getApi_key() {
        return SdkPreferenceUtil.getInstance().getDevSN();
    }

    public static void initActivityContext(Application app) {
        ctx = app;
    }

    public static void initIPAddress(String mainUrl, String masterHost) {
        Utilities.init(mainUrl, masterHost);
    }

    public static void initSDKCore(Application app, String parentFile) {
        if (ctx == null) {
            ctx = app;
        }
        parentFileName = parentFile;
        CommonMethod cm = CommonMethod.createInst(app);
        // 页面给过的好友表 (CommonMethod.setFriendList 落盘的 friendlst) 重启后读回
        FriendInfo[] friends = (FriendInfo[]) JsonUtils.jsonToBean(SdkPreferenceUtil.getInstance().getFriendlist(), FriendInfo[].class);
        if (friends != null) {
            cm.setFriendList(Arrays.asList(friends));
        }
        // MQTT 的 TLS 信任库, 首次连接前放到 files/ssl
        try {
            FileUtils.copyAssetFileToFiles(app, "nginx.crt.bks",
                    app.getFilesDir().getAbsolutePath() + "/ssl/nginx.crt.bks");
        } catch (Throwable t) {
            Log.w(TAG, "copy nginx.crt.bks failed", t);
        }
        // 已登录用户 (app 重启): MQTT 客户端现在就建并开始连, 会话过期时按保存的账号重登
        if (SdkPreferenceUtil.getInstance().getIsLogin()) {
            MqttUtil.getInstance(app);
            MqttUtil.startReconnect(true);
        }
    }

    /**
     * Step 1 of a login: a new session (/app/init) with a fresh AES key and IV.
     */
    public static void loginService(String tel, String pwd, final ResultCallback callback) {
        App.getInst().newSessionKey();
        new InitSessionBaseHandler() {
            @Override
            protected void afterInitSession() {
                callback.processMessage("");
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        }.initSession();
    }

    /**
     * Step 2: /app/login in the session of step 1. On success Utilities has stored the session id
     * and the user; the MQTT client is created and starts connecting.
     */
    public static void loginUser(String tel, String pwd, final ResultCallback callback) {
        boolean sent = Utilities.doPost("/app/login", "logininfo", loginInfo(tel, pwd), new ResultHandler() {
            @Override
            public void processMessage(String msg) {
                try {
                    MqttUtil.getInstance(ctx);
                    MqttUtil.startReconnect(true);
                    // 宿主起保活前台服务, 守住 MQTT 与 upush
                    HostInterfaceManager.getHostApplicationItf().startDeamonService();
                } catch (Throwable t) {
                    Log.e(TAG, "mqtt start failed", t);
                }
                callback.processMessage(msg);
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        });
        if (!sent) {
            callback.onError(1000);
        }
    }

    // 与 ResultHandler 重登时的 LoginInfo 同一规则
    private static LoginInfo loginInfo(String tel, String pwd) {
        SdkPreferenceUtil pref = SdkPreferenceUtil.getInstance();
        LoginInfo info = new LoginInfo(App.getInst().getVersionName(), App.getInst().getPluginVersionName(),
                MachineCode.getMachineCode(ctx));
        info.setLogin_type(2);
        info.setUser_tel(tel);
        info.setUser_pwd(pwd);
        info.setDevice_serial_num(tel);
        boolean oldApp = pref.getString("ISOLDAPP", "0").equals("1");
        if ("1".equals(SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("sdkUser"))) {
            info.setUser_type(5);
            info.setDevice_serial_num(getApi_key());
        } else if (pref.getString("IsService", "0").equals("1")) {
            info.setUser_type(oldApp ? 6 : 7);
        } else if (PluginCommon.start_mode.equals("yjh.device")) {
            pref.setType(2);
            info.setDevice_serial_num(tel + pwd);
            info.setUser_type(2);
        } else {
            pref.setType(oldApp ? 1 : 7);
            info.setUser_type(oldApp ? 1 : 7);
        }
        info.setDev_id(pref.getDevID());
        return info;
    }

    /**
     * Tells the server the session ends; local state is the caller's.
     */
    public static void userExit() {
        Utilities.doPost("/app/user/exit", null, null, new ResultHandler() {
            @Override
            public void processMessage(String msg) {
                Log.i(TAG, "exit ok");
            }

            @Override
            public void onError(int errorCode) {
                Log.w(TAG, "exit failed: " + errorCode);
            }
        });
    }

    public static void registMessageListener(Conversation.getMsgListener listener) {
        NotificationService.instance().setMsgListener(listener);
    }

    public static void registVideoListener(VideoListener listener) {
        App.getInst().setVideoListener(listener);
    }

    // ===== 通话 =====

    public static void addAgencyCallListener(CallUtils.AgencyCallListener listener) {
        CallUtils.getInst().setAgencyCallListener(listener);
    }

    public static void addeEmergentCallListener(CallUtils.EmergentCallListener listener) {
        CallUtils.getInst().setEmergentCallListener(listener);
    }

    public static void addCallConnectListener(CallUtils.CallTimeOutListener listener) {
        CallUtils.getInst().setCallTimeOutListener(listener);
    }

    public static void addAdjAngMethod(CallUtils.AdjAngCmd cmd) {
        CallUtils.getInst().setAdjAngCmd(cmd);
    }

    /**
     * Ends the whole call; without an activity to post to, tears down on this thread.
     */
    public static void byeAll() {
        try {
            CallUtils.getInst().hangUp(0);
        } catch (Throwable t) {
            Log.w(TAG, "hangUp failed, tear down without context: " + t);
            CallUtils.getInst().hangUpByNoContext();
        }
    }

    public static void initCall(Activity activity, int videoWidth, int videoHeight, SurfaceViewRenderer localRenderer) {
        // 呼出方的 ICE 列表取自登录应答 (副本: 挂断时 CallUtils 会清空它); 被叫方已从 offer 得到
        UserInfo me = App.getInst().getUserMe();
        if (CallUtils.getInst().getIceServers() == null && me != null && me.getIceServers() != null) {
            CallUtils.getInst().setIceServers(new LinkedList<IceServer>(me.getIceServers()));
        }
        CallUtils.getInst().initCall(activity, videoWidth, videoHeight, localRenderer);
    }

    /**
     * Calls the peer (sends the offer); its video goes to remoteRenderer. First a ping round over
     * the caller's ICE servers runs off the main thread, and the connection is created with the
     * ranked list; a round that a hang-up overtook (pingId moved on) is dropped.
     */
    public static void inviteCall(final FriendInfo peer, final SurfaceViewRenderer remoteRenderer) {
        LinkedList<IceServer> own = CallUtils.getInst().getIceServers();
        final List<IceServer> ice = own == null ? new LinkedList<IceServer>() : new LinkedList<IceServer>(own);
        final Handler ranked = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != PingUtil.pingId) {
                    Log.i(TAG, "ping round " + msg.what + " dropped, now " + PingUtil.pingId);
                    return;
                }
                CallUtils.getInst().setIceServers(PingUtil.sortPingIceServer());
                CallUtils.getInst().startCall(remoteRenderer, peer, true);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                PingUtil.ping(ice, ranked);
            }
        }, "ice-ping").start();
    }

    /**
     * Answers the peer's offer; its video goes to remoteRenderer.
     */
    public static void acceptCall(FriendInfo peer, SurfaceViewRenderer remoteRenderer) {
        CallUtils.getInst().startCall(remoteRenderer, peer, false);
    }

    /**
     * Adds one more peer to the running call by sending it an offer. extra: callers pass null.
     */
    public static void inviteOtherCall(SurfaceViewRenderer remoteRenderer, FriendInfo peer, Object extra) {
        CallUtils.getInst().startCall(remoteRenderer, peer, true);
    }

    /**
     * Steers the peer device's camera: the move from down to move is sent as "Rotate;lr;ud" in a
     * 1201 signal to its topic, where CallUtils.onDataMes turns it into pan/tilt.
     */
    public static void controlDevice(String topic, MotionEvent down, MotionEvent move) {
        WebRtcNotification n = new WebRtcNotification();
        n.setNotify_type(1201);
        n.setSerialno(System.currentTimeMillis());
        n.setMsg("Rotate;" + (int) (move.getX() - down.getX()) + ";" + (int) (move.getY() - down.getY()));
        UserInfo me = App.getInst().getUserMe();
        if (me != null) {
            n.setSenderUid(me.getId());
        }
        SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(topic, n);
    }
}
