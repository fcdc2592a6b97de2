/*
 * Stand-in for org.webrtc.VideoCapturer (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();

    boolean isScreencast();
}
