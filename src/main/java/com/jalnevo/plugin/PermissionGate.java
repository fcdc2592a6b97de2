package com.jalnevo.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazy-authorization gate — request a runtime permission only when the feature
 * actually needs it, and show a plain-language rationale dialog BEFORE the
 * system prompt so the user knows why.
 *
 * Usage:
 *   PermissionGate.request(activity, new String[]{Manifest.permission.CAMERA}, (granted, denied) -> {
 *       if (granted) { ...use camera... } else { ...show denial toast... }
 *   });
 *
 * Main-thread callback is NOT guaranteed — callers that touch UI must post onto the
 * UI thread themselves. The activity's onRequestPermissionsResult must forward to
 * {@link #onResult} for the pending request to complete.
 */
public final class PermissionGate {

    public static final int REQ_CODE = 1002;

    public interface Callback {
        void onResult(boolean allGranted, String[] denied);
    }

    private PermissionGate() {}

    private static Callback pending;

    public static void request(final Activity activity, final String[] perms, final Callback cb) {
        final List<String> need = new ArrayList<>();
        for (String p : perms) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                need.add(p);
            }
        }
        if (need.isEmpty()) {
            cb.onResult(true, new String[0]);
            return;
        }
        final String[] needArr = need.toArray(new String[0]);
        final String purpose = purposeText(needArr);
        if (TextUtils.isEmpty(purpose)) {
            pending = cb;
            activity.requestPermissions(needArr, REQ_CODE);
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                cb.onResult(false, needArr);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("权限使用说明")
                    .setMessage("为完成当前操作，需要以下权限：\n\n" + purpose
                            + "\n这些权限只在您使用对应功能时申请；拒绝后不影响其他功能的使用。")
                    .setCancelable(false)
                    .setPositiveButton("同意并继续", (d, w) -> {
                        pending = cb;
                        activity.requestPermissions(needArr, REQ_CODE);
                    })
                    .setNegativeButton("暂不", (d, w) -> cb.onResult(false, needArr))
                    .show();
        });
    }

    private static String purposeText(String[] perms) {
        StringBuilder sb = new StringBuilder();
        for (String p : perms) {
            String line = null;
            if (Manifest.permission.CAMERA.equals(p)) line = "相机：视频通话时采集本端画面，扫描设备二维码时读取画面";
            else if (Manifest.permission.RECORD_AUDIO.equals(p)) line = "麦克风：视频通话时采集本端声音";
            else if (Manifest.permission.POST_NOTIFICATIONS.equals(p)) line = "通知：来电时提醒您接听";
            else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(p)) line = "存储：保存通话日志与临时文件";
            if (line != null) sb.append("· ").append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * Forward from the activity's onRequestPermissionsResult. No-op for foreign codes. Empty arrays mean the
     * system cancelled the request, which grants nothing.
     */
    public static void onResult(int requestCode, String[] perms, int[] grants) {
        if (requestCode != REQ_CODE || pending == null) return;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < grants.length; i++) {
            if (grants[i] != PackageManager.PERMISSION_GRANTED) denied.add(perms[i]);
        }
        Callback cb = pending;
        pending = null;
        cb.onResult(grants.length > 0 && denied.isEmpty(), denied.toArray(new String[0]));
    }
}
