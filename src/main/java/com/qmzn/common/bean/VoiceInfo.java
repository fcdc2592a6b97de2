/*
 * Content of a voice message (JSON inside MsgInfo.msg_content): uploaded path and length.
 */
package com.qmzn.common.bean;

public class VoiceInfo {

    private String path;
    private int time;

    public void setPath(String path) {
        this.path = path;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
