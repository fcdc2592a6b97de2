/*
 * Stand-in for org.webrtc.CameraCapturer (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

/**
 * No camera here: the capturer keeps the device, format and state the code sets and reports start, stop and
 * switch the way the real one does; it produces no frames.
 */
class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private CapturerObserver capturerObserver;
    private boolean capturing;
    private int width;
    private int height;
    private int framerate;

    CameraCapturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            throw new IllegalArgumentException(
                    "Camera name " + cameraName + " does not match any known camera device.");
        }
        this.enumerator = enumerator;
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    /**
     * Stores only the observer; the real capturer also takes its camera thread from the helper,
     * which must not be null there.
     */
    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                        CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    /**
     * Reports onCapturerStarted(true) at once on the calling thread; the real capturer opens the
     * camera and reports from its camera thread.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
        CapturerObserver obs;
        synchronized (this) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            capturing = true;
            obs = capturerObserver;
        }
        if (eventsHandler != null) eventsHandler.onCameraOpening(cameraName);
        if (obs != null) obs.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        CapturerObserver obs;
        synchronized (this) {
            if (!capturing) return;
            capturing = false;
            obs = capturerObserver;
        }
        if (obs != null) obs.onCapturerStopped();
        if (eventsHandler != null) eventsHandler.onCameraClosed();
    }

    /**
     * Only stores the format; the real one restarts capture with it.
     */
    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    // 切到枚举器里的下一个摄像头
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        String next;
        synchronized (this) {
            int i = Arrays.asList(names).indexOf(cameraName);
            next = names[(i + 1) % names.length];
            cameraName = next;
        }
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(next));
    }
}
