/*
 * Stand-in for org.webrtc.AudioSource (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

/** No audio device here: the source only exists so audio tracks can be made and announced. */
public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
