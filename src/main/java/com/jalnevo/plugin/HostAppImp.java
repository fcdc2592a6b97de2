/*
 * Implements the host callbacks that a plugin calls through HostApplicationItf, backed by the
 * application Context. Most calls are answered locally: log lines are scrubbed and recorded,
 * toasts are posted to the main thread, one MediaPlayer is created lazily and released on request,
 * and the most recently added Activity is tracked both in top and in the shared global map. Other
 * calls reach outward: keep-alive requests start YjhKeepAliveService, toForegrand brings
 * MainActivity forward, and certain log lines and hostMethod commands call into YjhCore.
 */
package com.jalnevo.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.qmzn.plugincommon.HostApplicationItf;

import java.util.HashMap;
import java.util.Map;

import vip.ehomecare.yjh.phone.web.MainActivity;

public class HostAppImp implements HostApplicationItf {

    private static final String TAG = "YjhHost";

    private final Context app;
    /**
     * Returned by reference from getGlobalMap, so callers change it directly; addActivity and
     * removeActivity maintain its main_this entry.
     */
    private final Map<String, Object> global = new HashMap<>();
    /**
     * Main-looper handler, which lets toast be called from any thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Activity top;
    private MediaPlayer player;
    private Handler globalMessage;

    public HostAppImp(Context app) {
        this.app = app;
    }

    @Override
    public void addlog(String log) {
        String safe = LogScrub.scrub(log == null ? "" : log);
        Log.i(TAG, safe);
        AppLog.add("* " + safe);
        if (log != null && log.contains("/app/login") && log.endsWith(":r:9")) {
            Log.w(TAG, "detected login bekickoff via addlog: " + safe);
            try {
                YjhCore.get().onKicked(0L);
            } catch (Throwable t) {
                Log.e(TAG, "onKicked from addlog failed", t);
            }
        }
    }

    @Override
    public void exit() {
        Log.i(TAG, "host exit requested, ignored in container");
    }

    @Override
    public void restart(boolean launch) {
        Log.i(TAG, "host restart requested, ignored in container");
    }

    @Override
    public MediaPlayer getMediaPlayerInstance(boolean create) {
        if (player == null && create) {
            try {
                player = new MediaPlayer();
            } catch (Throwable t) {
                Log.e(TAG, "MediaPlayer create failed", t);
            }
        }
        return player;
    }

    @Override
    public void releaseMediaPlayerInstance() {
        if (player != null) {
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }

    @Override
    public void toast(final String text) {
        if (text == null || text.length() == 0) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
            }
        });
    }

    @Override
    public void startDeamonService() {
        startKeepAlive();
    }

    @Override
    public void keepDeamonService() {
        startKeepAlive();
    }

    /**
     * From API 26, a start from the background must go through startForegroundService, and the
     * platform then expects the service to call startForeground soon after. Earlier versions use
     * startService. Both deamon hooks lead here.
     */
    private void startKeepAlive() {
        try {
            Intent i = new Intent(app, YjhKeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(i);
            } else {
                app.startService(i);
            }
        } catch (Throwable t) {
            Log.e(TAG, "start keepAlive failed", t);
        }
    }

    @Override
    public boolean isBackground() {
        YjhCore c = YjhCore.get();
        return c.isInited() && !c.isForeground();
    }

    @Override
    public void addActivity(Activity activity) {
        this.top = activity;
        global.put("main_this", activity);
    }

    @Override
    public void removeActivity(Activity activity) {
        if (top == activity) {
            top = null;
            global.remove("main_this");
        }
    }

    @Override
    public void startActivity(int cls) {
        Log.i(TAG, "startActivity(" + cls + ") not mapped in container");
    }

    @Override
    public Map<String, Object> getGlobalMap() {
        return global;
    }

    @Override
    public void setGlobalMessage(Handler handler) {
        this.globalMessage = handler;
    }

    @Override
    public Handler getGlobalMessage() {
        return globalMessage;
    }

    @Override
    public void startTimerThread(long delay, Handler target) {
    }

    @Override
    public void checkTimerThread() {
    }

    @Override
    public void uploadRecordVideo() {
    }

    @Override
    public void uploadLog() {
    }

    @Override
    public void playMedicationSound() {
    }

    @Override
    public void playTipSound() {
    }

    @Override
    public void addIconToStatusbar() {
    }

    @Override
    public void addIconToStatusbar(String title) {
    }

    @Override
    public void deleteIconFromStatusbar() {
    }

    @Override
    public void toForegrand() {
        try {
            if (MainActivity.isInFront()) {
                Log.i(TAG, "toForegrand skipped: already foreground");
                return;
            }
            Intent i = new Intent(app, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            app.startActivity(i);
            Log.i(TAG, "toForegrand -> MainActivity");
        } catch (Throwable t) {
            Log.w(TAG, "toForegrand failed", t);
        }
    }

    @Override
    public Context getApplication() {
        return app;
    }

    @Override
    public String parentFileName() {
        return BrandConfig.folder();
    }

    @Override
    public Object hostMethod(String cmd, String data, Handler handler) {
        if ("connectUpush".equals(cmd)) {
            Log.i(TAG, "hostMethod connectUpush: " + data);
            try {
                YjhCore.get().startUpush();
            } catch (Throwable t) {
                Log.e(TAG, "connectUpush failed", t);
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the activity last registered through addActivity, or null once removeActivity has
     * removed it.
     */
    public Activity topActivity() {
        return top;
    }
}
