/*
 * Stand-in for org.webrtc.RtpSender (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpSender {
    private final MediaStreamTrack track;
    private final List<String> streamIds;
    private final RtpParameters.Encoding encoding = new RtpParameters.Encoding(null, true, null);
    // 视频轨上代发送的接收口
    VideoSink sink;
    // 经链路发出的帧数与字节数（getStats 读）
    long frames;
    long bytes;
    long statsFrames;
    long statsBytes;
    long statsAt;
    int width;
    int height;

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds == null ? new ArrayList<String>() : new ArrayList<>(streamIds);
        this.statsAt = System.currentTimeMillis();
    }

    public MediaStreamTrack track() {
        return track;
    }

    /** A copy of the one encoding's settings; they are kept, not applied (no encoder here). */
    public synchronized RtpParameters getParameters() {
        RtpParameters.Encoding e = new RtpParameters.Encoding(null, encoding.active, encoding.scaleResolutionDownBy);
        e.maxBitrateBps = encoding.maxBitrateBps;
        return new RtpParameters(Collections.singletonList(e));
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters == null || parameters.encodings.size() != 1) return false;
        RtpParameters.Encoding e = parameters.encodings.get(0);
        encoding.active = e.active;
        encoding.maxBitrateBps = e.maxBitrateBps;
        encoding.scaleResolutionDownBy = e.scaleResolutionDownBy;
        return true;
    }

    List<String> streamIds() {
        return streamIds;
    }
}
