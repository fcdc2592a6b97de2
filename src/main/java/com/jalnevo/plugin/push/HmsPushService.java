/*
 * Forwards Huawei HMS push callbacks to VendorPush under the Huawei tag: both onNewToken overloads
 * report the same token and ignore the bundle, and each message's data map goes on for topic
 * extraction.
 */
package com.jalnevo.plugin.push;

import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

/**
 * 华为推送服务：新 token 与收到的消息统一交给 VendorPush 处理。
 */
public class HmsPushService extends HmsMessageService {

    @Override
    public void onNewToken(String token) {
        VendorPush.onToken(this, VendorPush.VENDOR_HUAWEI, token);
    }

    @Override
    public void onNewToken(String token, Bundle bundle) {
        VendorPush.onToken(this, VendorPush.VENDOR_HUAWEI, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) return;
        // Failures while reading or forwarding the data are only logged, so they never escape the
        // callback.
        try {
            Map<String, String> data = remoteMessage.getDataOfMap();
            VendorPush.onMessage(this, VendorPush.VENDOR_HUAWEI, data);
        } catch (Throwable e) {
            Log.w("YjhVendorPush", "huawei message parse failed: " + e);
        }
    }
}
