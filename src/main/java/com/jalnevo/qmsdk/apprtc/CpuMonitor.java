/*
 * Samples CPU load every two seconds during a call: busy share from /proc/stat and the cores'
 * current/max frequency from cpufreq. Where the system hides those files (newer Android), the
 * values stay 0.
 */
package com.jalnevo.qmsdk.apprtc;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance owns a daemon timer that runs sample() at once and then every SAMPLE_MS; the
 * getters read the values it leaves behind under the same lock, so a reader never sees a sample
 * that is only half stored.
 */
public class CpuMonitor {
    private static final String TAG = "CpuMonitor";
    private static final int SAMPLE_MS = 2000;
    // 平均值取最近几次采样
    private static final int MOVING_AVERAGE_SAMPLES = 5;

    private Timer timer;
    private long lastTotal = -1;
    private long lastIdle;
    private int cpuCurrent;
    /**
     * Ring buffers of the last MOVING_AVERAGE_SAMPLES readings, both written at slot samples %
     * MOVING_AVERAGE_SAMPLES, so the same slot in each holds the same sample.
     */
    private final int[] cpuHistory = new int[MOVING_AVERAGE_SAMPLES];
    private final int[] freqHistory = new int[MOVING_AVERAGE_SAMPLES];
    private int samples;

    public CpuMonitor(Activity activity) {
        timer = new Timer("CpuMonitor", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, 0, SAMPLE_MS);
    }

    /**
     * After this the last cpuCurrent and averages stay as they are, and nothing in this class
     * starts sampling again.
     */
    public synchronized void pause() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public synchronized int getCpuUsageCurrent() {
        return cpuCurrent;
    }

    public synchronized int getCpuUsageAverage() {
        return average(cpuHistory);
    }

    /**
     * Average over the recent samples of the cores' summed current frequency divided by their
     * summed maximum, in percent.
     */
    public synchronized int getFrequencyScaleAverage() {
        return average(freqHistory);
    }

    private int average(int[] history) {
        // Until the ring has filled once, only the first samples slots hold readings, so the
        // divisor is samples. For example, after readings of 10, 20 and 30 the average is 60 / 3 =
        // 20; from the fifth reading on, all five slots count.
        int n = Math.min(samples, history.length);
        if (n == 0)
            return 0;
        int sum = 0;
        for (int i = 0; i < n; i++)
            sum += history[i];
        return sum / n;
    }

    private synchronized void sample() {
        int freq = readFrequencyScale();
        // cpu  user nice system idle iowait irq softirq ...
        String line = readLine("/proc/stat");
        int usage = 0;
        if (line != null && line.startsWith("cpu ")) {
            try {
                String[] f = line.trim().split("\\s+");
                long total = 0;
                // Total is the sum of the first seven counters (user through softirq), and idle is
                // idle plus iowait, so waiting on I/O counts as not busy.
                for (int i = 1; i < f.length && i <= 7; i++)
                    total += Long.parseLong(f[i]);
                long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
                // The first reading only stores the baseline, so its usage is 0. Later, if total
                // grows by 200 and idle by 150, busy is 50 and usage is 50 * 100 / 200 = 25.
                if (lastTotal >= 0 && total > lastTotal) {
                    long busy = (total - lastTotal) - (idle - lastIdle);
                    usage = (int) Math.max(0, Math.min(100, busy * 100 / (total - lastTotal)));
                }
                lastTotal = total;
                lastIdle = idle;
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad /proc/stat line: " + line);
            }
        }
        // A missing or unparsable /proc/stat still stores a 0 sample, and that sample pulls the
        // averages down.
        cpuCurrent = usage;
        int slot = samples % MOVING_AVERAGE_SAMPLES;
        cpuHistory[slot] = usage;
        freqHistory[slot] = freq;
        samples++;
    }

    private int readFrequencyScale() {
        long cur = 0;
        long max = 0;
        // Walks cpu0, cpu1, … until a directory is missing. A core without both values readable
        // adds to neither sum. For example, cores at 1000/2000 and 1500/2000 give 2500 * 100 /
        // 4000 = 62.
        for (int i = 0; new File("/sys/devices/system/cpu/cpu" + i).exists(); i++) {
            String dir = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/";
            long c = readLong(dir + "scaling_cur_freq");
            long m = readLong(dir + "cpuinfo_max_freq");
            if (c > 0 && m > 0) {
                cur += c;
                max += m;
            }
        }
        return max > 0 ? (int) (cur * 100 / max) : 0;
    }

    private static long readLong(String path) {
        String s = readLine(path);
        if (s == null)
            return 0;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads only the first line. Any failure yields null, which readLong and sample treat as 0 or
     * as no reading.
     */
    private static String readLine(String path) {
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            return r.readLine();
        } catch (Throwable t) {
            // 文件不存在或无权限
            return null;
        }
    }
}
