/*
 * Call signalling between peers (notify_type 2001). msg is the JSON text of the signal
 * ({type: offer/answer/candidate/bye/hangup/video_profile, ...}); an offer also names the caller
 * (name, topic), the further participants and the ICE servers to use.
 */
package com.jalnevo.qmsdk.common;

import com.qmzn.common.IceServer;
import com.qmzn.common.Notification;

import java.util.LinkedList;
import java.util.List;

public class WebRtcIIExpNotification extends Notification {
    private String msg;
    private String name;
    private String topic;
    private LinkedList<IceServer> iceServers;
    private List<Attendant> attendants;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public LinkedList<IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(LinkedList<IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    public List<Attendant> getAttendants() {
        return attendants;
    }

    public void setAttendants(List<Attendant> attendants) {
        this.attendants = attendants;
    }
}
