/*
 * Stand-in for com.hihonor.push.sdk.HonorPushDataMsg of the Honor Push SDK, which no registry here serves;
 * same names and signatures, only the members the app uses.
 */
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
