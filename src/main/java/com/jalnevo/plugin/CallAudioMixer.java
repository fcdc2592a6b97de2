/*
 * Mixes the call's local microphone and every remote audio track into one mono 16-bit stream at 48
 * kHz. attach replaces the recorder's samples callback by reflection and adds a sink to each
 * remote AudioTrack. Every source converts its PCM to mono, resamples it to 48 kHz and appends the
 * chunks to its own SampleBuffer. A consumer pulls audio with readMixed, which sums all buffers
 * with clipping and logs each source's peak about once per second of output. refreshRemote can be
 * called again to pick up tracks added later, and detach puts back the original callback and
 * removes the sinks.
 */
package com.jalnevo.plugin;

import android.util.Log;

import com.jalnevo.qmsdk.apprtc.RTCConnection;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.audio.JavaAudioDeviceModule;

final class CallAudioMixer {
    private static final String TAG = "CallRecord";

    /**
     * Also the number of mixed frames between level log lines, which is one second of output.
     */
    static final int TARGET_RATE = 48000;

    /**
     * Applied only to the local microphone, inside limit.
     */
    private static final double LOCAL_GAIN = 0.6;

    private static final double SOFT_KNEE = 20000.0;

    /**
     * tracks and sinks are index-aligned, because detach removes sinks.get(i) from tracks.get(i);
     * buffers and meters list the local source first, when it is attached, followed by the
     * remotes.
     */
    private final List<AudioTrack> tracks = new ArrayList<>();
    private final List<Sink> sinks = new ArrayList<>();
    private final List<SampleBuffer> buffers = new ArrayList<>();
    private final List<LevelMeter> meters = new ArrayList<>();

    private LocalMicCapture localCapture;

    /**
     * Reused across readMixed calls and only ever grown.
     */
    private short[] scratch;

    private int framesSinceLog;

    // Applies gain, then compresses magnitudes above the knee smoothly towards full scale.
    private static short[] limit(short[] frame) {
        short[] out = new short[frame.length];
        for (int i = 0; i < frame.length; i++) {
            double v = frame[i] * LOCAL_GAIN;
            double mag = Math.abs(v);
            if (mag > SOFT_KNEE) {
                double over = mag - SOFT_KNEE;
                double squashed = SOFT_KNEE + over / (1.0 + over / (32767.0 - SOFT_KNEE));
                v = v < 0 ? -squashed : squashed;
            }
            // Rounds and then clamps into the 16-bit range; for example, an input of -1000 becomes
            // -600.
            int r = (int) Math.round(v);
            if (r > 32767) {
                r = 32767;
            } else if (r < -32768) {
                r = -32768;
            }
            out[i] = (short) r;
        }
        return out;
    }

    private static short[] resample(short[] in, int fromRate) {
        if (fromRate == TARGET_RATE || fromRate <= 0) {
            return in;
        }
        // Linear interpolation: 441 frames at 44100 Hz give 480 output frames with a step of
        // 0.91875 input samples per output sample.
        int outLen = (int) Math.round((double) in.length * TARGET_RATE / fromRate);
        if (outLen <= 0) {
            return new short[0];
        }
        short[] out = new short[outLen];
        double step = (double) fromRate / TARGET_RATE;
        for (int i = 0; i < outLen; i++) {
            double pos = i * step;
            int index = (int) Math.floor(pos);
            // Clamping next makes the final outputs of a chunk reuse its last sample, since no
            // state carries over between chunks.
            int next = Math.min(in.length - 1, index + 1);
            double frac = pos - index;
            out[i] = (short) Math.round(in[index] * (1.0 - frac) + in[next] * frac);
        }
        return out;
    }

    void attach() {
        try {
            // Local and remote setup are attempted separately, so a failure in one still leaves
            // the other attached.
            attachLocal();
        } catch (Throwable t) {
            Log.w(TAG, "local mic capture attach failed", t);
        }
        try {
            refreshRemote();
            Log.i(TAG, "audio mixer attached, sources=" + buffers.size());
        } catch (Throwable t) {
            Log.w(TAG, "audio mixer attach failed", t);
        }
    }

    private void attachLocal() throws Exception {
        RTCConnection conn = RTCConnection.getInstance();
        // Reaches the private javaAdm field; a missing field or a not-yet-created module throws,
        // and attach catches and logs it.
        Field admField = RTCConnection.class.getDeclaredField("javaAdm");
        admField.setAccessible(true);
        JavaAudioDeviceModule adm = (JavaAudioDeviceModule) admField.get(conn);

        if (adm == null) {
            throw new IllegalStateException("JavaAudioDeviceModule not ready");
        }
        Field inputField = JavaAudioDeviceModule.class.getDeclaredField("audioInput");
        inputField.setAccessible(true);
        Object audioInput = inputField.get(adm);
        if (audioInput == null) {
            throw new IllegalStateException("WebRtcAudioRecord not ready");
        }

        SampleBuffer buffer = new SampleBuffer();
        LevelMeter meter = new LevelMeter("local");
        LocalMicCapture capture = new LocalMicCapture(buffer, meter);
        // The buffer and meter are registered only after install succeeds, so a failed hook leaves
        // no silent source in the mix.
        capture.install(audioInput);
        localCapture = capture;
        buffers.add(buffer);
        meters.add(meter);
    }

    void refreshRemote() {
        try {
            PeerConnection pc = RTCConnection.getInstance().getPeerConnection();
            if (pc == null) {
                return;
            }
            for (RtpReceiver receiver : pc.getReceivers()) {
                MediaStreamTrack track = receiver.track();
                if (track instanceof AudioTrack) {
                    // The label uses the track count at call time; tracks already present are
                    // ignored by addTrack.
                    addTrack((AudioTrack) track, "remote" + tracks.size());
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "refresh remote audio failed", t);
        }
    }

    /**
     * Synchronized with readMixed and detach so the lists never change during a mix or teardown.
     */
    private synchronized void addTrack(AudioTrack track, String label) {
        if (track == null || tracks.contains(track)) {
            return;
        }
        SampleBuffer buffer = new SampleBuffer();
        LevelMeter meter = new LevelMeter(label);
        Sink sink = new Sink(buffer, meter);
        track.addSink(sink);
        tracks.add(track);
        sinks.add(sink);
        buffers.add(buffer);
        meters.add(meter);
    }

    /**
     * out must hold at least frames samples. A source with less data fills only its available
     * prefix and the rest stays silent, and the full frame count is always reported.
     */
    synchronized int readMixed(short[] out, int frames) {
        Arrays.fill(out, 0, frames, (short) 0);
        if (scratch == null || scratch.length < frames) {
            scratch = new short[frames];
        }
        for (SampleBuffer buffer : buffers) {
            Arrays.fill(scratch, 0, frames, (short) 0);
            int got = buffer.read(scratch, 0, frames);
            for (int i = 0; i < got; i++) {
                // Saturating add: 30000 + 5000 clips to 32767 instead of wrapping negative.
                int sum = out[i] + scratch[i];
                if (sum > 32767) {
                    sum = 32767;
                } else if (sum < -32768) {
                    sum = -32768;
                }
                out[i] = (short) sum;
            }
        }
        // Reading 480 frames per call, for example, produces one log line every 100 calls.
        framesSinceLog += frames;
        if (framesSinceLog >= TARGET_RATE) {
            framesSinceLog = 0;
            StringBuilder sb = new StringBuilder("audio levels:");
            for (LevelMeter meter : meters) {
                sb.append(' ').append(meter.label).append('=').append(meter.drainPeak());
            }
            Log.i(TAG, sb.toString());
        }
        return frames;
    }

    void detach() {
        // Holds the same lock as readMixed, so no mix runs while the sources are being torn down.
        synchronized (this) {
            if (localCapture != null) {
                try {
                    Field admField = RTCConnection.class.getDeclaredField("javaAdm");
                    admField.setAccessible(true);
                    JavaAudioDeviceModule adm = (JavaAudioDeviceModule)
                            admField.get(RTCConnection.getInstance());
                    if (adm != null) {
                        Field inputField =
                                JavaAudioDeviceModule.class.getDeclaredField("audioInput");
                        inputField.setAccessible(true);
                        Object audioInput = inputField.get(adm);
                        if (audioInput != null) {
                            localCapture.restore(audioInput);
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "restore local capture failed", t);
                }
                // Cleared even when restoring failed, so a second detach does not try again.
                localCapture = null;
            }
            for (int i = 0; i < tracks.size(); i++) {
                try {
                    tracks.get(i).removeSink(sinks.get(i));
                } catch (Throwable ignored) {
                }
            }
            tracks.clear();
            sinks.clear();
            for (SampleBuffer buffer : buffers) {
                buffer.clear();
            }
            buffers.clear();
            meters.clear();
        }
    }

    /**
     * A FIFO of the chunks as they were written, plus a read position inside the head chunk;
     * chunks stay queued until they are read or cleared.
     */
    private static final class SampleBuffer {
        private final LinkedList<short[]> chunks = new LinkedList<>();
        private int readOffset;

        synchronized void write(short[] data) {
            if (data != null && data.length > 0) {
                chunks.add(data);
            }
        }

        /**
         * With two 480-sample chunks queued, reading 600 takes all of the first chunk and removes
         * it, then 120 from the second, leaving readOffset at 120.
         */
        synchronized int read(short[] out, int offset, int frames) {
            int written = 0;
            while (frames > 0 && !chunks.isEmpty()) {
                short[] head = chunks.peek();
                int avail = head.length - readOffset;
                int take = Math.min(avail, frames);
                System.arraycopy(head, readOffset, out, offset + written, take);
                readOffset += take;
                written += take;
                frames -= take;
                if (readOffset >= head.length) {
                    chunks.poll();
                    readOffset = 0;
                }
            }
            return written;
        }

        synchronized void clear() {
            chunks.clear();
            readOffset = 0;
        }
    }

    private static final class LevelMeter {
        final String label;
        private int peak;

        LevelMeter(String label) {
            this.label = label;
        }

        synchronized void observe(short[] data) {
            for (short s : data) {
                // The short is widened first, so -32768 gives 32768 without overflow.
                int v = Math.abs(s);
                if (v > peak) {
                    peak = v;
                }
            }
        }

        /**
         * Returns the highest level seen since the previous drain and starts a new window.
         */
        synchronized int drainPeak() {
            int value = peak;
            peak = 0;
            return value;
        }
    }

    /**
     * Sits in place of the recorder's callback and forwards every batch to the callback it
     * replaced, while keeping a mono 48 kHz copy for the mix.
     */
    private final class LocalMicCapture implements JavaAudioDeviceModule.SamplesReadyCallback {
        final SampleBuffer buffer;
        final LevelMeter meter;
        private JavaAudioDeviceModule.SamplesReadyCallback original;

        LocalMicCapture(SampleBuffer buffer, LevelMeter meter) {
            this.buffer = buffer;
            this.meter = meter;
        }

        // Replaces the recorder's samples callback with this one, keeping the previous one to chain to.
        void install(Object audioInput) throws Exception {
            Field cbField = Class.forName("org.webrtc.audio.WebRtcAudioRecord")
                    .getDeclaredField("audioSamplesReadyCallback");
            cbField.setAccessible(true);
            original = (JavaAudioDeviceModule.SamplesReadyCallback) cbField.get(audioInput);
            cbField.set(audioInput, this);
        }

        void restore(Object audioInput) {
            try {
                Field cbField = Class.forName("org.webrtc.audio.WebRtcAudioRecord")
                        .getDeclaredField("audioSamplesReadyCallback");
                cbField.setAccessible(true);
                cbField.set(audioInput, original);
            } catch (Throwable t) {
                Log.w(TAG, "restore local samples callback failed", t);
            }
        }

        @Override
        public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
            // Forwarding happens first and is independent of the copy below, so the original
            // consumer still gets every batch even when the copy is skipped.
            JavaAudioDeviceModule.SamplesReadyCallback previous = original;
            if (previous != null) {
                previous.onWebRtcAudioRecordSamplesReady(samples);
            }
            int channels = samples.getChannelCount();
            int rate = samples.getSampleRate();
            byte[] bytes = samples.getData();
            // At least one whole frame of interleaved 16-bit samples is required.
            if (channels <= 0 || rate <= 0 || bytes == null || bytes.length < channels * 2) {
                return;
            }
            // A trailing partial frame is ignored: 1922 bytes of stereo give 480 frames.
            int frames = bytes.length / (2 * channels);
            ByteBuffer bb = ByteBuffer.wrap(bytes, 0, frames * 2 * channels)
                    .order(ByteOrder.LITTLE_ENDIAN);
            short[] mono = new short[frames];
            for (int i = 0; i < frames; i++) {
                long acc = 0;
                for (int c = 0; c < channels; c++) {
                    acc += bb.getShort();
                }
                // Channels are averaged rather than summed, so a stereo frame of (1000, 3000)
                // becomes 2000.
                mono[i] = (short) Math.round((double) acc / channels);
            }
            // Only the local source passes through limit and its gain of 0.6; remote tracks are
            // mixed at their own level.
            short[] resampled = limit(resample(mono, rate));
            meter.observe(resampled);
            buffer.write(resampled);
        }
    }

    private final class Sink implements AudioTrackSink {
        private final SampleBuffer buffer;
        private final LevelMeter meter;

        Sink(SampleBuffer buffer, LevelMeter meter) {
            this.buffer = buffer;
            this.meter = meter;
        }

        @Override
        public void onData(ByteBuffer buffer, int bitsPerSample, int sampleRate,
                           int nChannels, int nFrames, long absCaptureTimestampMs) {
            if (nFrames <= 0 || nChannels <= 0) {
                return;
            }
            // duplicate leaves the caller's buffer position untouched while decoding from it as
            // little-endian.
            ByteBuffer slice = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            short[] mono = new short[nFrames];
            if (bitsPerSample == 16) {
                for (int i = 0; i < nFrames; i++) {
                    long acc = 0;
                    for (int c = 0; c < nChannels; c++) {
                        acc += slice.getShort();
                    }
                    mono[i] = (short) Math.round((double) acc / nChannels);
                }
            } else {
                ((Buffer) slice).position(slice.position() + nFrames * nChannels * (bitsPerSample / 8));
            }
            short[] resampled = resample(mono, sampleRate);
            meter.observe(resampled);
            this.buffer.write(resampled);
        }
    }
}
