/*
 * Stand-in for org.webrtc.RtpReceiver (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;
    // 经链路收到的帧数与字节数（getStats 读）
    long frames;
    long bytes;
    long statsFrames;
    long statsAt;
    int width;
    int height;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
        this.statsAt = System.currentTimeMillis();
    }

    public MediaStreamTrack track() {
        return track;
    }
}
