/*
 * Envelope for the feature signals (cast, NAS, APK push, zoom, WD): msg holds the feature's own
 * JSON, serialno the send time in ms, peer_uid the addressed peer.
 */
package com.qmzn.common.c2c;

import com.qmzn.common.Notification;

public class WebRtcNotification extends Notification {

    private long serialno;
    private String msg;
    private String peer_uid;

    public void setSerialno(long serialno) {
        this.serialno = serialno;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPeer_uid(String peer_uid) {
        this.peer_uid = peer_uid;
    }
}
