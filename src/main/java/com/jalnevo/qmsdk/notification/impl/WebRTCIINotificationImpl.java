/*
 * Call signalling from a peer (notify_type 2001). The msg JSON names the step: an offer registers
 * the caller (and the further participants it names) with CallUtils and hands it the SDP; answer
 * and candidate go on to the peer's connection; bye ends the peer's leg or, for the last peer, the
 * call; hangup ends the whole call of its group; video_profile asks for a smaller or larger stream.
 */
package com.jalnevo.qmsdk.notification.impl;

import android.util.Log;

import com.qmzn.common.IceServer;
import com.qmzn.common.bean.FriendInfo;
import com.qmzn.common.plugincommon.HostApplicationItf;
import com.qmzn.plugincommon.NotificationProcessItf;
import com.qmzn.util.JsonUtils;
import com.jalnevo.qmsdk.apprtc.CallUtils;
import com.jalnevo.qmsdk.common.Attendant;
import com.jalnevo.qmsdk.common.WebRtcIIExpNotification;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class WebRTCIINotificationImpl implements NotificationProcessItf {
    private static final String TAG = "WebRTCIINotification";
    // hangUp 的日志标记: 对端 bye / 对端结束整个群组
    private static final int TAG_REMOTE_BYE = 4;
    private static final int TAG_REMOTE_HANGUP = 5;

    @Override
    public void process(String json) {
        WebRtcIIExpNotification n = (WebRtcIIExpNotification) JsonUtils.jsonToBean(json, WebRtcIIExpNotification.class);
        if (n == null || n.getMsg() == null) {
            Log.w(TAG, "not a call signal: " + json);
            return;
        }
        JSONObject msg;
        try {
            msg = new JSONObject(n.getMsg());
        } catch (JSONException e) {
            Log.w(TAG, "bad msg: " + n.getMsg());
            return;
        }
        long uid = senderOf(n);
        String type = msg.optString("type");
        if (uid == 0) {
            Log.w(TAG, "unknown sender of " + type);
            return;
        }
        SdkInterfaceManager.getHostApplicationItf().addlog("rev " + type + " from " + uid);
        CallUtils cu = CallUtils.getInst();
        switch (type) {
            case "offer":
                onOffer(cu, uid, n, msg);
                break;
            case "answer":
                cu.onRemoteDescription(uid, new SessionDescription(SessionDescription.Type.ANSWER, msg.optString("sdp")));
                break;
            case "candidate":
                cu.onRemoteIceCandidate(uid, new IceCandidate(msg.optString("id"), msg.optInt("label"), msg.optString("candidate")));
                break;
            case "bye": {
                FriendInfo f = cu.getPeerInfoById(uid);
                if (f == null) {
                    Log.i(TAG, "bye from " + uid + " who is not in the call");
                    return;
                }
                // 与 onChannelClose 同一规则: 只剩这一方(加待接入者)时结束整个通话
                if (cu.getPeer_info_list().size() <= 1 + cu.getRev_attent().size())
                    cu.hangUp(TAG_REMOTE_BYE);
                else
                    cu.hangUp(f, TAG_REMOTE_BYE);
                break;
            }
            case "hangup": {
                String groupId = msg.optString("groupId");
                if (cu.getPeerInfoById(uid) == null || (groupId.length() > 0 && !groupId.equals(cu.getGroupId()))) {
                    Log.i(TAG, "hangup of another call, group " + groupId);
                    return;
                }
                cu.hangUp(TAG_REMOTE_HANGUP);
                break;
            }
            case "video_profile":
                cu.applyPeerVideoProfile(uid, msg.optString("level"));
                break;
            default:
                Log.w(TAG, "unknown signal type " + type);
        }
    }

    /**
     * Registers the caller as a peer, keeps its offer until the call is accepted, then reports the
     * invite through onRemoteDescription.
     */
    private void onOffer(CallUtils cu, long uid, WebRtcIIExpNotification n, JSONObject msg) {
        HostApplicationItf host = SdkInterfaceManager.getHostApplicationItf();
        FriendInfo caller = findPeer(uid, n);
        if (caller == null || caller.getTopic_tome() == null || caller.getTopic_tome().length() == 0) {
            Log.w(TAG, "offer from " + uid + " without a topic to answer to");
            return;
        }
        // 空闲时来的新呼叫: 重新打开挂断闸门, 记下群组和是否监控呼叫
        if (cu.getPeer_info_list().isEmpty()) {
            cu.setHungup(false);
            cu.setMonitoringCall("1".equals(msg.optString("isMcall")));
        }
        String groupId = msg.optString("groupId");
        if (groupId.length() > 0 && (cu.getGroupId() == null || cu.getGroupId().length() == 0))
            cu.setGroupId(groupId);
        cu.addPeerInfo(caller);
        cu.setRev_offer_uid(uid);

        // 同一呼叫里的其他参与者
        List<Attendant> attendants = n.getAttendants();
        if (attendants != null && attendants.size() > 0) {
            long me = host.get_me() == null ? 0 : host.get_me().getId();
            List<Attendant> others = new ArrayList<>();
            for (Attendant a : attendants) {
                if (a == null || a.getUid() == me || a.getUid() == uid)
                    continue;
                FriendInfo f = findPeer(a.getUid(), null);
                if (f != null)
                    cu.addPeerInfo(f);
                others.add(a);
            }
            cu.setRev_attent(others);
        }

        LinkedList<IceServer> ice = n.getIceServers();
        if (ice == null)
            ice = cu.getIceServers();
        if (ice == null && host.get_me() != null)
            ice = host.get_me().getIceServers();
        cu.setSignalingParameters(uid, ice, new SessionDescription(SessionDescription.Type.OFFER, msg.optString("sdp")));
        cu.onRemoteDescription(uid, new SessionDescription(SessionDescription.Type.OFFER, msg.optString("sdp")));
    }

    /**
     * The sender's uid, or when a message lacks it, the uid of the peer or friend with its topic.
     */
    private long senderOf(WebRtcIIExpNotification n) {
        if (n.getSenderUid() != 0)
            return n.getSenderUid();
        String topic = n.getTopic();
        if (topic == null || topic.length() == 0)
            return 0;
        for (FriendInfo f : CallUtils.getInst().getPeer_info_list()) {
            if (topic.equals(f.getTopic_tome()))
                return f.getFriend_id();
        }
        List<FriendInfo> friends = SdkInterfaceManager.getHostApplicationItf().get_friendList();
        if (friends != null) {
            for (FriendInfo f : friends) {
                if (topic.equals(f.getTopic_tome()))
                    return f.getFriend_id();
            }
        }
        return 0;
    }

    /**
     * The uid as a peer of the current call, else from the friend list, else (for an offer) as
     * the message names it.
     */
    private FriendInfo findPeer(long uid, WebRtcIIExpNotification n) {
        FriendInfo f = CallUtils.getInst().getPeerInfoById(uid);
        if (f != null)
            return f;
        List<FriendInfo> friends = SdkInterfaceManager.getHostApplicationItf().get_friendList();
        if (friends != null) {
            for (FriendInfo fi : friends) {
                if (fi != null && fi.getFriend_id() == uid)
                    return fi;
            }
        }
        if (n == null || n.getTopic() == null)
            return null;
        try {
            JSONObject j = new JSONObject();
            j.put("friend_id", uid);
            j.put("topic_tome", n.getTopic());
            j.put("user_name", n.getName());
            return (FriendInfo) JsonUtils.jsonToBean(j.toString(), FriendInfo.class);
        } catch (JSONException e) {
            return null;
        }
    }
}
