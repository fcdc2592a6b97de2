/*
 * Body of /app/init (form field init_info, plain JSON): the app's AES key and IV, each wrapped by
 * CipherUtil.makeRSABlock; encrypt_type 1 names that scheme.
 */
package com.qmzn.common.c2s;

public class InitSession {

    private int encrypt_type;
    private String key;
    private String iv;

    public void setEncrypt_type(int encrypt_type) {
        this.encrypt_type = encrypt_type;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }
}
