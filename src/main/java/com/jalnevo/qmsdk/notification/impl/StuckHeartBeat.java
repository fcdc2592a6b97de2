/*
 * Call heartbeat from a peer (notify_type 1015): the peer is alive, so its missed-beat count goes
 * back to 0; a device also reports its status.
 */
package com.jalnevo.qmsdk.notification.impl;

import android.util.Log;

import com.qmzn.plugincommon.NotificationProcessItf;
import com.qmzn.util.JsonUtils;
import com.jalnevo.qmsdk.apprtc.CallUtils;
import com.jalnevo.qmsdk.common.CallHeartNotification;

public class StuckHeartBeat implements NotificationProcessItf {
    private static final String TAG = "StuckHeartBeat";

    @Override
    public void process(String json) {
        CallHeartNotification n = (CallHeartNotification) JsonUtils.jsonToBean(json, CallHeartNotification.class);
        if (n == null || n.getSenderUid() == 0) {
            Log.w(TAG, "heartbeat without sender: " + json);
            return;
        }
        long uid = n.getSenderUid();
        // 只重置仍在通话中的对端, 已挂断的不再加回计时表
        if (CallUtils.getHeartNumMap().containsKey(uid))
            CallUtils.setiHeartNum(uid, 0);
        if (n.getDev_status() != null)
            CallUtils.getInst().setDev_state(uid, n.getDev_status());
    }
}
