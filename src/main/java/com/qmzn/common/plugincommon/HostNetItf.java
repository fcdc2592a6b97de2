/*
 * The network side the SDK reaches through SdkInterfaceManager: peer messages by MQTT topic,
 * encrypted requests and uploads to the backend, silent login. Answers arrive on the Handler set
 * with setProcessor.
 */
package com.qmzn.common.plugincommon;

import android.graphics.Bitmap;
import android.os.Handler;

import com.qmzn.common.Notification;

import java.io.File;

public interface HostNetItf {

    void c2c_cmd_bytopic(String topic, Notification notification);

    void c2s_cmd(String url, String key, Object body, ResultCallback callback);

    void c2s_uploadFile(Bitmap bitmap, ResultCallback callback, String url);

    void c2s_uploadFile(File file, ResultCallback callback);

    void autologin(String tel, String pwd, ResultCallback callback);

    void setProcessor(Handler handler);
}
