/*
 * Stand-in for org.webrtc.CameraEnumerator (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
