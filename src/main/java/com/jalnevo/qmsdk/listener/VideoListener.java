/*
 * Call events by peer uid, as CallUtils sends them through App.getInst().getXJBCallBack(); set with
 * QMCoreApi.registVideoListener. uid is the peer's decimal id, "" for "all peers".
 */
package com.jalnevo.qmsdk.listener;

import com.qmzn.common.bean.FriendInfo;

import java.util.List;

public interface VideoListener {

    void connected(FriendInfo f);

    void onAccept(String uid);

    void onBye(String uid);

    void onInvite(String uid, List<FriendInfo> peers);
}
