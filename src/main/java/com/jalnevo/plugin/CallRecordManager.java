/*
 * Coordinates screen-projection permission and call recording through static state guarded by the
 * class lock. requestPermission starts the prepare service and opens the permission activity. The
 * activity's result comes back to onPermissionActivityResult, which stores the projection and
 * answers the pending callback. startRecording and stopRecording hand the work to the attached
 * CallRecordService. stopRecording also releases the projection, so each recording needs a fresh
 * grant. Calls into the service and into callbacks happen after the lock is released.
 */
package com.jalnevo.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public final class CallRecordManager {

    private static final String TAG = "CallRecord";
    /**
     * Application context, set by the first init with a non-null context and never replaced
     * afterwards.
     */
    private static Context app;

    private static MediaProjection projection;
    private static CallRecordService service;
    /**
     * Only the latest request's callback is kept; it is cleared as it is answered.
     */
    private static PermissionCallback pending;
    private static String activePath;
    private static long activeStartAt;
    private static String lastError;

    public interface PermissionCallback {
        void onResult(boolean granted, String error);
    }

    private CallRecordManager() {
    }

    static synchronized void init(Context context) {
        if (app == null && context != null) {
            app = context.getApplicationContext();
        }
    }

    public static synchronized boolean hasProjection() {
        return projection != null;
    }

    public static synchronized String lastError() {
        return lastError == null ? "" : lastError;
    }

    /**
     * If a projection already exists, this answers true at once without starting the service or
     * the activity. Otherwise the service starts before the activity. A failure to open the
     * activity is reported through the same finishPermission path as a refusal.
     */
    public static void requestPermission(Activity activity, PermissionCallback callback) {
        init(activity);
        synchronized (CallRecordManager.class) {
            if (projection != null) {
                callback.onResult(true, null);
                return;
            }
            pending = callback;
            lastError = "";
        }
        ensurePrepareService(activity);
        try {
            Intent intent = new Intent(activity, CallRecordPermissionActivity.class);
            activity.startActivity(intent);
        } catch (Throwable e) {
            Log.e(TAG, "open permission activity failed", e);
            finishPermission(false, "无法打开录屏授权页：" + e);
        }
    }

    static void onPermissionActivityResult(int resultCode, Intent data) {
        // A cancel or missing result data counts as a refusal. This relies on app having been set,
        // which requestPermission does through init.
        if (resultCode != Activity.RESULT_OK || data == null) {
            finishPermission(false, "未授权屏幕录制");
            return;
        }
        MediaProjection created = null;
        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            created = manager.getMediaProjection(resultCode, data);
            if (created == null) {
                finishPermission(false, "系统未返回录屏会话");
                return;
            }
            final MediaProjection session = created;
            // The system can end the session on its own. Clearing projection only when it still
            // holds this session stops an old callback from wiping a later grant.
            session.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Log.w(TAG, "media projection stopped by system");
                    synchronized (CallRecordManager.class) {
                        if (projection == session) {
                            projection = null;
                        }
                    }
                    CallRecordService current;
                    synchronized (CallRecordManager.class) {
                        current = service;
                    }
                    if (current != null) {
                        current.onProjectionStopped();
                    }
                }
            }, new Handler(Looper.getMainLooper()));
            // The projection is stored before the service is told, so the service can read it
            // through projection().
            synchronized (CallRecordManager.class) {
                projection = session;
                lastError = "";
            }
            CallRecordService current;
            synchronized (CallRecordManager.class) {
                current = service;
            }
            if (current != null) {
                current.onPermissionGranted();
            }
            finishPermission(true, null);
        } catch (Throwable e) {
            // A session created before the failure is stopped so it does not stay open.
            Log.e(TAG, "getMediaProjection failed", e);
            if (created != null) {
                try {
                    created.stop();
                } catch (Throwable ignored) {
                }
            }
            finishPermission(false, "获取录屏会话失败：" + e);
        }
    }

    /**
     * Takes and clears pending under the lock, so each callback fires at most once, and calls it
     * outside the lock. A refusal stores its message for lastError() and sends the abort action to
     * the service.
     */
    private static void finishPermission(boolean granted, String error) {
        PermissionCallback callback;
        synchronized (CallRecordManager.class) {
            callback = pending;
            pending = null;
            if (!granted) {
                lastError = error == null ? "" : error;
            }
        }
        if (callback != null) {
            callback.onResult(granted, error);
        }
        if (!granted) {
            stopPrepareService();
        }
    }

    static synchronized MediaProjection projection() {
        return projection;
    }

    static synchronized void attachService(CallRecordService value) {
        service = value;
    }

    static synchronized void detachService(CallRecordService value) {
        if (service == value) {
            service = null;
        }
    }

    static synchronized void setActive(String path, long startAt) {
        activePath = path;
        activeStartAt = startAt;
    }

    static synchronized void clearActive() {
        activePath = null;
        activeStartAt = 0;
    }

    static synchronized String activePath() {
        return activePath;
    }

    static synchronized long activeStartAt() {
        return activeStartAt;
    }

    /**
     * From Android O on, the service is started through startForegroundService, which requires it
     * to enter the foreground shortly after. Start failures are only logged.
     */
    static void ensurePrepareService(Context context) {
        init(context);
        try {
            Intent intent = new Intent(context, CallRecordService.class);
            intent.setAction(CallRecordService.ACTION_PREPARE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable e) {
            Log.e(TAG, "start prepare service failed", e);
        }
    }

    /**
     * Sends the abort action through the same start path. It does nothing until init has set app.
     */
    static void stopPrepareService() {
        Context context;
        synchronized (CallRecordManager.class) {
            context = app;
        }
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, CallRecordService.class);
            intent.setAction(CallRecordService.ACTION_ABORT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable e) {
            Log.w(TAG, "stop prepare service failed", e);
        }
    }

    /**
     * Needs a projection and an attached service, and returns the output's absolute path. The name
     * keeps only letters, digits, underscore and hyphen, so "a b.c" becomes "a_b_c". An empty
     * result falls back to call_ plus the current millis.
     */
    public static synchronized String startRecording(Context context, String fileName, boolean sdkAudio)
            throws Exception {
        init(context);
        if (projection == null) {
            throw new IllegalStateException("没有屏幕录制授权");
        }
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "call_records");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("无法创建录像目录");
        }
        String safe = fileName == null ? "" : fileName.replaceAll("[^0-9A-Za-z_-]", "_");
        if (safe.length() == 0) {
            safe = "call_" + System.currentTimeMillis();
        }
        File out = new File(dir, safe + ".mp4");
        // Cleared first, so a false from beginRecording reports only a message set during this
        // attempt, for example through setError, or else the generic one.
        lastError = "";
        CallRecordService current;
        synchronized (CallRecordManager.class) {
            current = service;
        }
        if (current == null) {
            throw new IllegalStateException("录像服务未就绪，请重新发起通话");
        }
        boolean started = current.beginRecording(out.getAbsolutePath(), sdkAudio);
        if (!started) {
            String error = lastError();
            throw new IllegalStateException(error.length() == 0 ? "录像启动失败" : error);
        }
        return out.getAbsolutePath();
    }

    /**
     * Falls back to the stored active path when no service is attached. The projection is released
     * in every case.
     */
    public static String stopRecording() {
        CallRecordService current;
        synchronized (CallRecordManager.class) {
            current = service;
        }
        String path = activePath();
        if (current != null) {
            path = current.stopRecording();
        }
        releaseProjection();
        return path;
    }

    /**
     * Swaps the field to null under the lock and stops the session outside it.
     */
    static void releaseProjection() {
        MediaProjection toStop;
        synchronized (CallRecordManager.class) {
            toStop = projection;
            projection = null;
        }
        if (toStop != null) {
            try {
                toStop.stop();
            } catch (Throwable e) {
                Log.w(TAG, "stop projection failed", e);
            }
        }
    }

    /**
     * Stores the message for lastError() and logs it; null becomes an empty string.
     */
    static void setError(String error) {
        synchronized (CallRecordManager.class) {
            lastError = error == null ? "" : error;
        }
        Log.e(TAG, error == null ? "" : error);
    }
}
