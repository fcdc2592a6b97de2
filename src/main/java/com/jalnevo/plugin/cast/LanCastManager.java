/*
 * Coordinates starting and stopping a cast from the plugin side. It remembers the caller's
 * Callback and reuses a cached screen-capture grant when one is valid; otherwise it starts the
 * cast service with a prepare action and opens the permission activity. The permission result
 * comes back through onPermissionResult, which stores the grant in CastProjection and hands it to
 * the attached service or starts a new one. The service reports back through attachService,
 * detachService and markActive, and finish delivers the stored callback at most once. The
 * starting, permissionPending and permissionWanted flags keep overlapping starts, stops and
 * permission results from asking twice or reporting to a cancelled caller.
 */
package com.jalnevo.plugin.cast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalnevo.plugin.AppLog;
import com.jalnevo.plugin.YjhCore;

/** Plugin-facing cast coordinator. */
public final class LanCastManager {
    /**
     * Receives the outcome of start: true with a null reason, or false with a user-facing reason
     * string.
     */
    public interface Callback { void onResult(boolean ok, String reason); }

    private static final String TAG = "LanCast";
    private static Context app;
    private static LanCastService service;
    private static boolean active;
    private static long activeStartAt;
    private static String lastError = "";
    private static Callback pending;
    /**
     * True from the moment a start is under way until markActive, stop, or the 15-second timer
     * after a granted permission clears it; start treats it the same as active.
     */
    private static boolean starting;
    /**
     * True while the permission activity is expected to answer; it blocks a second dialog for up
     * to 90 seconds.
     */
    private static boolean permissionPending;
    /**
     * True while a permission result should start casting; stop and finish clear it, so a late
     * result is treated as cancelled.
     */
    private static boolean permissionWanted;
    private static long permissionStartedAt;
    private static MediaProjection projection;
    private static int permissionResultCode;
    private static Intent permissionData;
    /**
     * Session id from the caller, forwarded to the service on every start; null becomes empty.
     */
    private static String castSession = "";
    /**
     * Longest image side for the cast, always stored after normalizeMaxSide; defaults to 1080.
     */
    private static int maxSide = 1080;

    private LanCastManager() {}

    /**
     * Keeps only the application context, so holding it in a static field doesn't pin an Activity.
     */
    static synchronized void init(Context ctx) {if (app == null && ctx != null) app = ctx.getApplicationContext();}
    static synchronized void attachService(LanCastService s) {service = s;}
    static synchronized void detachService(LanCastService s) {
        // Only the service that attached may detach, so an older instance shutting down late can't
        // clear a newer one.
        if (service == s) service = null;
    }
    public static synchronized boolean isActive() {return active;}
    public static synchronized String lastError() {return lastError == null ? "" : lastError;}
    public static synchronized long activeStartAt() {return activeStartAt;}
    /**
     * Hands the stored projection out at most once by clearing the field.
     */
    static synchronized MediaProjection takeProjection() {
        MediaProjection p = projection; projection = null; return p;
    }
    static synchronized void markActive(boolean value) {
        active = value; starting = false;
        if (value) {
            activeStartAt = System.currentTimeMillis();
            // Becoming active completes any waiting start with success.
            if (pending != null) finish(true, null);
        } else activeStartAt = 0;
    }
    static synchronized int currentMaxSide() {return maxSide;}

    public static void start(Activity activity, String name, long uid, int requestedMaxSide,
                             String session, Callback callback)
    {
        init(activity);
        // A second start while casting or starting reports success at once and launches nothing.
        if (isActive() || starting) {callback.onResult(true, null);return;}
        int side = normalizeMaxSide(requestedMaxSide);
        synchronized (LanCastManager.class) {
            // The decision and all state updates happen under one lock, so a concurrent stop or
            // permission result sees a consistent set of flags.
            if (CastProjection.hasGrant()) {
                permissionPending = false;permissionWanted = false;starting = true;
                pending = callback;lastError = "";
                maxSide = side;castSession = session == null ? "" : session;
                Log.i(TAG, "reuse projection grant, skip permission dialog");
                AppLog.add("cast: reuse grant, skip permission");
            } else {
                // While a permission request is pending, do not ask again; the guard is cleared by
                // the permission result or after a 90s grace period.
                if (permissionPending) {
                    pending = callback;
                    long pendingMs = System.currentTimeMillis() - permissionStartedAt;
                    Log.i(TAG, "permission already pending " + pendingMs + "ms, do not ask again");
                    // Within 90 seconds the new callback replaces the old one and the method
                    // returns; after that the guard counts as stale and a fresh request is made.
                    // Example: pending for 30 000 ms returns, pending for 95 000 ms asks again.
                    if (pendingMs < 90_000L) return;
                    permissionPending = false;
                }
                // Mark before launching services.
                permissionPending = true;permissionWanted = true;
                permissionStartedAt = System.currentTimeMillis();pending = callback;lastError = "";
                maxSide = side;castSession = session == null ? "" : session;
            }
        }
        // With a reusable grant, the service gets the start action and no dialog is shown; the
        // stored callback is completed later by markActive or finish.
        if (CastProjection.hasGrant()) {
            startService(activity, LanCastService.ACTION_START, name, uid, side, castSession);
            return;
        }

        // The service is started with the prepare action before the permission activity opens; if
        // either launch fails, the start ends through finish with a reason.
        Intent prepare = new Intent(activity, LanCastService.class)
                .setAction(LanCastService.ACTION_PREPARE)
                .putExtra("name", name).putExtra("uid", uid)
                .putExtra("session", castSession).putExtra("maxSide", side);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(prepare);
            else activity.startService(prepare);
        } catch (Throwable e) {
            Log.e(TAG, "start prepare service failed", e);
            finish(false, "投屏服务启动失败：" + e);
            return;
        }
        try {
            activity.startActivity(new Intent(activity, LanCastPermissionActivity.class));
            AppLog.add("cast permission ask");
        } catch (Throwable e) {
            Log.e(TAG, "open cast permission activity failed", e);
            finish(false, "无法打开投屏授权页：" + e);
        }
    }

    private static void startService(Activity activity, String action, String name, long uid,
                                    int side, String session)
    {
        Intent intent = new Intent(activity, LanCastService.class)
                .setAction(action).putExtra("name", name).putExtra("uid", uid)
                .putExtra("session", session).putExtra("maxSide", side);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent);
            else activity.startService(intent);
        } catch (Throwable e) {
            Log.e(TAG, "start cast service failed", e);
            finish(false, "投屏服务启动失败：" + e);
        }
    }

    static void onPermissionResult(int resultCode, Intent data) {
        // The guard is dropped first, so a later start can ask again whatever this result turns
        // out to be.
        synchronized (LanCastManager.class) {permissionPending = false;}
        Log.i(TAG, "permission result code=" + resultCode + " data=" + (data != null));
        AppLog.add("cast permission result code=" + resultCode);
        boolean wanted;
        synchronized (LanCastManager.class) {
            wanted = permissionWanted; permissionWanted = false;
        }
        // A result that arrives after stop or finish has cleared permissionWanted belongs to a
        // cancelled request; any callback stored now is a newer start's and is left to it.
        if (!wanted) {
            Log.i(TAG, "permission result ignored, cast already cancelled");
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            finish(false, "未授权屏幕投放");return;
        }
        // starting is set before the service is told, so a start in the meantime returns success
        // instead of asking again.
        synchronized (LanCastManager.class) {starting = true;}
        // Clear the starting flag after 15s if casting never became active.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                synchronized (LanCastManager.class) {
                    if (!active) starting = false;
                }
            }
        }, 15_000L);
        try {
            synchronized (LanCastManager.class) {
                // The previous projection is discarded; the grant is passed to CastProjection, so
                // later starts within its lifetime skip the dialog.
                projection = null;permissionResultCode = resultCode;
                permissionData = data;lastError = "";
            }
            CastProjection.grant(resultCode, data);
            LanCastService s;
            synchronized (LanCastManager.class) {s = service;}
            if (s == null) {
                // No service attached: start one and hand it the grant directly.
                Intent startIntent = new Intent(app, LanCastService.class)
                        .setAction(LanCastService.ACTION_START).putExtra("session", castSession)
                        .putExtra("maxSide", currentMaxSide())
                        .putExtra("resultCode", resultCode)
                        .putExtra("permissionData", data);
                // A failure to start the service is caught below and reported through finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(startIntent);
                else app.startService(startIntent);
            } else {
                s.setCastPermission(resultCode, data);s.startWithProjection();
            }
            // Success is reported once the grant is handed over, not when casting becomes active;
            // markActive then finds no callback left.
            finish(true, null);
        } catch (Throwable e) {
            Log.e(TAG, "getMediaProjection failed", e);
            finish(false, "获取投屏会话失败：" + e);
        }
    }

    private static void finish(boolean ok, String reason) {
        Callback cb;
        synchronized (LanCastManager.class) {
            // Every outcome also clears both permission flags; only failures overwrite lastError.
            cb = pending; pending = null; permissionPending = false;permissionWanted = false;
            if (!ok) lastError = reason == null ? "" : reason;
        }
        if (cb != null) cb.onResult(ok, reason);
    }

    public static synchronized boolean micAudioEnabled() {
        if (service != null) return service.isMicAudioEnabled();
        // Without an attached service, the saved preference is read instead; it defaults to off.
        return app != null && app.getSharedPreferences("cast", Context.MODE_PRIVATE).getBoolean("mic_audio", false);
    }

    public static synchronized boolean toggleMicAudio(Context c) {
        init(c);
        LanCastService s = service;
        // Without a service nothing is toggled, and the current setting is returned unchanged.
        if (s == null) return micAudioEnabled();
        boolean next = !s.isMicAudioEnabled();
        s.setMicAudioEnabled(next);
        return next;
    }

    public static synchronized boolean setMicAudio(Context c, boolean enabled) {
        init(c);
        LanCastService s = service;
        if (s == null) return micAudioEnabled();
        s.setMicAudioEnabled(enabled);
        // Returns the value the service reports after the change, which can differ from the one
        // requested.
        return s.isMicAudioEnabled();
    }

    public static void stop(Context c) {
        init(c);
        LanCastService s;
        synchronized (LanCastManager.class) {
            s = service; pending = null; permissionPending = false;permissionWanted = false;
            starting = false;
        }
        // With a service attached, stopping is left to it; otherwise the manager marks itself
        // inactive and posts a cast.stop event with reason phone on the main thread.
        if (s != null) s.stopCasting(true);
        else {
            markActive(false);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try {YjhCore.get().emit("cast.stop",
                            YjhCore.payload("reason", "phone"));} catch (Throwable ignore) {}
                }
            });
        }
    }

    static int normalizeMaxSide(int value) {
        // A value of zero or below means the 1080 default; other values are clamped to 360 to
        // 3840. Example: 200 gives 360, 4000 gives 3840, and 720 stays 720.
        if (value <= 0) return 1080;
        if (value < 360) return 360;
        if (value > 3840) return 3840;
        return value;
    }
}
