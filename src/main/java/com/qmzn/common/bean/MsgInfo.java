/*
 * A chat message as posted to /app/user/pushmsg: content, type (1 text, 2 voice, 3 photo/file),
 * local time "yyyy-MM-dd HH:mm:ss", sender and receiver ids.
 */
package com.qmzn.common.bean;

public class MsgInfo {

    private String msg_content;
    private int msg_type;
    private String time;
    private long sender_uid;
    private long receiver_uid;

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSender_uid(long sender_uid) {
        this.sender_uid = sender_uid;
    }

    public void setReceiver_uid(long receiver_uid) {
        this.receiver_uid = receiver_uid;
    }
}
