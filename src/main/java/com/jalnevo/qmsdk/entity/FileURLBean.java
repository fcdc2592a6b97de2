/*
 * Reply of a file upload (/app/user/uploadfile): the server path of the stored file.
 */
package com.jalnevo.qmsdk.entity;

public class FileURLBean {

    private String url;

    public String getUrl() {
        return url;
    }
}
