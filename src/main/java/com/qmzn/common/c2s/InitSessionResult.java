/*
 * Decrypted data of the /app/init reply.
 */
package com.qmzn.common.c2s;

public class InitSessionResult {

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
