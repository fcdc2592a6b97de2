/*
 * Stand-in for org.webrtc.SurfaceViewRenderer (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** No GL here: the view keeps what the code sets and reports frame sizes as the real one does; it draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink, RendererCommon.RendererEvents {
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;
    private int frameRotation;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean enableFixedSize;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * sharedContext is ignored, so no EGL renderer or render thread is made, unlike the real init.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) throw new IllegalStateException(getClass().getSimpleName() + "Already initialized");
        this.rendererEvents = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
        rotatedFrameWidth = 0;
        rotatedFrameHeight = 0;
        frameRotation = 0;
    }

    public synchronized void release() {
        initialized = false;
        rendererEvents = null;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        enableFixedSize = enabled;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        boolean first;
        boolean changed;
        synchronized (this) {
            // 未 init 或已 release 时与真实渲染器一样丢帧
            if (!initialized || frame == null) return;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            changed = frame.getRotatedWidth() != rotatedFrameWidth
                    || frame.getRotatedHeight() != rotatedFrameHeight || frame.getRotation() != frameRotation;
            rotatedFrameWidth = frame.getRotatedWidth();
            rotatedFrameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
        }
        if (first) onFirstFrameRendered();
        if (changed) {
            onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        }
    }

    @Override
    public void onFirstFrameRendered() {
        RendererCommon.RendererEvents ev = rendererEvents;
        if (ev != null) ev.onFirstFrameRendered();
    }

    /**
     * Only the listener is told; the real view also updates its surface size and requests layout
     * when the resolution changes.
     */
    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        RendererCommon.RendererEvents ev = rendererEvents;
        if (ev != null) ev.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
    }
}
