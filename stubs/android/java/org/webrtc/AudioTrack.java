/*
 * Stand-in for org.webrtc.AudioTrack (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** No audio device or codec here, so no samples reach the sinks; they are only kept. */
public class AudioTrack extends MediaStreamTrack {
    private final List<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void addSink(AudioTrackSink sink) {
        if (sink == null) throw new IllegalArgumentException("The AudioTrackSink is not allowed to be null");
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(AudioTrackSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
