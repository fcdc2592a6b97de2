/*
 * Captures the screen for WebRTC by mirroring it into a VirtualDisplay whose Surface is backed by
 * the SurfaceTextureHelper's texture, so each rendered frame reaches frameSink and is forwarded to
 * the CapturerObserver. The expected order of calls is initialize, then startCapture, then
 * resizeCapture or changeCaptureFormat, then stopCapture and dispose; every method that changes
 * state synchronizes on the instance. A resize rebuilds the display on API 33 and below and
 * resizes it in place on newer releases. After a real size change, a short window samples frames;
 * when repeated frames look packed to the left, a recovery is posted to the main thread, at most
 * twice.
 */
package com.jalnevo.plugin.cast;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.jalnevo.plugin.AppLog;

import java.nio.ByteBuffer;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * 自研的屏幕 {@link VideoCapturer}：用我们自己的 {@link VirtualDisplay} + {@link Surface}，
 * 帧直接由 {@link SurfaceTextureHelper} 输出，从而可以调用 {@code VirtualDisplay.resize()}
 * 改变采集尺寸。
 */
public class ScreenCapturerOwn implements VideoCapturer {
    private static final String TAG = "LanCast";

    /**
     * Application context, so holding it does not keep an Activity alive.
     */
    private final Context ctx;
    /**
     * Only used to create displays; this class never stops it.
     */
    private final MediaProjection projection;

    /**
     * Set in initialize; createVirtualDisplay dereferences it, so startCapture before initialize
     * throws and is reported as a failed start.
     */
    private SurfaceTextureHelper helper;
    private Surface surface;
    private VirtualDisplay virtualDisplay;
    private CapturerObserver observer;

    /**
     * Last size the display accepted; resizeCapture updates it only after success, and its catch
     * path relies on it still holding the old size.
     */
    private int width, height, densityDpi;
    /**
     * Set only after the display exists, so a failed start leaves the capturer stopped and a later
     * startCapture starts over from scratch.
     */
    private boolean running;

    // 送帧检测：检测帧内容是否只占左侧一部分，连续命中即重建显示自愈
    private int checkedFrames;
    /**
     * Consecutive sampled frames that looked left-packed; any normal sample resets it, and a third
     * hit schedules recovery.
     */
    private int badFrames;
    /**
     * Never reset, so after two recoveries the check only logs that it gives up.
     */
    private int recoveries;
    /**
     * volatile because it is written under the lock but read on the frame thread without it.
     */
    private volatile long checkUntil;
    /**
     * Sampling runs at most once per 250 ms, so a 1.5 s window checks at most 6 frames.
     */
    private long lastCheckAt;
    /**
     * Keeps at most one recovery post pending at a time.
     */
    private boolean recovering;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ScreenCapturerOwn(Context ctx, MediaProjection projection) {
        this.ctx = ctx.getApplicationContext();
        this.projection = projection;
    }

    /** 传给 SurfaceTextureHelper 的监听器：每帧直接转发给 WebRTC；检测窗口内顺带做送帧检测 */
    private final VideoSink frameSink = new VideoSink() {
        @Override public void onFrame(VideoFrame frame) {
            // The field is read once into a local so a concurrent dispose that nulls it cannot
            // break the call between the null check and the use.
            CapturerObserver obs = observer;
            if (obs != null) obs.onFrameCaptured(frame);
            // Runs after forwarding, so the check never delays the frame; outside a check window
            // it returns at once.
            maybeCheckFrame(frame);
        }
    };

    // ===== VideoCapturer =====

    @Override
    public synchronized void initialize(SurfaceTextureHelper helper, Context appContext,
                                        CapturerObserver observer) {
        this.helper = helper;
        this.observer = observer;
        // Listening starts before any display exists, so frames flow as soon as startCapture binds
        // the Surface.
        helper.startListening(frameSink);
    }

    @Override
    public synchronized void startCapture(int w, int h, int fps) {
        if (running) {
            // 已在采集时再次调用，改成尺寸变更
            resizeCapture(w, h);
            return;
        }
        width = w;
        height = h;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Falls back to 160 dpi when the metrics report no density.
        densityDpi = dm.densityDpi > 0 ? dm.densityDpi : DisplayMetrics.DENSITY_DEFAULT;
        if (projection == null) {
            Log.e(TAG, "own capturer has no projection");
            if (observer != null) observer.onCapturerStarted(false);
            return;
        }
        try {
            createVirtualDisplay(w, h);
            running = true;
            observer.onCapturerStarted(true);
            Log.i(TAG, "own capturer started " + w + "x" + h);
        } catch (Throwable t) {
            Log.e(TAG, "own capturer start failed", t);
            releaseDisplay();
            if (observer != null) observer.onCapturerStarted(false);
        }
    }

    private void createVirtualDisplay(int w, int h) {
        // 先把 SurfaceTexture 缓冲区尺寸设为目标尺寸，再用其提供的 Surface 绑定到 VirtualDisplay
        helper.setTextureSize(w, h);
        surface = new Surface(helper.getSurfaceTexture());
        // AUTO_MIRROR makes the display show the contents of the default screen; the two nulls
        // pass no callback and no handler.
        virtualDisplay = projection.createVirtualDisplay(
                "yjh-cast", w, h, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        if (virtualDisplay == null) throw new IllegalStateException("createVirtualDisplay returned null");
    }

    /** 变更采集尺寸；尺寸未变时不做任何事。 */
    public synchronized void resizeCapture(int w, int h) {
        resizeCapture(w, h, false);
    }

    /**
     * 变更采集尺寸。
     * <ul>
     *   <li>Android 14+：就地 {@code VirtualDisplay.resize()}；force 时先解绑旧 Surface，再绑定新尺寸的 Surface。</li>
     *   <li>Android 13 及以下：重建 VirtualDisplay，失败时按旧尺寸重建后就地 resize。</li>
     * </ul>
     * force 为 true 时即使尺寸未变也会执行。
     */
    public synchronized void resizeCapture(int w, int h, boolean force) {
        // Ignored unless capturing, and zero or negative sizes are dropped.
        if (!running || projection == null || w <= 0 || h <= 0) return;
        if (!force && w == width && h == height) return;
        // Taken before width/height are overwritten, so a forced retry at the same size does not
        // start the frame check.
        boolean changed = w != width || h != height;
        AppLog.add("cast: resize display " + width + "x" + height + " -> " + w + "x" + h
                + (force ? " (retry)" : ""));
        Log.i(TAG, "resize virtual display " + width + "x" + height + " -> " + w + "x" + h);
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                // 旧版：先释放再用同一 projection 重建 VirtualDisplay，并通知采集已重新开始
                releaseDisplay();
                try {
                    createVirtualDisplay(w, h);
                    if (observer != null) observer.onCapturerStarted(true);
                    AppLog.add("cast: display recreated " + w + "x" + h);
                } catch (Throwable e) {
                    // 重建失败，按旧尺寸重建后回退到就地 resize
                    Log.w(TAG, "recreate display failed, fallback to in-place resize", e);
                    AppLog.add("cast: recreate failed " + e);
                    // width/height still hold the old size here, so the display is rebuilt at the
                    // old size and then resized in place; if this throws too, the outer catch
                    // runs. The Surface the failed attempt made is released first.
                    releaseDisplay();
                    createVirtualDisplay(width, height);
                    helper.setTextureSize(w, h);
                    virtualDisplay.resize(w, h, densityDpi);
                }
            } else {
                if (virtualDisplay == null) {
                    createVirtualDisplay(w, h);
                } else if (!force) {
                    // In-place path: the display is resized first, then the texture buffer is set
                    // to the same size.
                    virtualDisplay.resize(w, h, densityDpi);
                    helper.setTextureSize(w, h);
                } else {
                    // 先清空并释放旧 Surface，resize 后重新绑定新尺寸的 Surface
                    try { virtualDisplay.setSurface(null); } catch (Throwable ignored) {}
                    if (surface != null) { try { surface.release(); } catch (Throwable ignored) {} surface = null; }
                    virtualDisplay.resize(w, h, densityDpi);
                    helper.setTextureSize(w, h);
                    surface = new Surface(helper.getSurfaceTexture());
                    virtualDisplay.setSurface(surface);
                }
            }
            // Reached only when no step threw, so the fields always describe a size the display
            // accepted.
            width = w;
            height = h;
            // 只在真正发生尺寸变化后启动送帧检测
            if (changed) startCheck();
        } catch (Throwable e) {
            AppLog.add("cast: resize failed " + e);
            Log.w(TAG, "resize capture failed: " + e);
            // 尽量恢复到原尺寸并重新绑定 Surface
            try {
                // Restores the old size held in width/height, with a new Surface; the replaced
                // one is released once the display is off it. Failures are swallowed, leaving the
                // capturer as it is.
                helper.setTextureSize(width, height);
                Surface old = surface;
                surface = new Surface(helper.getSurfaceTexture());
                if (virtualDisplay != null) {
                    virtualDisplay.resize(width, height, densityDpi);
                    virtualDisplay.setSurface(surface);
                }
                if (old != null) old.release();
            } catch (Throwable ignored) {}
            // 旧版重建在新旧尺寸下都失败：已没有显示，停掉采集并告诉 observer
            if (virtualDisplay == null) stopCapture();
        }
    }

    // ===== 送帧检测 =====

    /** resize 后启动：接下来 ~1.5 秒内对若干帧做检测，检测到异常就重建显示自愈 */
    private void startCheck() {
        checkedFrames = 0;
        badFrames = 0;
        lastCheckAt = 0;
        // Restarts the counters, so each size change gets its own 1.5 s window.
        checkUntil = SystemClock.elapsedRealtime() + 1500;
    }

    private void maybeCheckFrame(VideoFrame frame) {
        long now = SystemClock.elapsedRealtime();
        // checkUntil starts at 0, so before the first real resize every frame returns here.
        if (now > checkUntil) return;
        if (now - lastCheckAt < 250 || checkedFrames >= 6) return;
        lastCheckAt = now;
        checkedFrames++;
        VideoFrame.I420Buffer i420 = null;
        try {
            // The conversion gives access to the Y plane; the finally releases the result only
            // when it is a buffer distinct from the frame's own.
            i420 = frame.getBuffer().toI420();
            if (i420 == null) return;
            boolean asymmetric = looksLeftPartial(i420);
            if (asymmetric) {
                badFrames++;
                AppLog.add("cast: frame check hit " + badFrames + "/3 " + i420.getWidth() + "x" + i420.getHeight());
                // Example: samples 2, 3 and 4 all hit, so recovery is scheduled on the fourth; a
                // normal sample in between resets the count to 0.
                if (badFrames >= 3) scheduleRecover();
            } else {
                badFrames = 0;
            }
        } catch (Throwable t) {
            Log.w(TAG, "frame check failed", t);
        } finally {
            if (i420 != null && i420 != frame.getBuffer()) i420.release();
        }
    }

    /**
     * 判断一帧在横向上是否「偏左」：在 16 行、180 列上采样亮度，找出亮度大于 40 的起止列，
     * 起点在画面左侧 6% 内、宽度仅占画面 72% 以内，才算异常。
     */
    private boolean looksLeftPartial(VideoFrame.I420Buffer i420) {
        int w = i420.getWidth(), h = i420.getHeight();
        if (w <= 0 || h <= 0) return false;
        ByteBuffer yBuf = i420.getDataY();
        int stride = i420.getStrideY();
        int first = -1, last = -1;
        // 180 columns are spread evenly across the width; for w = 1080 that gives x = 0, 6, 12 …
        // 1074.
        for (int s = 0; s < 180; s++) {
            int x = s * w / 180;
            int max = 0;
            for (int y = 0; y < 16; y++) {
                // 16 rows spread from the top row down toward the bottom; for h = 1920 that gives
                // yy = 0, 119, 239 … 1799.
                int yy = (h - 1) * y / 16;
                int v = yBuf.get(yy * stride + x) & 0xff;
                if (v > max) max = v;
            }
            // A column counts as lit when any of its 16 samples is above the threshold; first and
            // last track the outermost lit columns.
            if (max > 40) { if (first < 0) first = x; last = x; }
        }
        // No lit column, or a single lit column, counts as a normal frame.
        if (first < 0 || last <= first) return false;
        // Example at w = 1080: first = 0 and last = 600 give 0 < 0.06 and 600/1080 ≈ 0.56 < 0.72,
        // so the frame is flagged; last = 1074 gives ≈ 0.99 and is not flagged.
        return first / (float) w < 0.06f && (last - first) / (float) w < 0.72f;
    }

    private void scheduleRecover() {
        if (recovering) return;
        recovering = true;
        // The recovery runs on the main thread instead of the frame thread; doRecover then takes
        // the instance lock.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                recovering = false;
                doRecover();
            }
        });
    }

    private synchronized void doRecover() {
        // Skips the recovery if capture stopped or the display is gone since it was posted.
        if (!running || virtualDisplay == null) return;
        if (recoveries >= 2) {
            AppLog.add("cast: frame check give up");
            return;
        }
        recoveries++;
        AppLog.add("cast: frame check recover #" + recoveries + " sdk=" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            try {
                releaseDisplay();
                createVirtualDisplay(width, height);
                if (observer != null) observer.onCapturerStarted(true);
            } catch (Throwable e) {
                Log.w(TAG, "recover rebuild failed", e);
                AppLog.add("cast: recover rebuild failed " + e);
                // When the rebuild fails, the cheaper Surface rebind is tried instead; with the
                // display gone it can't run, so capture stops and the observer is told.
                recreateSurface();
                if (virtualDisplay == null) stopCapture();
            }
        } else {
            recreateSurface();
        }
        badFrames = 0;
        checkedFrames = 0;
        // Reopens a 1.5 s window so the result of the recovery is checked again; recoveries caps
        // the number of rounds.
        checkUntil = SystemClock.elapsedRealtime() + 1500;
    }

    /** 不重建 VirtualDisplay 的轻量自愈：清空 Surface → 释放 → 按当前尺寸新建 → 重绑 */
    private void recreateSurface() {
        // Works only on an existing display; the display itself stays bound to the projection.
        if (virtualDisplay == null) return;
        try { virtualDisplay.setSurface(null); } catch (Throwable ignored) {}
        if (surface != null) { try { surface.release(); } catch (Throwable ignored) {} surface = null; }
        helper.setTextureSize(width, height);
        surface = new Surface(helper.getSurfaceTexture());
        virtualDisplay.setSurface(surface);
    }

    private void releaseDisplay() {
        // The display is released before the Surface it renders into; nulling both makes a
        // repeated call do nothing.
        if (virtualDisplay != null) { try { virtualDisplay.release(); } catch (Throwable ignored) {} virtualDisplay = null; }
        if (surface != null) { try { surface.release(); } catch (Throwable ignored) {} surface = null; }
    }

    @Override
    public synchronized void stopCapture() {
        // Repeated calls do nothing, so dispose after stopCapture reports onCapturerStopped only
        // once.
        if (!running) return;
        running = false;
        releaseDisplay();
        if (observer != null) observer.onCapturerStopped();
        Log.i(TAG, "own capturer stopped");
    }

    @Override
    public synchronized void changeCaptureFormat(int w, int h, int fps) {
        resizeCapture(w, h);
    }

    @Override
    public synchronized void dispose() {
        stopCapture();
        // Only the listening stops; the helper is left to its owner, and both fields are nulled so
        // late frames are not forwarded.
        try { if (helper != null) helper.stopListening(); } catch (Throwable ignored) {}
        helper = null;
        observer = null;
    }

    @Override
    public boolean isScreencast() {
        // Tells WebRTC that the frames come from a screen capture rather than a camera.
        return true;
    }
}
