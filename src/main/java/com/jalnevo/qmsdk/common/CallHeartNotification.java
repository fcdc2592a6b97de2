/*
 * Call heartbeat (notify_type 1015) sent every 5 s to each peer of a call; a device adds its
 * status in dev_status.
 */
package com.jalnevo.qmsdk.common;

import com.qmzn.common.Notification;

public class CallHeartNotification extends Notification {
    private String dev_status;

    public String getDev_status() {
        return dev_status;
    }

    public void setDev_status(String dev_status) {
        this.dev_status = dev_status;
    }
}
