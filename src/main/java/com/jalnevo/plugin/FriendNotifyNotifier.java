/*
 * Posts and cancels a single high-priority notification that reopens MainActivity when tapped.
 * show creates the notification channel on first use on API 26 and later, builds a PendingIntent
 * and the notification, and posts it under a fixed id, so each call replaces the previous
 * notification. cancel removes it by the same id. Failures are logged or swallowed rather than
 * thrown.
 */
package com.jalnevo.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import vip.ehomecare.yjh.phone.R;
import vip.ehomecare.yjh.phone.web.MainActivity;

public final class FriendNotifyNotifier {

    /**
     * Channel id. ensureChannel skips creation once the channel exists, so the importance and
     * vibration set at creation stay fixed afterwards.
     */
    private static final String CHANNEL = "yjh_friend_request";
    private static final int NOTIFY_ID = 1101;
    private static final int REQ_CODE = 1101;

    private FriendNotifyNotifier() {}

    /**
     * A null or empty title falls back to a default title, and a null text becomes an empty
     * string.
     */
    public static void show(Context ctx, String title, String text) {
        if (ctx == null) return;
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            ensureChannel(nm);

            Intent open = new Intent(ctx, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the stack
            // instead of stacking another one. NEW_TASK is needed because ctx need not be an
            // Activity.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With the fixed request code and UPDATE_CURRENT, repeated calls update one
            // PendingIntent rather than creating new ones. FLAG_IMMUTABLE is only available from
            // API 23.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(ctx, REQ_CODE, open, piFlags);

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(ctx, CHANNEL);
            } else {
                builder = new Notification.Builder(ctx);
            }
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title == null || title.length() == 0 ? "好友申请" : title)
                    .setContentText(text == null ? "" : text)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setContentIntent(pi);

            // Reusing NOTIFY_ID replaces any notification still shown from an earlier call.
            nm.notify(NOTIFY_ID, builder.build());
            Log.i("Yjh", "friend notify posted, enabled=" + nm.areNotificationsEnabled());
        } catch (Throwable t) {
            Log.w("Yjh", "show friend notification failed", t);
        }
    }

    /**
     * A null ctx throws inside the try and is swallowed, so cancel never fails its caller.
     */
    public static void cancel(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFY_ID);
        } catch (Throwable ignored) {}
    }

    private static void ensureChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "好友申请", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("老版家庭端添加家属后，手机端的申请提醒");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }
}
