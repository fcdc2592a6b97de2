/*
 * The foreground service that HostAppImp.startKeepAlive starts on the SDK's deamon hooks, so the
 * process (MQTT and the upush side channel) stays alive in the background. It only puts itself in
 * the foreground with a small, low-importance notification and asks to be restarted if killed.
 */
package com.jalnevo.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import vip.ehomecare.yjh.phone.R;

public class YjhKeepAliveService extends Service {

    private static final String TAG = "YjhKeepAlive";
    private static final String CHANNEL = "yjh_keep_alive";
    private static final int NOTIFY_ID = 1301;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService 之后须尽快 startForeground
        try {
            startForeground(NOTIFY_ID, buildNotification());
            Log.i(TAG, "keep alive in foreground");
        } catch (Throwable t) {
            Log.e(TAG, "startForeground failed", t);
        }
        return START_STICKY;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, "后台连接", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("保持连接以接收来电")
                .setOngoing(true);
        return b.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
