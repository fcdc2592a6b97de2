/*
 * Stand-in for org.webrtc.SurfaceTextureHelper (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

import android.graphics.SurfaceTexture;

/** No GL here: the helper holds a SurfaceTexture and the size and listener the capturer sets; it makes no frames. */
public class SurfaceTextureHelper {
    private final SurfaceTexture surfaceTexture;
    private VideoSink listener;
    private int textureWidth;
    private int textureHeight;

    private SurfaceTextureHelper(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    /** Like the real one, answers null when the texture can't be made. */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        try {
            return new SurfaceTextureHelper(new SurfaceTexture(0));
        } catch (Throwable t) {
            return null;
        }
    }

    public synchronized void startListening(VideoSink listener) {
        if (this.listener != null) {
            throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
        }
        this.listener = listener;
    }

    public synchronized void stopListening() {
        listener = null;
    }

    public synchronized void setTextureSize(int textureWidth, int textureHeight) {
        if (textureWidth <= 0 || textureHeight <= 0) {
            throw new IllegalArgumentException("Texture size must be positive: " + textureWidth + "x" + textureHeight);
        }
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public synchronized void dispose() {
        listener = null;
        surfaceTexture.release();
    }
}
