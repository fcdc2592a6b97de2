/*
 * Records a screen projection together with mixed call audio into one MP4 file. start builds the
 * muxer and two encoders. The AVC encoder is fed by a virtual display surface and runs callbacks
 * on its own handler thread. The AAC encoder is fed and polled by a separate audio thread. Both
 * output paths write through muxer state guarded by lock, and the muxer starts only once both
 * encoders have reported a format. stop must follow start: it ends audio, signals the end of
 * video, waits for both end flags, then releases everything.
 */
package com.jalnevo.plugin;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class CallMuxRecorder {

    private static final String TAG = "CallRecord";
    /**
     * Samples per AAC frame; each input buffer carries exactly this many mono 16-bit samples,
     * which is 2048 bytes.
     */
    private static final int AAC_FRAME = 1024;

    private final MediaProjection projection;
    private final int width;
    private final int height;
    private final int density;
    private final int videoBitrate;
    private final int videoFps;
    private final String outPath;

    private final CallAudioMixer mixer = new CallAudioMixer();
    /**
     * Guards the muxer, the track indices, the format, start and end flags, and the frame
     * counters. Both writer threads hold it while writing samples and use wait/notifyAll on it for
     * muxer start and end of stream.
     */
    private final Object lock = new Object();

    private MediaMuxer muxer;
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private Surface inputSurface;
    private VirtualDisplay display;
    private HandlerThread codecThread;
    private Handler codecHandler;
    private Thread audioFeed;

    /**
     * running is cleared by stop or fail and ends the audio loop. codecsStarted tells stop whether
     * there are encoders to end and wait for.
     */
    private volatile boolean running;
    private volatile boolean codecsStarted;
    /**
     * Only the first failure is kept; later ones are only logged.
     */
    private volatile Exception error;

    private boolean haveVideoFormat;
    private boolean haveAudioFormat;
    private boolean muxerStarted;
    private boolean videoEOS;
    private boolean audioEOS;
    /**
     * Taken from System.nanoTime() right after both encoders start; video and audio timestamps are
     * both measured from it, so the two tracks share a zero.
     */
    private long startNanos;
    private long videoFramesWritten;
    private long audioFramesWritten;
    /**
     * Stays -1 until the matching format arrives and addTrack returns an index.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;

    // onOutputFormatChanged 是收到第一个编码格式的时机，在这里添加 Video Track。
    private final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // no buffer input, frames come from the input surface
        }
        // Runs once the AVC encoder settles its output format. MediaMuxer needs every track added
        // before it starts, so this adds the video track and then tries to start.
        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            synchronized (lock) {
                videoTrack = muxer.addTrack(format);
                haveVideoFormat = true;
                tryStartMuxer();
            }
        }
        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            synchronized (lock) {
                boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;

                // Rebases real frames to microseconds since startNanos, clamped at zero. For
                // example, 5,020,000 µs with startNanos 5,000,000,000 ns becomes 20,000 µs. Config
                // buffers and bare end markers are not written, so they are left alone; a last
                // frame that comes with the end flag is written and rebased like any other.
                if (!config && info.size > 0) {
                    info.presentationTimeUs = Math.max(0,
                            info.presentationTimeUs - (startNanos / 1000L));
                }

                // Before the audio track exists, this waits up to 2 s; wait releases the lock so
                // onAudioFormat can add its track and notify. If the muxer still has not started,
                // the sample is released unwritten.
                if (!muxerStarted && !eos) {
                    try {
                        lock.wait(2000);
                    } catch (InterruptedException ignored) {
                    }
                }

                ByteBuffer buffer = codec.getOutputBuffer(index);
                // Config buffers are skipped because the track format passed to addTrack already
                // holds the codec setup; zero-size buffers, such as a bare end marker, are not
                // written.
                if (muxerStarted && !config && buffer != null && info.size > 0) {
                    ((Buffer) buffer).position(info.offset);
                    ((Buffer) buffer).limit(info.offset + info.size);
                    muxer.writeSampleData(videoTrack, buffer, info);
                    videoFramesWritten++;
                }
                // Every output buffer goes back to the codec whether it was written or not, or the
                // encoder runs out of buffers.
                codec.releaseOutputBuffer(index, false);
                // Wakes stop(), which waits on the lock until both end flags are set.
                if (eos) {
                    videoEOS = true;
                    lock.notifyAll();
                }
            }
        }
        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Records the error and clears running so the audio loop ends; stop() must still be
            // called to release resources.
            fail(new Exception("video codec error: " + e.getMessage(), e));
        }
    };

    CallMuxRecorder(MediaProjection projection, int width, int height, int density,
                    int videoBitrate, int videoFps, String outPath) {
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.density = density;
        this.videoBitrate = videoBitrate;
        this.videoFps = videoFps;
        this.outPath = outPath;
    }

    /**
     * Order matters here. The handler thread must exist before the video encoder binds its
     * callback to it. The input surface is created after configure and before start. The display
     * is created only after startNanos is set. running is set before the audio thread starts,
     * because its loop exits while running is false. If a step throws, objects already built stay
     * assigned and stop() releases them.
     */
    void start() throws Exception {
        muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        codecThread = new HandlerThread("CallRecordCodec");
        codecThread.start();
        codecHandler = new Handler(codecThread.getLooper());
        videoCodec = createVideoEncoder();
        audioCodec = createAudioEncoder();
        mixer.attach();
        inputSurface = videoCodec.createInputSurface();
        videoCodec.start();
        audioCodec.start();

        codecsStarted = true;
        startNanos = System.nanoTime();

        display = projection.createVirtualDisplay(
                "CallRecord",
                width,
                height,
                density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                inputSurface,
                null,
                null);
        running = true;
        startAudioFeed();
        Log.i(TAG, "mux recorder started " + width + "x" + height + " -> " + outPath);
    }

    /**
     * The surface color format makes frames arrive through the input surface, with a key frame
     * every 2 seconds. The callback is set before configure, which puts the codec in asynchronous
     * mode with its callbacks on codecHandler.
     */
    private MediaCodec createVideoEncoder() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.setCallback(codecCallback, codecHandler);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    /**
     * 48 kHz mono AAC-LC at 96 kbps, used synchronously. No callback is set, so the audio thread
     * dequeues both input and output itself. The 16384-byte input cap holds one 2048-byte frame.
     */
    private MediaCodec createAudioEncoder() throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, CallAudioMixer.TARGET_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    /**
     * Paces input to real time: frame n is due at startNanos + n × 21,333,333 ns, so frame 3 waits
     * until about 64 ms after start. When the thread is behind schedule it skips the sleep and
     * catches up back to back.
     */
    private void startAudioFeed() {
        audioFeed = new Thread(new Runnable() {
            @Override
            public void run() {
                // 按 AAC 帧（1024 采样，48kHz 约 21.33ms）的节奏送入混音后的 PCM。
                short[] pcm = new short[AAC_FRAME];
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                long lastPts = -1;
                long framesQueued = 0;
                try {
                    while (running) {
                        long targetNanos = startNanos + 21333333L * framesQueued;
                        long waitNanos = targetNanos - System.nanoTime();
                        if (waitNanos > 0) {
                            Thread.sleep(waitNanos / 1000000L, (int) (waitNanos % 1000000L));
                        }
                        // The mixed frame is read even when no input buffer frees up. That frame
                        // is then dropped and framesQueued does not advance, so the next read is
                        // due at once.
                        mixer.readMixed(pcm, AAC_FRAME);
                        int index = audioCodec.dequeueInputBuffer(10000);
                        if (index >= 0) {
                            ByteBuffer buffer = audioCodec.getInputBuffer(index);
                            ((Buffer) buffer).clear();
                            buffer.order(ByteOrder.nativeOrder());
                            for (int i = 0; i < pcm.length; i++) {
                                buffer.putShort(pcm[i]);
                            }
                            // The timestamp comes from the frame count, so frames queued back to
                            // back while catching up keep their 21,333 µs spacing. It is clamped
                            // to zero and kept strictly rising.
                            long pts = framesQueued * AAC_FRAME * 1000000L / CallAudioMixer.TARGET_RATE;
                            pts = Math.max(0, pts);
                            if (pts <= lastPts) {
                                pts = lastPts + 1;
                            }
                            audioCodec.queueInputBuffer(index, 0, pcm.length * 2, pts, 0);
                            framesQueued++;
                            lastPts = pts;
                        }
                        // A non-blocking drain after each frame keeps encoded output from piling
                        // up while input keeps flowing.
                        drainAudioOutput(info, false);
                    }

                    // 结束音频流
                    int index = audioCodec.dequeueInputBuffer(10000);
                    // An empty buffer with the end flag closes the audio stream. If no input
                    // buffer frees within 10 ms, no end flag is queued and the drain below runs
                    // until its deadline.
                    if (index >= 0) {
                        long pts = (System.nanoTime() - startNanos) / 1000L;
                        pts = Math.max(0, pts);
                        if (pts <= lastPts) {
                            pts = lastPts + 1;
                        }
                        audioCodec.queueInputBuffer(index, 0, 0, pts,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }

                    // 取出剩余编码输出，直到音频结束标记
                    long deadline = System.currentTimeMillis() + 5000;
                    // Blocking 10 ms drains repeat until the end flag is seen, capped at 5 s;
                    // stop() joins this thread for 6 s, which covers that cap.
                    while (!audioEOS && System.currentTimeMillis() < deadline) {
                        drainAudioOutput(info, true);
                    }
                } catch (Throwable e) {
                    // Any throwable here, including one from the muxer, is recorded through fail.
                    fail(new Exception("audio feed error", e));
                }
            }
        }, "CallRecordAudio");
        audioFeed.start();
    }

    /**
     * Handles at most one output event per call. A format change adds the audio track; other
     * negative indices, such as try-again-later, just return.
     */
    private void drainAudioOutput(MediaCodec.BufferInfo info, boolean blocking) {
        int index = audioCodec.dequeueOutputBuffer(info, blocking ? 10000 : 0);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            onAudioFormat(audioCodec.getOutputFormat());
            return;
        }
        if (index < 0) {
            return;
        }

        synchronized (lock) {
            boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // Same 2 s wait as the video path, with the same result: a sample that still finds the
            // muxer unstarted is dropped.
            if (!muxerStarted && !eos) {
                try {
                    lock.wait(2000);
                } catch (InterruptedException ignored) {
                }
            }

            ByteBuffer buffer = audioCodec.getOutputBuffer(index);
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (muxerStarted && !config && buffer != null && info.size > 0) {
                ((Buffer) buffer).position(info.offset);
                ((Buffer) buffer).limit(info.offset + info.size);
                muxer.writeSampleData(audioTrack, buffer, info);
                audioFramesWritten++;
            }
            audioCodec.releaseOutputBuffer(index, false);
            if (eos) {
                audioEOS = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Called on the audio thread; takes the lock because the video callback thread may be adding
     * its track at the same moment.
     */
    private void onAudioFormat(MediaFormat format) {
        synchronized (lock) {
            audioTrack = muxer.addTrack(format);
            haveAudioFormat = true;
            tryStartMuxer();
        }
    }

    /**
     * The caller holds lock. MediaMuxer takes no new tracks after start, so it starts only when
     * both tracks exist; notifyAll wakes writers parked in wait.
     */
    private void tryStartMuxer() {
        if (haveAudioFormat && haveVideoFormat && !muxerStarted) {
            muxer.start();
            muxerStarted = true;
            lock.notifyAll();
            Log.i(TAG, "muxer started, videoTrack=" + videoTrack + " audioTrack=" + audioTrack);
        }
    }

    /**
     * Keeps only the first exception; clearing running ends the audio loop on its next check.
     */
    private void fail(Exception e) {
        if (error == null) {
            error = e;
        }
        Log.e(TAG, "recorder failure", e);
        running = false;
    }

    void refreshRemoteAudio() {
        mixer.refreshRemote();
    }

    Exception error() {
        return error;
    }

    /**
     * Runs in order. It ends the audio loop and joins it for up to 6 s so the audio end flag is
     * queued and drained. It then signals end of input to the surface encoder and waits up to 5 s
     * for both end flags. Only after that do the codecs and muxer stop, so final samples are not
     * cut off.
     */
    void stop() {
        running = false;
        if (audioFeed != null) {
            try {
                audioFeed.join(6000);
            } catch (InterruptedException ignored) {
            }
        }
        // Skipped when start failed before the encoders started.
        if (codecsStarted) {
            try {
                videoCodec.signalEndOfInputStream();
            } catch (Throwable e) {
                Log.w(TAG, "signal video EOS failed", e);
            }
        }
        // 等待音视频编码输出结束
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + 5000;
            // wait(100) releases the lock so the writers can finish, and the deadline is rechecked
            // at least every 100 ms.
            while (codecsStarted && !(audioEOS && videoEOS) && System.currentTimeMillis() < deadline) {
                try {
                    lock.wait(100);
                } catch (InterruptedException ignored) {
                }
            }
        }

        releaseCodecs();
        releaseMuxer();
        releaseDisplay();
        mixer.detach();
        if (codecThread != null) {
            codecThread.quit();
            codecThread = null;
        }

        File output = new File(outPath);
        Log.i(TAG, "recorder stopped: muxerStarted=" + muxerStarted
                + " videoEOS=" + videoEOS + " audioEOS=" + audioEOS
                + " videoFrames=" + videoFramesWritten
                + " audioFrames=" + audioFramesWritten
                + " fileLength=" + (output.exists() ? output.length() : -1));
        // An output under 1024 bytes is treated as empty and deleted; the log above still reports
        // its length.
        if (output.exists() && output.length() < 1024) {
            try {
                output.delete();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Each stop and release call is guarded on its own, so one failure does not skip the rest.
     */
    private void releaseCodecs() {
        if (audioCodec != null) {
            try {
                audioCodec.stop();
            } catch (Throwable ignored) {
            }
            try {
                audioCodec.release();
            } catch (Throwable ignored) {
            }
            audioCodec = null;
        }
        if (videoCodec != null) {
            try {
                videoCodec.stop();
            } catch (Throwable ignored) {
            }
            try {
                videoCodec.release();
            } catch (Throwable ignored) {
            }
            videoCodec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    private void releaseMuxer() {
        if (muxer != null) {
            try {
                // stop() is only valid on a started muxer; one that never got both tracks is just
                // released.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Throwable e) {
                Log.w(TAG, "muxer stop failed", e);
            }
            try {
                muxer.release();
            } catch (Throwable ignored) {
            }
            muxer = null;
        }
    }

    private void releaseDisplay() {
        if (display != null) {
            display.release();
            display = null;
        }
    }
}
