/*
 * The SDK's network side: peer messages over MQTT (C2CMessageUtil), encrypted requests and
 * uploads to the main server (Utilities, UpLoadUtil) and the silent login. Answers come back to
 * the ResultCallback on the looper of the processor Handler (the main looper until one is set),
 * through a ResultHandler, so result code 3 re-logs in and replays the request, and 4, 9 and 12
 * clear the login state before the callback hears of them.
 */
package com.jalnevo.qmsdk.plugin;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.qmzn.common.Notification;
import com.qmzn.common.plugincommon.HostNetItf;
import com.qmzn.common.plugincommon.ResultCallback;
import com.jalnevo.qmsdk.QMCoreApi;
import com.jalnevo.qmsdk.common.util.UpLoadUtil;
import com.jalnevo.qmsdk.handler.ResultHandler;
import com.jalnevo.qmsdk.net.C2CMessageUtil;
import com.jalnevo.qmsdk.net.Utilities;

import java.io.File;

public class HostNetImp implements HostNetItf {

    private volatile Looper looper = Looper.getMainLooper();

    @Override
    public void c2c_cmd_bytopic(String topic, Notification notification) {
        C2CMessageUtil.sendmsgbytopic(topic, notification);
    }

    @Override
    public void c2s_cmd(String url, String key, Object body, ResultCallback callback) {
        if (!Utilities.doPost(url, key, body, handler(callback))) {
            callback.onError(1000);
        }
    }

    @Override
    public void c2s_uploadFile(Bitmap bitmap, ResultCallback callback, String url) {
        ResultHandler h = handler(callback);
        // 重登后 ResultHandler 按 url/key/obj 重传: key 为上传路径, obj 为位图
        h.setUrl(Utilities.FLAG_UPLOAD_BMP_FILE);
        h.setKey(url);
        h.setObj(bitmap);
        h.setVisitTime(System.currentTimeMillis());
        Utilities.uploadFile(bitmap, h, url);
    }

    @Override
    public void c2s_uploadFile(File file, ResultCallback callback) {
        UpLoadUtil.uploadFile(file, handler(callback));
    }

    /**
     * New session, then login with tel and password; the callback hears the login's answer.
     */
    @Override
    public void autologin(final String tel, final String pwd, final ResultCallback callback) {
        QMCoreApi.loginService(tel, pwd, new ResultCallback() {
            @Override
            public void processMessage(String msg) {
                QMCoreApi.loginUser(tel, pwd, callback);
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    @Override
    public void setProcessor(Handler handler) {
        looper = handler.getLooper();
    }

    private ResultHandler handler(final ResultCallback callback) {
        return new ResultHandler(looper) {
            @Override
            public void processMessage(String msg) {
                callback.processMessage(msg);
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        };
    }
}
