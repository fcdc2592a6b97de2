/*
 * Stand-in for com.hihonor.push.sdk.HonorMessageService of the Honor Push SDK, which no registry here serves;
 * same names and signatures, only the members the app uses.
 */
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * A plain service: a message comes in only when the host (playing the phone's push system) starts it with
 * an intent; its extras, as a JSON object of strings, are the data of the HonorPushDataMsg handed on.
 */
public class HonorMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        JSONObject data = new JSONObject();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object v = extras.get(key);
                try {
                    if (v != null) data.put(key, String.valueOf(v));
                } catch (Exception ignored) {
                }
            }
        }
        HonorPushDataMsg msg = new HonorPushDataMsg();
        msg.setData(data.toString());
        onMessageReceived(msg);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(HonorPushDataMsg msg) {
    }

    public void onNewToken(String pushToken) {
    }
}
