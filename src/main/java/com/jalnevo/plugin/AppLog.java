/*
 * Writes timestamped log lines into one file per day under the app's files directory and keeps
 * only recent days. init() creates the single instance, runs a one-time rewrite of existing logs
 * through LogScrub, and opens today's writer. add() scrubs each line and appends it, reopening the
 * writer when the date changes, and that reopen is also when files older than KEEP_DAYS are
 * deleted. files() lists the non-empty daily logs, newest first. Access to the instance goes
 * through LOCK, and add() and files() do nothing until init() has run.
 */
package com.jalnevo.plugin;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the most recent three days of logs under
 * &lt;external files dir&gt;/&lt;brand&gt;/logfile, one file per day
 * named yyyyMMdd.log.
 */
public final class AppLog {

    private static final String TAG = "AppLog";
    private static final int KEEP_DAYS = 3;
    /**
     * Guards instance, the writer and the shared SimpleDateFormat and Calendar, none of which is
     * thread-safe on its own.
     */
    private static final Object LOCK = new Object();
    private static AppLog instance;

    private final File dir;
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private final Calendar calendar = Calendar.getInstance();

    private PrintWriter writer;
    private String currentDay = "";

    private AppLog(Context c) {
        File ext = c.getExternalFilesDir(null);
        // Falls back to internal storage when getExternalFilesDir returns null, for example when
        // external storage is unavailable.
        File root = ext == null ? c.getFilesDir() : ext;
        this.dir = new File(root, BrandConfig.folder() + "/logfile");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Reads instance without taking LOCK and returns null before init().
     */
    public static AppLog get() {
        return instance;
    }

    public static void init(Context c) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AppLog(c.getApplicationContext());
            }
            // Runs on every init, not only the first; the marker makes the scrub a no-op once it
            // has completed, and openWriter only reopens when no writer exists or the day has
            // changed.
            instance.scrubExistingFiles();
            instance.openWriter();
        }
    }

    public static void add(String text) {
        // Null text is ignored, and before init() lines are dropped silently.
        if (text == null) {
            return;
        }
        synchronized (LOCK) {
            AppLog a = instance;
            if (a == null) {
                return;
            }
            a.write(LogScrub.scrub(text));
        }
    }

    public static List<File> files() {
        List<File> result = new ArrayList<File>();
        synchronized (LOCK) {
            AppLog a = instance;
            if (a == null) {
                return result;
            }
            File[] all = a.dir.listFiles();
            if (all == null) {
                return result;
            }
            for (File f : all) {
                // Empty files are left out, so a day file that was just created and has no lines
                // yet is not returned.
                if (f.isFile() && isDailyLog(f.getName()) && f.length() > 0) {
                    result.add(f);
                }
            }
        }
        // Sorting happens outside the lock because only the local list is touched; the order comes
        // from modification time, newest first, not from the date in the name.
        Collections.sort(result, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return result;
    }

    /* Rewrites existing daily logs through LogScrub once; a marker file
       records that this has been done.                                   */
    private void scrubExistingFiles() {
        // Once the marker exists the rewrite is skipped for good; the marker is created even when
        // some files failed, so those files are not retried.
        File marker = new File(dir, ".scrubbed_v2");
        if (marker.exists()) {
            return;
        }
        File[] all = dir.listFiles();
        if (all != null) {
            for (File old : all) {
                if (!old.isFile() || !isDailyLog(old.getName())) {
                    continue;
                }
                File tmp = new File(dir, old.getName() + ".tmp");
                boolean ok = false;
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(
                            new FileInputStream(old), StandardCharsets.UTF_8));
                    BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(tmp), StandardCharsets.UTF_8));
                    try {
                        String line;
                        while ((line = r.readLine()) != null) {
                            // Each line has the "[qmsdk]" tag replaced with "*" before LogScrub
                            // runs, and every line is written back with a CRLF ending.
                            w.write(LogScrub.scrub(line.replace("[qmsdk] ", "* ")
                                    .replace("[qmsdk]", "*")));
                            w.write("\r\n");
                        }
                    } finally {
                        try { w.close(); } catch (Throwable ignore) {}
                        try { r.close(); } catch (Throwable ignore) {}
                    }
                    // The copy counts as good only if the temp file got content or the original
                    // was empty, so a failed copy never replaces real logs with an empty file.
                    ok = tmp.length() > 0 || old.length() == 0;
                } catch (Throwable t) {
                    Log.w(TAG, "scrub existing log failed: " + old.getName() + ", " + t);
                }
                // renameTo can fail when the target exists; in that case the original is deleted
                // and the rename is tried again.
                if (ok && !tmp.renameTo(old) && old.delete()) {
                    tmp.renameTo(old);
                }
                // If the original is gone but the temp remains, the temp becomes the log so its
                // lines survive; otherwise any leftover temp is removed.
                if (tmp.exists() && !old.exists()) {
                    tmp.renameTo(old);
                } else if (tmp.exists()) {
                    tmp.delete();
                }
            }
        }
        try {
            marker.createNewFile();
        } catch (Throwable ignore) {
        }
    }

    private void openWriter() {
        try {
            Date now = new Date();
            String day = dayFormat.format(now);
            // Reopening only on a missing writer or a new day means old-file deletion runs once
            // per day change, not on every write; FileWriter in append mode keeps earlier lines of
            // the same day.
            if (writer == null || !day.equals(currentDay)) {
                closeWriter();
                deleteOldFiles(now);
                File f = new File(dir, day + ".log");
                writer = new PrintWriter(new FileWriter(f, true));
                currentDay = day;
            }
        } catch (Throwable t) {
            Log.w(TAG, "open writer failed: " + t);
        }
    }

    private void write(String text) {
        openWriter();
        if (writer == null) {
            return;
        }
        // The stamp is month-day hour:minute:second without zero padding and without a year, so
        // 09:05:02 on the seventh day of March prints as "3-7 9:5:2>" followed by the text.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        writer.print(String.valueOf(month) + '-' + day + ' ' + hour + ':' + minute + ':' +
                second + '>' + text + "\r\n");
        writer.flush();
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (Throwable ignore) {
            }
            writer = null;
        }
    }

    /**
     * The cutoff is today minus KEEP_DAYS, and files dated on or before it are deleted; on day D
     * that removes D-3 and earlier and keeps D, D-1 and D-2.
     */
    private void deleteOldFiles(Date now) {
        File[] all = dir.listFiles();
        if (all == null) {
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.DATE, -KEEP_DAYS);
        String oldestOrEqual = dayFormat.format(c.getTime());
        for (File f : all) {
            String name = f.getName();
            if (!isDailyLog(name)) {
                continue;
            }
            String day = name.substring(0, name.length() - 4);
            // Comparing the strings gives date order because every name is a fixed-width
            // eight-digit yyyyMMdd.
            if (day.compareTo(oldestOrEqual) <= 0) {
                f.delete();
            }
        }
    }

    private static boolean isDailyLog(String name) {
        // Only names of exactly eight digits followed by .log match, so the .tmp files and the
        // marker are never listed, deleted or rewritten.
        return name != null && name.matches("\\d{8}\\.log");
    }
}
