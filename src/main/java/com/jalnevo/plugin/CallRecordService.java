/*
 * Foreground service that records the screen into an MP4 file through CallMuxRecorder, using the
 * MediaProjection that CallRecordManager holds. Callers control it with intents: ACTION_PREPARE
 * sets a timeout that ends the service if recording never begins, ACTION_START records to the
 * given path, ACTION_STOP finishes, and ACTION_ABORT gives up while idle. The fields path,
 * recording and recorder are the shared state. beginRecording, stopRecording and the
 * projection-stop callback all change them under the service's own lock. Each exit clears the
 * manager's active marker, which CallRecordStorage reads to leave the growing file alone. Ending a
 * recording also ends the service.
 */
package com.jalnevo.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

import vip.ehomecare.yjh.phone.R;
import vip.ehomecare.yjh.phone.web.MainActivity;

/**
 * 通话录像前台 Service。
 *
 * 这个类的职责：
 *   - onCreate：注册自己到 Manager，并先升为前台服务
 *   - onStartCommand：根据 action 分发 ACTION_PREPARE / ACTION_START / ACTION_STOP / ACTION_ABORT
 *   - onProjectionStopped：投屏被外部结束时停止录制并退出服务
 */
public class CallRecordService extends Service {

    private static final String TAG = "CallRecord";
    public static final String ACTION_PREPARE = "vip.ehomecare.yjh.phone.CALL_RECORD_PREPARE";
    public static final String ACTION_START = "vip.ehomecare.yjh.phone.CALL_RECORD_START";
    public static final String ACTION_STOP  = "vip.ehomecare.yjh.phone.CALL_RECORD_STOP";
    /** 取消准备超时；未在录制时退出服务 */
    public static final String ACTION_ABORT = "vip.ehomecare.yjh.phone.CALL_RECORD_ABORT";

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_AUDIO_ONLY = "audioOnly";

    private static final String CHANNEL = "call_record";
    /**
     * The placeholder notification and the recording notification share this id, so
     * notifyRecording replaces the foreground notification's text instead of adding a second
     * notification.
     */
    private static final int NOTI_ID = 1201;
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Starts empty and is set only by beginRecording once the new path has passed its checks;
     * stopRecording returns whatever value it last held.
     */
    private String path = "";
    private boolean recording;
    private CallMuxRecorder recorder;

    /**
     * Bound to the main looper, so the timeout and the projection-stop work both run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** 准备超时：超时仍未开始录制 → stopSelf 结束服务。 */
    private final Runnable prepareTimeout = new Runnable() {
        @Override public void run() {
            // A timeout that fires after recording has begun does nothing, so a running recording
            // lasts until stopRecording or until the projection ends.
            if (!recording) {
                Log.w(TAG, "prepare timeout, stop service");
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering in onCreate lets the manager reach this instance before the first command is
        // handled.
        CallRecordManager.init(this);
        CallRecordManager.attachService(this);
        // 先升前台并显示占位通知，开始录制后再切换为「通话录像中」文案
        startForegroundCompat(buildNotification("准备录制通话"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an intent with no action, stops the service at once; every branch
        // returns START_NOT_STICKY, so the system does not recreate the service after killing it.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            stopForegroundCompat();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_PREPARE.equals(action)) {
            // 准备阶段：重置 1 分钟的准备超时窗口
            handler.removeCallbacks(prepareTimeout);
            handler.postDelayed(prepareTimeout, 60 * 1000L);
            return START_NOT_STICKY;
        }
        if (ACTION_START.equals(action)) {
            // The timeout is cancelled before starting so it cannot stop the service during the
            // start; a failed start is reported through CallRecordManager.setError rather than
            // through the return value here.
            handler.removeCallbacks(prepareTimeout);
            String path = intent.getStringExtra(EXTRA_PATH);
            boolean audioOnly = intent.getBooleanExtra(EXTRA_AUDIO_ONLY, false);
            beginRecording(path, audioOnly);
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            stopRecording();
            return START_NOT_STICKY;
        }
        if (ACTION_ABORT.equals(action)) {
            handler.removeCallbacks(prepareTimeout);
            // While a recording runs, abort only cancels the timeout and the recording continues.
            if (!recording) stopSelf();
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /** 授权成功后调用：把准备超时重置为 5 分钟，等待 ACTION_START。 */
    void onPermissionGranted() {
        handler.removeCallbacks(prepareTimeout);
        handler.postDelayed(prepareTimeout, 5 * 60 * 1000L);
    }

    @Override
    public void onDestroy() {
        // Teardown order: cancel the timeout, stop the recorder, then clear the active marker and
        // detach from the manager.
        handler.removeCallbacks(prepareTimeout);
        release();
        CallRecordManager.clearActive();
        CallRecordManager.detachService(this);
        super.onDestroy();
    }

    /** 投屏被外部结束：在主线程停止录制并退出服务。 */
    void onProjectionStopped() {
        // Posting to the main handler lets the external callback return at once; the block locks
        // the same monitor as beginRecording and stopRecording, so this stop cannot interleave
        // with a start.
        handler.post(new Runnable() {
            @Override public void run() {
                synchronized (CallRecordService.this) {
                    if (recording) {
                        Log.w(TAG, "projection stopped, force stop recorder");
                        stopInternal();
                    }
                }
                // The foreground state and the service end whether or not a recording was running.
                stopForegroundCompat();
                stopSelf();
            }
        });
    }

    // -------------------- 录制 --------------------

    public synchronized boolean beginRecording(String path, boolean audioOnly) {
        // A repeated start for the same path returns true and leaves the running recorder alone; a
        // different path first finishes the current file through stopInternal, including its
        // small-file check.
        if (recording && path != null && path.equals(this.path)) return true;  // 幂等：确保同一路径不会开双倍编码器
        if (recording) stopInternal();

        MediaProjection projection = CallRecordManager.projection();
        if (projection == null) {
            CallRecordManager.setError("没有屏幕录制授权");
            return false;
        }

        if (path == null || path.length() == 0) {
            CallRecordManager.setError("录像路径为空");
            return false;
        }

        DisplayMetrics dm = displayMetrics();
        // 宽高向下取偶数，供视频编码使用
        int width = (dm.widthPixels  & ~1);
        int height = (dm.heightPixels & ~1);
        // Reached, for instance, when the WindowManager was unavailable, because the metrics then
        // stay at zero.
        if (width <= 0 || height <= 0) {
            CallRecordManager.setError("屏幕尺寸无效");
            return false;
        }

        // Stored before the directory check, so even if a later step fails, stopRecording still
        // returns this path.
        this.path = path;

        // 目录不存在则创建；创建失败直接报错
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            CallRecordManager.setError("无法创建录像目录");
            return false;
        }

        // Audio-only mode still creates a video track, but with half the bitrate value (800,000
        // instead of 1,600,000) and 8 frames per second instead of 15.
        int videoBitrate = audioOnly ? 800_000 : 1_600_000;
        int fps = audioOnly ? 8 : 15;

        try {
            recorder = new CallMuxRecorder(projection, width, height, dm.densityDpi, videoBitrate, fps, path);
            recorder.start();
            // recording becomes true only after start() returns, so an exception from the
            // constructor or from start leaves the service idle.
            recording = true;
            // Marking the path active keeps CallRecordStorage from listing, counting or deleting
            // the file while it grows.
            CallRecordManager.setActive(path, System.currentTimeMillis());
            notifyRecording();
            Log.i(TAG, "recording started " + width + "x" + height + " -> " + path);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "start recording failed", t);
            CallRecordManager.setError("开始录像失败：" + (t.getMessage() == null ? "" : t.getMessage()));
            // A recorder that was built but failed in start() is stopped on a best-effort basis
            // and dropped, so no half-open recorder stays attached.
            if (recorder != null) {
                try { recorder.stop(); } catch (Throwable ignore) {}
                recorder = null;
            }
            CallRecordManager.clearActive();
            recording = false;
            return false;
        }
    }

    public synchronized String stopRecording() {
        // The path is read before stopping and may be empty or null if no start ever stored one;
        // the service stops itself even when nothing was recording.
        String p = path;
        if (recording) stopInternal();
        handler.removeCallbacks(prepareTimeout);
        stopForegroundCompat();
        stopSelf();
        return p;
    }

    /**
     * Not synchronized itself; every caller holds the service lock, either through a synchronized
     * method or the projection-stop block.
     */
    private void stopInternal() {
        String localPath = path;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Throwable t) {
                Log.w(TAG, "recorder.stop failed", t);
                // A failed stop is treated as an unusable file, so that file is deleted right
                // away.
                try { new File(localPath).delete(); } catch (Throwable ignore) {}
            }
            recorder = null;
        }
        recording = false;
        CallRecordManager.clearActive();
        // 不足 1KB 的文件视为无效录像，删除
        File file = new File(localPath);
        // For example, an 800-byte file is removed, while a 1024-byte file is kept.
        if (file.exists() && file.length() < 1024) {
            try { file.delete(); } catch (Throwable ignore) {}
        }
        // 每段录像结束都按上限清理最旧的录像
        CallRecordStorage.enforceLimit(this);
    }

    /**
     * Called only from onDestroy; unlike stopInternal it does not delete small files, and
     * onDestroy clears the active marker itself right after.
     */
    private void release() {
        if (recorder != null) {
            try { recorder.stop(); } catch (Throwable ignore) {}
            recorder = null;
        }
        recording = false;
    }

    private DisplayMetrics displayMetrics() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics give the full display size without subtracting system bars, so the
        // recording covers the whole screen.
        if (wm != null) wm.getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    private void notifyRecording() {
        Notification notification = buildNotification("通话录像中");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTI_ID, notification);
    }

    private Notification buildNotification(String content) {
        // The channel is created again on every build; the platform keeps a single channel for
        // each id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, "通话录像", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        Intent launch = new Intent(this, MainActivity.class);
        // Single-top means a tap on the notification reuses MainActivity when it is already on
        // top, instead of stacking another copy.
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, launch,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // Ongoing keeps the user from swiping the notification away while the service is in the
        // foreground.
        b.setSmallIcon(R.drawable.pic_phone)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.pic_phone))
                .setContentTitle("云家护")
                .setContentText(content)
                .setContentIntent(pi)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());
        return b.build();
    }

    private void startForegroundCompat(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 up, the three-argument form passes a foreground service type along with
            // the notification.
            startForeground(NOTI_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTI_ID, notification);
        }
    }

    private void stopForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Both branches remove the notification together with the foreground state.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }
}
