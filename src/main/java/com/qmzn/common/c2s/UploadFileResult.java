/*
 * Reply of an upload: the URL of the stored file.
 */
package com.qmzn.common.c2s;

public class UploadFileResult {

    private String url;

    public String getUrl() {
        return url;
    }
}
