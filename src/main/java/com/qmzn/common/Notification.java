/*
 * Base of every message sent peer to peer over MQTT: JSON {notify_type, senderUid}. Subclasses add
 * their own fields, which Gson writes next to these.
 */
package com.qmzn.common;

public class Notification {

    private int notify_type;
    private long senderUid;

    public void setNotify_type(int notify_type) {
        this.notify_type = notify_type;
    }

    public long getSenderUid() {
        return senderUid;
    }

    public void setSenderUid(long senderUid) {
        this.senderUid = senderUid;
    }
}
