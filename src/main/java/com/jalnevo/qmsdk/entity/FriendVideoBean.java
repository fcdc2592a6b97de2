/*
 * One peer of a monitoring call and the renderer its remote video goes to.
 */
package com.jalnevo.qmsdk.entity;

import com.qmzn.common.bean.FriendInfo;

import org.webrtc.SurfaceViewRenderer;

public class FriendVideoBean {

    private final FriendInfo friendInfo;
    private final SurfaceViewRenderer renderer;

    /**
     * extra: MonitoringCall always passes null; nothing is kept from it.
     */
    public FriendVideoBean(FriendInfo friendInfo, Object extra, SurfaceViewRenderer renderer) {
        this.friendInfo = friendInfo;
        this.renderer = renderer;
    }

    public FriendInfo getFriendInfo() {
        return friendInfo;
    }

    public SurfaceViewRenderer getRenderer() {
        return renderer;
    }
}
