/*
 * Manages the folder that call recordings are written to and keeps its total size under a
 * configurable cap. The cap, in megabytes, is saved as a string preference and raised to a floor
 * whenever it is read or written. listRecordFiles is the only source for size, count and cleanup,
 * and it skips the path that CallRecordManager reports as active. As a result, enforceLimit can
 * only delete finished recordings, starting with the oldest, until the total fits under the cap.
 */
package com.jalnevo.plugin;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 录像存储 + 容量管理。
 *
 * 默认上限：500M，最小 50M（可通过 {@link #setMaxMb(Context, int)} 修改）。
 *
 * 清理策略：目录内总大小 > 上限 → 按"最旧完成录像"逐个删至大小回落，
 * 正在录制的文件不参与清理。
 *
 * 配置持久化：走 SdkPreferenceUtil。
 */
public final class CallRecordStorage {
    private static final String TAG = "CallRecordStorage";
    private static final long BYTES_PER_MB = 1024L * 1024L;
    public static final int DEFAULT_MAX_MB = 500;
    public static final int MIN_MAX_MB = 50;
    public static final String PREF_KEY_MAX_MB = "callRecordMaxMb";

    private CallRecordStorage() {}

    /** 录像输出目录：getExternalFilesDir(Movies)/call_records。 */
    public static File dir(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "call_records");
    }

    public static int getMaxMb(Context context) {
        int v = DEFAULT_MAX_MB;
        try {
            String saved = SdkPreferenceUtil.getInstance().getString(PREF_KEY_MAX_MB, "");
            if (saved != null && saved.length() > 0) {
                // A saved "abc" throws and keeps 500; a saved " 30 " is trimmed, parsed, and then
                // raised to 50 below.
                v = Integer.parseInt(saved.trim());
            }
        } catch (Throwable t) {
            // 读取或解析失败时使用默认值
        }
        if (v < MIN_MAX_MB) v = MIN_MAX_MB;
        return v;
    }

    public static void setMaxMb(Context context, int newMb) {
        // The value is clamped before saving, so setMaxMb(context, 10) stores "50".
        int v = newMb < MIN_MAX_MB ? MIN_MAX_MB : newMb;
        SdkPreferenceUtil.getInstance().setString(PREF_KEY_MAX_MB, String.valueOf(v));
    }

    /** 列出目录下已完成的录像（排除当前 active 中的文件）。 */
    private static List<File> listRecordFiles(Context context) {
        List<File> out = new ArrayList<File>();
        File d = dir(context);
        File[] arr = d.listFiles();
        // listFiles returns null when the folder does not exist yet or cannot be read, which
        // yields an empty list.
        if (arr == null) return out;
        String activePath = CallRecordManager.activePath();
        for (File f : arr) {
            if (!f.isFile()) continue;
            // Only .mp4 files count, matched regardless of case, so other files in the folder are
            // never counted or deleted.
            if (!f.getName().toLowerCase().endsWith(".mp4")) continue;
            // The comparison uses the absolute path, so the active path is excluded only if it was
            // stored in the same absolute form.
            if (activePath != null && activePath.equals(f.getAbsolutePath())) continue;  // 排除 active
            out.add(f);
        }
        return out;
    }

    /** 录像目录已用总大小（不含 active 那份）。 */
    public static long usedBytes(Context context) {
        long total = 0L;
        for (File f : listRecordFiles(context)) total += f.length();
        return total;
    }

    public static int count(Context context) {
        return listRecordFiles(context).size();
    }

    /**
     * 容量兜底清理：按 lastModified 升序删最旧完成录像直至总大小 <= 上限。
     *
     * @return 被删除的文件绝对路径列表
     */
    public static List<String> enforceLimit(Context context) {
        List<String> deleted = new ArrayList<String>();
        List<File> list = listRecordFiles(context);
        long total = 0L;
        for (File f : list) total += f.length();
        // With the default of 500 MB, the limit is 524,288,000 bytes.
        long limit = (long) getMaxMb(context) * BYTES_PER_MB;
        if (total <= limit) return deleted;

        // 最旧优先
        list.sort(new Comparator<File>() {
            @Override public int compare(File a, File b) {
                int r = Long.compare(a.lastModified(), b.lastModified());
                if (r != 0) return r;
                // Equal timestamps fall back to file-name order, so the deletion order is stable.
                return a.getName().compareTo(b.getName());  // tie-break
            }
        });

        // Example: with a 500 MB limit and files of 300, 200 and 100 MB from oldest to newest, the
        // total is 600 MB; deleting the 300 MB file brings it to 300 MB and the loop stops. A
        // failed delete leaves the total unchanged and moves on to the next file.
        for (File f : list) {
            if (total <= limit) break;
            long sz = f.length();
            if (f.delete()) {
                total -= sz;
                deleted.add(f.getAbsolutePath());
                Log.i(TAG, "cleaned " + f.getAbsolutePath() + " (" + sz + " bytes)");
            } else {
                Log.w(TAG, "delete failed: " + f.getAbsolutePath());
            }
        }
        return deleted;
    }
}
