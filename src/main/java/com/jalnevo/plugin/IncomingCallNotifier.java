/*
 * Shows and removes the notification for an incoming video, voice or silent-care call. When
 * lock-screen calling is on (a stored preference, default on), show also wakes the screen and
 * attaches a full-screen intent for MainActivity. showPending reposts under the same id as a
 * dismissible status notice. cancel stops ringing, releases the wake lock and removes the
 * notification. On Android 14 and later, if full-screen intents are blocked but overlay permission
 * is granted, the activity is started directly after a short delay. The static wake lock is shared
 * by show, wakeScreen and cancel.
 */
package com.jalnevo.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONObject;

import vip.ehomecare.yjh.phone.R;
import vip.ehomecare.yjh.phone.web.MainActivity;

public final class IncomingCallNotifier {
    /**
     * Channel settings cannot be changed by the app once the channel exists, and ensureChannel
     * only creates missing channels, so new sound or vibration settings need a new id.
     */
    private static final String CHANNEL = "yjh_incoming_call_2";
    /**
     * show and showPending post under this one id, so each replaces whatever the other posted.
     */
    private static final int NOTIFY_ID = 1001;

    /**
     * With FLAG_UPDATE_CURRENT, both methods reuse one PendingIntent for MainActivity, and the
     * latest call's extras win.
     */
    private static final int REQ_CODE = 1001;
    /**
     * Held from show until cancel or the next wakeScreen; at most one exists at a time.
     */
    private static PowerManager.WakeLock wakeLock;

    public static final String PREF_UI = "yjh_ui";
    public static final String KEY_LOCK_SCREEN_CALL = "lock_screen_call";

    private IncomingCallNotifier() {
    }

    /**
     * Defaults to enabled when the key is absent or reading preferences throws.
     */
    public static boolean lockScreenCallEnabled(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREF_UI, Context.MODE_PRIVATE)
                    .getBoolean(KEY_LOCK_SCREEN_CALL, true);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * apply() saves in the background; failures are ignored.
     */
    public static void setLockScreenCallEnabled(Context ctx, boolean enabled) {
        try {
            ctx.getSharedPreferences(PREF_UI, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_LOCK_SCREEN_CALL, enabled)
                    .apply();
        } catch (Throwable ignore) {
        }
    }

    public static void show(Context ctx, JSONObject data) {
        if (ctx == null) return;
        // Waking the screen and setting lock-screen mode happen before the notification is built,
        // so they take effect even if posting fails.
        boolean lockScreen = lockScreenCallEnabled(ctx);
        if (lockScreen) {
            wakeScreen(ctx);
            MainActivity.setCallLockScreenMode(true);
        }
        // Null data counts as a video call with the default title.
        boolean audio = data != null && data.optBoolean("audio");
        boolean silent = data != null && data.optBoolean("silent");
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            ensureChannel(ctx, nm);

            String caller = data == null ? "" : data.optString("name");
            if (caller == null || caller.length() == 0) caller = "视频通话";
            // silent takes precedence over audio, and audio over video.
            String body = silent ? "静默看护请求" : audio ? "邀请你语音通话" : "邀请你视频通话";

            Intent open = new Intent(ctx, MainActivity.class);
            // NEW_TASK is needed because ctx may not be an Activity; CLEAR_TOP with SINGLE_TOP
            // reuses a running MainActivity instead of stacking a new one.
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            open.putExtra("incoming", true);

            // FLAG_IMMUTABLE is added only from API 23, where it exists.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent fullIntent = PendingIntent.getActivity(ctx, REQ_CODE, open, piFlags);

            Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(ctx, CHANNEL)
                    : new Notification.Builder(ctx);
            // Ongoing and not auto-cancelled, so it stays until cancel or showPending replaces it.
            nb.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(caller)
                    .setContentText(body)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setShowWhen(true)
                    .setContentIntent(fullIntent);

            // The full-screen launch is requested only in lock-screen mode; otherwise this is a
            // plain notification.
            if (lockScreen) {
                nb.setFullScreenIntent(fullIntent, true);
            }

            nm.notify(NOTIFY_ID, nb.build());
            // The channel importance is logged as -1 below Android O or when the channel is
            // missing.
            Log.i("Yjh", "incoming notification posted, lockScreen=" + lockScreen
                    + " enabled=" + nm.areNotificationsEnabled()
                    + " channelImportance=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && nm.getNotificationChannel(CHANNEL) != null
                        ? nm.getNotificationChannel(CHANNEL).getImportance() : -1));
            if (lockScreen) {
                fallbackStartWhenFullScreenBlocked(ctx, nm, open);
            }
        } catch (Throwable t) {
            Log.w("Yjh", "show incoming notification failed", t);
        }
    }

    /**
     * Dismissible and auto-cancelled, with no wake lock and no full-screen intent. It does not
     * stop ringing or release the wake lock; cancel does that.
     */
    public static void showPending(Context ctx, String caller, String callState) {
        if (ctx == null) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            ensureChannel(ctx, nm);
            Intent open = new Intent(ctx, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent pending = PendingIntent.getActivity(ctx, REQ_CODE, open, piFlags);
            Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(ctx, CHANNEL)
                    : new Notification.Builder(ctx);
            nb.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(caller)
                    .setContentText(callState)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentIntent(pending);
            nm.notify(NOTIFY_ID, nb.build());
        } catch (Throwable t) {
            Log.w("Yjh", "show pending notification failed", t);
        }
    }

    /**
     * Ringing and the wake lock are released before the try, so they go even if removing the
     * notification fails, e.g. on a null ctx.
     */
    public static void cancel(Context ctx) {
        RingPlayer.stop();
        releaseWakeLock();
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFY_ID);
        } catch (Throwable ignore) {
        }
    }

    private static void fallbackStartWhenFullScreenBlocked(Context ctx, NotificationManager nm, final Intent intent) {
        // canUseFullScreenIntent is looked up by reflection; if the lookup or call fails, allowed
        // stays true and nothing more happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        boolean allowed = true;
        try {
            Object ret = nm.getClass().getMethod("canUseFullScreenIntent").invoke(nm);
            if (ret instanceof Boolean) allowed = (Boolean) ret;
        } catch (Throwable ignore) {
        }
        if (allowed) return;
        final Context app = ctx.getApplicationContext();
        boolean overlay = MainActivity.hasOverlayPermission(app);
        Log.i("Yjh", "fullscreen intent blocked, overlay=" + overlay
                + " -> " + (overlay ? "start activity fallback" : "notification only"));
        AppLog.add("[call] fullscreen blocked overlay=" + (overlay ? 1 : 0));
        // Without overlay permission the notification is the only signal.
        if (!overlay) return;
        // After 800 ms, skips the launch if MainActivity is already in front, e.g. the user tapped
        // the notification. Otherwise it starts from the application context, which the intent's
        // NEW_TASK flag permits.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.isInFront()) return;
                try {
                    app.startActivity(intent);
                } catch (Throwable t) {
                    Log.w("Yjh", "fallback start incoming page failed", t);
                }
            }
        }, 800);
    }

    private static void wakeScreen(Context ctx) {
        try {
            // Frees any earlier lock first so only one is held.
            releaseWakeLock();
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // ACQUIRE_CAUSES_WAKEUP turns the screen on; ON_AFTER_RELEASE keeps it on briefly
            // after release.
            wakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "yjh:incoming-call");
            // Not reference-counted, so a single release frees it.
            wakeLock.setReferenceCounted(false);
            // Auto-releases after 10 seconds even if cancel is never called.
            wakeLock.acquire(10_000L);
        } catch (Throwable t) {
            Log.w("Yjh", "wakeScreen failed", t);
        }
    }

    private static void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable ignore) {
        }
        wakeLock = null;
    }

    private static void ensureChannel(Context ctx, NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // An existing channel is left as it is.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "来电", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("设备端/好友发起的视频或语音呼叫");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        // Starts at once, vibrates 800 ms, pauses 400 ms, then vibrates 800 ms.
        ch.setVibrationPattern(new long[]{0, 800, 400, 800});
        // The channel plays no sound; ringing is stopped separately through RingPlayer in cancel.
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }
}
