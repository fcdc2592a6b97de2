/*
 * Stand-in for org.webrtc.audio.JavaAudioDeviceModule (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc.audio;

import android.content.Context;

/** No audio device here: the module holds its recorder (public field audioInput, as in the real class). */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class Builder {
        private final Context context;
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
            return this;
        }

        /**
         * The context and both hardware flags go unused and the recorder is given null, while the
         * real builder builds its recorder and player from them.
         */
        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(context, new WebRtcAudioRecord(null));
        }
    }

    public final WebRtcAudioRecord audioInput;
    private final Context context;
    private volatile boolean released;

    private JavaAudioDeviceModule(Context context, WebRtcAudioRecord audioInput) {
        this.context = context;
        this.audioInput = audioInput;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /**
     * Only a flag is set; the real release frees the native module.
     */
    @Override
    public void release() {
        released = true;
    }
}
