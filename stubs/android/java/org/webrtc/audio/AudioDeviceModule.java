/*
 * Stand-in for org.webrtc.audio.AudioDeviceModule (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
