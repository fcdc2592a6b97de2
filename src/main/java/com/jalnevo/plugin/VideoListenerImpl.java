/*
 * The SDK's call listener (QMCoreApi.registVideoListener): forwards the uid-side call events to
 * the page as call.incoming / call.connected / call.accepted / call.bye. An incoming call is kept
 * as YjhCore's pending incoming call (callId = the caller's uid) and, when MainActivity is not in
 * front, announced with the incoming-call notification and ringtone. A connect or a bye of that
 * call (or a bye of all) takes the notification and ringtone down again; a bye also drops the
 * pending call and leaves the lock-screen mode. A bye of one party of a multi-party call removes
 * that party's tile from the call's RtcSurfaceHost.
 */
package com.jalnevo.plugin;

import android.content.Context;
import android.util.Log;

import com.qmzn.common.bean.FriendInfo;
import com.jalnevo.qmsdk.apprtc.CallUtils;
import com.jalnevo.qmsdk.listener.VideoListener;

import org.json.JSONObject;

import java.util.List;

import vip.ehomecare.yjh.phone.web.MainActivity;

public class VideoListenerImpl implements VideoListener {

    private static final String TAG = "YjhCall";

    // 当前通话的视频视图 (JsBridge 给): 多方通话中一方挂断时去掉它的小窗
    public static volatile RtcSurfaceHost callSurface;

    @Override
    public void onInvite(String uid, List<FriendInfo> peers) {
        String id = uid == null ? "" : uid;
        String name = nameOf(find(id, peers));
        Log.i(TAG, "onInvite uid=" + id);
        JSONObject p = YjhCore.payload("callId", id);
        try {
            p.put("uid", id);
            p.put("name", name);
        } catch (Throwable ignored) {}
        YjhCore core = YjhCore.get();
        core.setPendingIncoming(p);
        core.emit(YjhCore.EV_CALL_INCOMING, p);
        if (!MainActivity.isInFront()) {
            Context ctx = core.app();
            IncomingCallNotifier.show(ctx, YjhCore.payload("name", name));
            RingPlayer.startIncoming(ctx);
        }
    }

    @Override
    public void connected(FriendInfo f) {
        String id = f == null ? "" : String.valueOf(f.getFriend_id());
        Log.i(TAG, "connected uid=" + id);
        // 已接通: 停止来电提醒
        if (isPendingCall(id)) stopAlert();
        JSONObject p = YjhCore.payload("uid", id);
        try { p.put("name", nameOf(f)); } catch (Throwable ignored) {}
        YjhCore.get().emit(YjhCore.EV_CALL_CONNECTED, p);
    }

    @Override
    public void onAccept(String uid) {
        Log.i(TAG, "onAccept uid=" + uid);
        YjhCore.get().emit(YjhCore.EV_CALL_ACCEPTED, YjhCore.payload("uid", uid == null ? "" : uid));
    }

    /** uid 为空表示全部挂断. */
    @Override
    public void onBye(String uid) {
        String id = uid == null ? "" : uid;
        Log.i(TAG, "onBye uid=" + id);
        if (id.length() == 0 || isPendingCall(id)) {
            stopAlert();
            YjhCore.get().consumePendingIncoming();
            MainActivity.setCallLockScreenMode(false);
        }
        RtcSurfaceHost s = callSurface;
        if (id.length() > 0 && s != null) s.detachPeer(CallUtils.getInst().getmContext(), Long.parseLong(id));
        YjhCore.get().emit(YjhCore.EV_CALL_BYE, YjhCore.payload("uid", id));
    }

    // 没有待接来电, 或待接来电就是这一路
    private static boolean isPendingCall(String id) {
        JSONObject pending = YjhCore.get().peekPendingIncoming();
        return pending == null || id.equals(pending.optString("callId"));
    }

    private static void stopAlert() {
        RingPlayer.stop();
        Context ctx = YjhCore.get().app();
        if (ctx != null) IncomingCallNotifier.cancel(ctx);
    }

    private static FriendInfo find(String uid, List<FriendInfo> peers) {
        if (peers == null) return null;
        for (FriendInfo f : peers) {
            if (f != null && uid.equals(String.valueOf(f.getFriend_id()))) return f;
        }
        return null;
    }

    // 备注名优先, 其次用户名
    private static String nameOf(FriendInfo f) {
        if (f == null) return "";
        String alias = f.getFriend_alias_name();
        if (alias != null && alias.length() > 0) return alias;
        return f.getUser_name() == null ? "" : f.getUser_name();
    }
}
