/*
 * Message.obj of a finished image download: the URL asked for and the decoded bitmap.
 */
package com.qmzn.plugincommon;

import android.graphics.Bitmap;

public class FileDeliver {

    private String url;
    private Bitmap file;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFile(Bitmap file) {
        this.file = file;
    }
}
