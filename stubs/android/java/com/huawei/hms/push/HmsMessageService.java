/*
 * Stand-in for com.huawei.hms.push.HmsMessageService of the Huawei HMS Push SDK, which no registry here serves;
 * same names and signatures, only the members the app uses.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A plain service: a message comes in only when the host (playing the phone's push system) starts it with
 * an intent, whose extras become the RemoteMessage handed to onMessageReceived.
 */
public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) onMessageReceived(new RemoteMessage(intent.getExtras()));
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onNewToken(String token, Bundle bundle) {
    }
}
