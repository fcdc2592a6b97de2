/*
 * Forwards Honor push callbacks to VendorPush under the Honor tag, turning each message's JSON
 * string payload into the flat string map that VendorPush.onMessage expects.
 */
package com.jalnevo.plugin.push;

import android.util.Log;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 荣耀离线推送服务。
 */
public class HonorPushService extends HonorMessageService {

    @Override
    public void onNewToken(String token) {
        VendorPush.onToken(this, VendorPush.VENDOR_HONOR, token);
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg msg) {
        if (msg == null || msg.getData() == null) return;
        try {
            JSONObject jo = new JSONObject(msg.getData());
            Map<String, String> data = new HashMap<>();
            Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                String k = it.next();
                // optString turns numbers and nested objects into their string form, so a nested
                // JSON topic stays a string that extractTopic can parse later.
                data.put(k, jo.optString(k, ""));
            }
            VendorPush.onMessage(this, VendorPush.VENDOR_HONOR, data);
        } catch (Throwable e) {
            Log.w("YjhVendorPush", "honor message parse failed: " + e);
        }
    }
}
