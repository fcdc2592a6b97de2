/*
 * One further participant named in an offer: its uid and a flag telling whether this side must
 * send it an offer (null, "" or "SENDOFFER").
 */
package com.jalnevo.qmsdk.common;

public class Attendant {
    private long uid;
    private String flag;

    public long getUid() {
        return uid;
    }

    public String getFlag() {
        return flag;
    }
}
