/*
 * Decrypted data of /app/user/retrieveiceserver.
 */
package com.qmzn.common.c2s;

import com.qmzn.common.IceServer;

import java.util.LinkedList;

public class IceServerInfo {

    // 回复中没有 iceServers 时保持空表
    private LinkedList<IceServer> iceServers = new LinkedList<IceServer>();

    /**
     * Returns the live list; changes made through it change this object.
     */
    public LinkedList<IceServer> getIceServers() {
        return iceServers;
    }

    /**
     * Keeps the given reference. Passing null replaces the default empty list, so getIceServers
     * then returns null.
     */
    public void setIceServers(LinkedList<IceServer> iceServers) {
        this.iceServers = iceServers;
    }
}
