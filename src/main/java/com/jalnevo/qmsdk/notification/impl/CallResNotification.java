/*
 * Tells the other peers of a call (notify_type 4010) that friendId accepted the call of groupId.
 */
package com.jalnevo.qmsdk.notification.impl;

import com.qmzn.common.Notification;

public class CallResNotification extends Notification {
    private String friendId;
    private String groupId;

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
