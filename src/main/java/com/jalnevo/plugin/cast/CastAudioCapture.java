/*
 * Captures audio for casting, either from what other apps play (Android 10+ playback capture
 * through a MediaProjection) or from the microphone, and hands fixed 48 kHz 16-bit stereo PCM
 * chunks to LanCastService.dispatchAudio. start or startMic tries several recorder setups in order
 * until one initializes, then startThread launches a reader thread running loop on the recorder
 * of that moment. The reader shares stereoIn, micSource and running with the setup methods, so a
 * setup method must fill those fields before startThread. stop clears running, releases the
 * recorder and waits briefly for the thread; a reader still inside a read then gets an error
 * from its released recorder and ends. stop is also called after each setup attempt that throws.
 */
package com.jalnevo.plugin.cast;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import com.jalnevo.plugin.AppLog;

/**
 * 投屏音频采集。
 *
 * Android 10+ 借助 MediaProjection 内录手机播放的声音；也可以改用麦克风采集。
 *
 * 每次读一块，统一转成 48k 16bit 立体声 PCM 后交给 LanCastService 投递。
 * 复用同一块 buffer，无每块分配。
 */
final class CastAudioCapture {

    /**
     * Both files log under the same tag.
     */
    private static final String TAG = "LanCast";
    static final int SAMPLE_RATE = 48000;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /** 20ms 立体声 PCM16: 48000 * 0.02 * 2ch * 2B = 3840 字节 */
    private static final int CHUNK_BYTES = 3840;
    /** 20ms 单声道 PCM16 */
    private static final int MONO_BYTES = 1920;

    private final LanCastService service;
    /**
     * Volatile because stop writes it on the caller's thread while loop polls it on the reader
     * thread.
     */
    private volatile boolean running;
    private Thread thread;
    private AudioRecord recorder;
    /**
     * When false, loop reads mono frames and duplicates each sample into both stereo channels
     * before dispatching.
     */
    private boolean stereoIn;
    private boolean micSource;
    /**
     * Highest absolute sample seen since the last successful setup; when it is still 0 at a log
     * point, loop records that capture is silent.
     */
    private volatile int maxPeak;

    CastAudioCapture(LanCastService service) {
        this.service = service;
    }

    /** 返回是否音频内录已开始，失败返回 false。 */
    boolean start(MediaProjection projection) {
        // Playback capture APIs only exist from Android 10, so older devices get no audio instead
        // of falling back to the microphone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(TAG, "internal audio capture requires Android 10+, skip audio");
            return false;
        }
        if (!hasRecordPermission()) return false;
        return startPlaybackCapture(projection);
    }

    /**
     * 用麦克风采集。依次尝试 VOICE_RECOGNITION、MIC 两种音频源，
     * 第一个能初始化的生效。
     */
    boolean startMic() {
        if (!hasRecordPermission()) return false;
        Throwable last = null;
        int[] sources = {
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC
        };
        // Sources are tried in array order; a source that builds but does not initialize is only
        // logged, while one that throws also runs stop so no half-started recorder or thread
        // survives into the next attempt.
        for (int src : sources) {
            try {
                if (tryStartMic(src)) return true;
                AppLog.add("cast: audio mic src=" + src + " not initialized");
            } catch (Throwable t) {
                last = t;
                Log.w(TAG, "mic capture src=" + src + " failed: " + t);
                AppLog.add("cast: audio mic src=" + src + " failed " + t);
                stop();
            }
        }
        // last stays null when every source merely failed to initialize without throwing.
        Log.w(TAG, "mic capture unavailable: " + last);
        AppLog.add("cast: audio mic failed " + last);
        return false;
    }

    private boolean hasRecordPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && service.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "no RECORD_AUDIO permission, skip audio");
            AppLog.add("cast: audio no RECORD_AUDIO permission");
            return false;
        }
        return true;
    }

    /** 麦克风采集：单声道，读出后再扩成立体声 */
    private boolean tryStartMic(int source) {
        // The mic is always opened mono, so stereoIn is false and loop does the mono-to-stereo
        // expansion.
        int ch = AudioFormat.CHANNEL_IN_MONO;
        AudioRecord r = new AudioRecord.Builder()
                .setAudioSource(source)
                .setAudioFormat(buildFormat(ch))
                .setBufferSizeInBytes(bufferSize(ch))
                .build();
        // A recorder that fails to initialize is released here and reported as false rather than
        // thrown, so the caller moves on to the next source.
        if (r.getState() != AudioRecord.STATE_INITIALIZED) {
            try { r.release(); } catch (Throwable ignored) {}
            return false;
        }
        recorder = r;
        stereoIn = false;
        micSource = true;
        maxPeak = 0;
        startThread("mic");
        Log.i(TAG, "audio capture started (mic) src=" + source);
        AppLog.add("cast: audio capture on (mic)");
        return true;
    }

    private AudioFormat buildFormat(int channelMask) {
        return new AudioFormat.Builder()
                .setEncoding(ENCODING)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(channelMask)
                .build();
    }

    /**
     * Uses at least twice the platform minimum and at least four 20 ms chunks. Example: a minimum
     * of 3840 gives max(7680, 15360) = 15360 bytes; if the minimum is an error value (0 or less)
     * the fallback 192000 (one second of stereo PCM16) gives 384000.
     */
    private int bufferSize(int channelMask) {
        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelMask, ENCODING);
        if (minBuf <= 0) minBuf = SAMPLE_RATE * 2 * 2;
        return Math.max(minBuf * 2, CHUNK_BYTES * 4);
    }

    /** 四轮尝试：立体声/单声道 × 是否限定本应用 UID。 */
    private boolean startPlaybackCapture(MediaProjection projection) {
        // Each pair is {stereo, restrict to own UID}; stereo is tried before mono and the
        // unrestricted filter before the UID filter.
        int[][] tries = new int[][]{
                {1, 0},  // stereo
                {1, 1},  // stereo + UID
                {0, 0},  // mono
                {0, 1},  // mono + UID
        };
        Throwable lastError = null;
        for (int i = 0; i < tries.length; i++) {
            boolean stereo = tries[i][0] == 1;
            boolean uid = tries[i][1] == 1;
            try {
                if (tryStart(projection, stereo, uid)) return true;
                AppLog.add("cast: audio pass" + i + (stereo ? " stereo" : " mono") + (uid ? " +uid" : "") + " not initialized");
            } catch (Throwable t) {
                lastError = t;
                Log.w(TAG, "playback capture pass " + i + " failed: " + t);
                AppLog.add("cast: audio pass" + i + (stereo ? " stereo" : " mono") + (uid ? " +uid" : "") + " failed " + t);
                stop();
            }
        }
        Log.w(TAG, "playback capture unavailable: " + lastError);
        AppLog.add("cast: audio capture failed " + lastError);
        return false;
    }

    private boolean tryStart(MediaProjection projection, boolean stereo, boolean withUid) {
        int channelMask = stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;

        // 采集媒体、游戏和未知用途的播放声音
        AudioPlaybackCaptureConfiguration.Builder cfgBuilder =
                new AudioPlaybackCaptureConfiguration.Builder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
        // When set, only playback from this app's own UID matches the capture filter.
        if (withUid) {
            cfgBuilder.addMatchingUid(android.os.Process.myUid());
        }

        AudioRecord r = new AudioRecord.Builder()
                .setAudioFormat(buildFormat(channelMask))
                .setBufferSizeInBytes(bufferSize(channelMask))
                .setAudioPlaybackCaptureConfig(cfgBuilder.build())
                .build();
        if (r.getState() != AudioRecord.STATE_INITIALIZED) {
            try { r.release(); } catch (Throwable ignored) {}
            return false;
        }
        // Fields are assigned only after initialization succeeds, so the reader thread never
        // starts on an uninitialized recorder.
        recorder = r;
        stereoIn = stereo;
        micSource = false;
        maxPeak = 0;
        startThread(stereo ? "stereo" : "mono");
        Log.i(TAG, "audio capture started (playback capture) 48k pcm16 " + (stereo ? "stereo" : "mono"));
        AppLog.add("cast: audio capture on (playback " + (stereo ? "stereo" : "mono") + ")");
        return true;
    }

    private void startThread(String tag) {
        // running is set before the thread starts so loop's first check passes; recording starts
        // before the thread so its first read has data to wait for.
        running = true;
        recorder.startRecording();
        // 读线程只用它起步时的 recorder：stop 清空字段、之后再 start 都碰不到它
        final AudioRecord r = recorder;
        thread = new Thread(new Runnable() {
            @Override public void run() { loop(r); }
        }, "yjh-cast-audio-" + tag);
        thread.start();
    }

    private void loop(AudioRecord recorder) {
        // Both arrays are allocated once per capture and reused; buf is overwritten on every read,
        // so data handed to dispatchAudio changes after the call returns.
        byte[] mono = new byte[MONO_BYTES];
        byte[] buf = new byte[CHUNK_BYTES];
        int totalChunks = 0;
        while (running) {
            int n;
            int out;
            if (stereoIn) {
                n = recorder.read(buf, 0, CHUNK_BYTES);
                out = n > 0 ? n : 0;  // already stereo
            } else {
                n = recorder.read(mono, 0, MONO_BYTES);
                if (n > 0) {
                    // 单声道 → 立体声（每样本输出两份）
                    int m = n / 2;
                    for (int i = 0; i < m; i++) {
                        int idx = i * 2;
                        short s = (short) ((mono[idx + 1] << 8) | (mono[idx] & 0xFF));
                        byte lo = (byte) (s & 0xFF);
                        byte hi = (byte) ((s >> 8) & 0xFF);
                        buf[i * 4]     = lo;
                        buf[i * 4 + 1] = hi;
                        buf[i * 4 + 2] = lo;  // R = L
                        buf[i * 4 + 3] = hi;
                    }
                    out = m * 4;
                } else {
                    out = 0;
                }
            }
            // A read of 0 dispatches nothing and the loop polls again; only a negative error code
            // ends the thread.
            if (n > 0) {
                totalChunks++;
                // 检测峰值，前几块和每 500 块打一次日志
                int peak = 0;
                // Scans the first n bytes of buf as little-endian 16-bit samples; an int keeps the
                // absolute value of -32768 from overflowing.
                for (int i = 0; i + 1 < n; i += 2) {
                    int v = (short) ((buf[i + 1] << 8) | (buf[i] & 0xFF));
                    int av = v < 0 ? -v : v;
                    if (av > peak) peak = av;
                }
                if (peak > maxPeak) maxPeak = peak;
                // Logs chunks 1, 2, 3, then 501, 1001, and so on.
                if (totalChunks <= 3 || totalChunks % 500 == 1) {
                    Log.i(TAG, "audio chunk " + totalChunks + " peak=" + peak
                            + " read=" + n + " out=" + out
                            + " src=playback"
                            + " max=" + maxPeak);
                    if (maxPeak == 0) {
                        AppLog.add("cast: audio silent after " + totalChunks + " chunks");
                    }
                }
                service.dispatchAudio(buf, out, micSource);
            } else if (n < 0) {
                Log.w(TAG, "audio read error: " + n);
                break;
            }
        }
    }

    void stop() {
        // Cleared first so the reader thread leaves its loop once the current read returns.
        running = false;
        if (recorder != null) {
            try { recorder.stop(); } catch (Throwable ignored) {}
            try { recorder.release(); } catch (Throwable ignored) {}
            recorder = null;
        }
        if (thread != null) {
            // The join is bounded to 500 ms so stop cannot hang the caller if the reader is still
            // blocked.
            try { thread.join(500); } catch (Throwable ignored) {}
            thread = null;
        }
    }
}
