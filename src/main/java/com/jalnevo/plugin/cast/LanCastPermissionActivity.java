/*
 * Runs the system screen-capture consent prompt from a foreground Activity, reports the outcome to
 * LanCastManager.onPermissionResult, then finishes. onCreate finishes at once when a cast is
 * already active; otherwise requestPermissionOnce launches the capture intent. A per-instance flag
 * and a process-wide static flag keep the prompt from opening twice (a second instance finishes
 * and leaves the answer to the open prompt), and the static flag expires after 30 seconds. A launch failure, a result or a back press each clear the static flag and
 * report a result; the first granted result also asks, once per install, to exempt the app from
 * battery optimization.
 */
package com.jalnevo.plugin.cast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

/**
 * 桥接 Activity：仅用于在前台启动系统的"共享/录制屏幕"授权弹窗，并把结果回传给 {@link LanCastManager}。
 */
public class LanCastPermissionActivity extends Activity {

    private static final String TAG = "LanCast";
    private static final int REQ = 3089;
    private static final String PREF = "yjh_cast_perm";

    private static boolean dialogShown;   // 系统授权弹窗当前已弹出，避免重复打开
    /**
     * Wall-clock time of the last launch, so a dialogShown flag that was never cleared stops
     * blocking new requests after 30 seconds.
     */
    private static long dialogShownAt;

    /**
     * Keeps one Activity instance from launching the prompt twice.
     */
    private boolean requested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LanCastManager.isActive()) {
            Log.i(TAG, "already casting, skip permission activity");
            finish();
            return;
        }
        requestPermissionOnce();
    }

    private void requestPermissionOnce() {
        if (requested) return;
        requested = true;
        // When another instance launched the prompt less than 30 s ago, this one finishes without
        // reporting a result: the open prompt's answer reaches LanCastManager through that instance.
        if (dialogShown && System.currentTimeMillis() - dialogShownAt < 30_000) {
            Log.i(TAG, "permission dialog already showing, do not ask again");
            finish();
            return;
        }
        dialogShown = true;
        dialogShownAt = System.currentTimeMillis();
        try {
            MediaProjectionManager mgr =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mgr.createScreenCaptureIntent(), REQ);
        } catch (Throwable e) {
            Log.e(TAG, "createScreenCaptureIntent failed", e);
            // Clearing the flag keeps the next request from being blocked for 30 s, and the cancel
            // report keeps the manager from waiting for a result.
            dialogShown = false;
            LanCastManager.onPermissionResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the capture prompt's request code are handled.
        if (requestCode != REQ) return;
        dialogShown = false;
        LanCastManager.onPermissionResult(resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 录屏授权通过后，顺手请求「忽略电池优化」（仅首次）
            try {
                if (!getSharedPreferences(PREF, MODE_PRIVATE).getBoolean("battery_asked", false)) {
                    // The flag is saved before the dialog is shown, so the user is never asked
                    // again, even if showing the dialog fails.
                    getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean("battery_asked", true).apply();
                    requestIgnoreBatteryOptimization();
                }
            } catch (Throwable ignored) {}
        }
        finish();
        // Passing 0, 0 suppresses the close animation.
        overridePendingTransition(0, 0);
    }

    /** 弹出系统「忽略电池优化」对话框。 */
    private void requestIgnoreBatteryOptimization() {
        // The battery-optimization exemption API exists only from API 23 on, so older devices skip
        // the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            String pkg = getPackageName();
            if (pm != null && pm.isIgnoringBatteryOptimizations(pkg)) return; // 已忽略，无需弹
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + pkg));
                // NEW_TASK is needed because this Activity finishes right after the call.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Throwable e) {
                // 该 action 启动失败时，退到电池优化总设置页
                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        } catch (Throwable e) {
            Log.w(TAG, "request ignore battery optimization failed: " + e);
        }
    }

    @Override
    public void onBackPressed() {
        // Backing out counts as a refusal, so the manager gets a RESULT_CANCELED and the 30 s
        // guard is lifted.
        dialogShown = false;
        LanCastManager.onPermissionResult(Activity.RESULT_CANCELED, null);
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }
}
