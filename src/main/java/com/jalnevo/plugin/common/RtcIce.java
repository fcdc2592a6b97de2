/*
 * Supplies the ICE server list for the plugin's own PeerConnections (APK push, NAS). It takes the
 * servers from the logged-in user's record; when that list is empty it asks the backend
 * (/app/user/retrieveiceserver) from a worker thread. The listener is answered exactly once: with
 * the servers, or with an empty list when none can be had (a data channel peer on the same LAN or
 * host still connects through its host candidates). Credentials arrive Tea-encrypted from the SDK
 * and are decrypted here, just before they go into PeerConnection.IceServer.
 */
package com.jalnevo.plugin.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qmzn.common.IceServer;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.common.c2s.IceServerInfo;
import com.qmzn.util.JsonUtils;
import com.qmzn.util.Tea;
import com.jalnevo.qmsdk.handler.ResultHandler;
import com.jalnevo.qmsdk.net.Utilities;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.PeerConnection;

/** 插件内 WebRTC 连接（安装包推送、NAS）使用的 ICE 服务器列表。 */
public final class RtcIce {

    /**
     * Gets the list once. source says where it came from: "user" (the login record), "server"
     * (asked the backend) or "none" (empty list).
     */
    public interface Listener {
        void onIce(List<PeerConnection.IceServer> servers, String source);
    }

    private static final String URL = "/app/user/retrieveiceserver";
    /** 后台查询最多等这么久，超时按空列表回调。 */
    private static final long SERVER_TIMEOUT_MS = 10_000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private RtcIce() {}

    /**
     * tag is the caller's log tag. onMain true answers on the main thread (for callers whose
     * signalling state lives there, as in ApkPushRtcClient); false answers on whichever thread has
     * the list: the caller's own when the login record has servers, otherwise the main thread
     * (backend reply) or the timeout.
     */
    public static void load(final String tag, final boolean onMain, final Listener l) {
        if (l == null) return;
        List<PeerConnection.IceServer> mine = new ArrayList<>();
        try {
            UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            if (me != null) mine = convert(me.getIceServers());
        } catch (Throwable t) {
            Log.w(tag, "ice from login record failed: " + t);
        }
        final AtomicBoolean done = new AtomicBoolean(false);
        if (!mine.isEmpty()) {
            Log.i(tag, "ice servers from login record: " + mine.size());
            answer(tag, onMain, l, done, mine, "user");
            return;
        }
        askServer(tag, onMain, l, done);
    }

    /** 登录信息里没有 ICE 服务器时向后台查询；回包、失败或超时都只回调一次。 */
    private static void askServer(final String tag, final boolean onMain, final Listener l,
                                  final AtomicBoolean done) {
        final List<PeerConnection.IceServer> none = new ArrayList<>();
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!done.get()) Log.w(tag, "ice server query timed out");
                answer(tag, onMain, l, done, none, "none");
            }
        }, SERVER_TIMEOUT_MS);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The reply is decoded by ResultHandler: AES data -> IceServerInfo JSON with
                    // Tea-encrypted credentials.
                    ResultHandler h = new ResultHandler(Looper.getMainLooper()) {
                        @Override public void processMessage(String data) {
                            List<PeerConnection.IceServer> got = new ArrayList<>();
                            try {
                                IceServerInfo info = (IceServerInfo) JsonUtils.jsonToBean(data, IceServerInfo.class);
                                if (info != null) got = convert(info.getIceServers());
                            } catch (Throwable t) {
                                Log.w(tag, "ice server reply unreadable: " + t);
                            }
                            Log.i(tag, "ice servers from backend: " + got.size());
                            answer(tag, onMain, l, done, got, got.isEmpty() ? "none" : "server");
                        }

                        @Override public void onError(int errorCode) {
                            Log.w(tag, "ice server query failed code=" + errorCode);
                            answer(tag, onMain, l, done, none, "none");
                        }
                    };
                    if (!Utilities.doPost(URL, null, null, h)) {
                        Log.w(tag, "ice server query not sent");
                        answer(tag, onMain, l, done, none, "none");
                    }
                } catch (Throwable t) {
                    Log.w(tag, "ice server query failed: " + t);
                    answer(tag, onMain, l, done, none, "none");
                }
            }
        }, "yjh-rtc-ice").start();
    }

    private static void answer(final String tag, boolean onMain, final Listener l, AtomicBoolean done,
                               final List<PeerConnection.IceServer> servers, final String source) {
        if (!done.compareAndSet(false, true)) return;
        Runnable r = new Runnable() {
            @Override public void run() {
                try {
                    l.onIce(servers, source);
                } catch (Throwable t) {
                    Log.e(tag, "ice listener failed", t);
                }
            }
        };
        if (onMain && Looper.myLooper() != Looper.getMainLooper()) MAIN.post(r);
        else r.run();
    }

    /** SDK 的 IceServer（凭据 Tea 加密）→ WebRTC 的 IceServer；无 uri 的条目跳过。 */
    private static List<PeerConnection.IceServer> convert(List<IceServer> list) {
        List<PeerConnection.IceServer> out = new ArrayList<>();
        if (list == null) return out;
        for (IceServer s : list) {
            if (s == null || s.getUri() == null || s.getUri().length() == 0) continue;
            out.add(PeerConnection.IceServer.builder(s.getUri())
                    .setUsername(plain(s.getUsername()))
                    .setPassword(plain(s.getPassword()))
                    .createIceServer());
        }
        return out;
    }

    /** Falls back to the text itself when it is not a Tea ciphertext. */
    private static String plain(String s) {
        if (s == null) return "";
        String p = Tea.decrypt(s);
        return p != null ? p : s;
    }
}
