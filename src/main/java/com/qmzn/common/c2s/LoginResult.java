/*
 * Decrypted data of the /app/login reply: the session id and the user record (user[0]).
 */
package com.qmzn.common.c2s;

import com.qmzn.common.bean.UserInfo;

import java.util.List;

public class LoginResult {

    private String sessionid;
    private List<UserInfo> user;

    public String getSessionid() {
        return sessionid;
    }

    public List<UserInfo> getUser() {
        return user;
    }
}
