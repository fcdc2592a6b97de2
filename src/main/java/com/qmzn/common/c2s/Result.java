/*
 * Every HTTP reply of the backend: retCode (1 ok, 3 not logged in, 4 no user, 9 kicked, 12 wrong
 * password) and data, the AES ciphertext of the answer.
 */
package com.qmzn.common.c2s;

public class Result {

    private int retCode;
    private String data;

    public int getRetCode() {
        return retCode;
    }

    public String getData() {
        return data;
    }
}
