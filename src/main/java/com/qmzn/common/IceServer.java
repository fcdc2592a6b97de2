/*
 * One ICE server as the backend sends it ({uri, username, password}), e.g. "turn:host:port".
 * password is public because the SDK reads it directly.
 */
package com.qmzn.common;

public class IceServer implements Cloneable {

    private String uri;
    private String username;
    public String password;

    public IceServer(String uri, String username, String password) {
        this.uri = uri;
        this.username = username;
        this.password = password;
    }

    public String getUri() {
        return uri;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public IceServer clone() {
        try {
            return (IceServer) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cloneable 已实现, 不会发生
            throw new AssertionError(e);
        }
    }
}
