/*
 * Stand-in for org.webrtc.audio.WebRtcAudioRecord (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc.audio;

/**
 * No microphone here, so no samples are read. The recorder keeps the samples callback in the private final
 * field of the real class, where plugin/CallAudioMixer reaches it by reflection.
 */
class WebRtcAudioRecord {
    private final JavaAudioDeviceModule.SamplesReadyCallback audioSamplesReadyCallback;

    WebRtcAudioRecord(JavaAudioDeviceModule.SamplesReadyCallback audioSamplesReadyCallback) {
        this.audioSamplesReadyCallback = audioSamplesReadyCallback;
    }
}
