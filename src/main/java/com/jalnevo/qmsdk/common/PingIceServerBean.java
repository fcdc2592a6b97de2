/*
 * One ICE server with its measured connect time in ms (500 = no answer).
 */
package com.jalnevo.qmsdk.common;

import com.qmzn.common.IceServer;

public class PingIceServerBean {
    private IceServer iceServer;
    private int time;

    public IceServer getIceServer() {
        return iceServer;
    }

    public void setIceServer(IceServer iceServer) {
        this.iceServer = iceServer;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
