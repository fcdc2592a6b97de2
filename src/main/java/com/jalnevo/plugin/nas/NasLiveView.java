/*
 * Shows a full-screen black overlay with a letterboxed 16:9 SurfaceView, a centred status text and
 * a close toolbar, and plays a live H.264/AAC stream delivered through the LiveListener callbacks.
 * The callbacks only store codec config or queue access units. Two dedicated threads do the
 * decoding: one feeds a video MediaCodec that renders straight to the surface, the other feeds an
 * AAC MediaCodec whose PCM is written to an AudioTrack. The running flag, set at the end of the
 * constructor and cleared by release, stops both the queueing and the loops; release frees the
 * codecs and detaches the overlay.
 */
package com.jalnevo.plugin.nas;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 实时播放层：原生 MediaCodec(H.264/AAC) 解码，AudioTrack 播放音频；
 * 解码线程 + 缓冲队列 + 丢帧保低延迟。
 */
public final class NasLiveView implements NasRtcClient.LiveListener {
    private static final String TAG = "YjhNasLive";
    /**
     * 1280x720 sets the 16:9 ratio that fitVideo scales to, and is also the size given to the AVC
     * MediaFormat.
     */
    private static final int VIDEO_W = 1280, VIDEO_H = 720;

    public interface Callback {
        /** 用户点关闭 */
        void onClosedByUser();
    }

    private final Activity act;
    private final Callback callback;

    private final FrameLayout overlay;
    private final SurfaceView surfaceView;
    private final TextView status;

    /**
     * Written by the surface callbacks and read by startVideoIfReady; it is null again after
     * surfaceDestroyed, which also drops the decoder bound to it.
     */
    private Surface surface;          // SurfaceReady 回调后非空
    /**
     * running gates the queueing and both decode loops across threads; firstFrame is set on the
     * video thread and read through hasFirstFrame.
     */
    private volatile boolean running, firstFrame;
    /**
     * frames is counted on the video thread and only logged in release; startedAt is used to log
     * how long the first frame took.
     */
    private long frames, startedAt;

    // ── 视频解码
    private MediaCodec videoCodec;
    /**
     * Kept until the decoder is created, then passed as csd-0 and csd-1.
     */
    private byte[] sps, pps;     // 配置帧入缓存；SurfaceReady 后再 configure
    private Thread videoThread;
    /**
     * At most 24 undecoded video units wait here; when it is full the oldest is dropped, so
     * latency stays bounded.
     */
    private final ArrayBlockingQueue<byte[]> videoQ = new ArrayBlockingQueue<>(24);
    /**
     * One of the conditions checked by startVideoIfReady, together with running, a non-null
     * surface and no existing codec.
     */
    private volatile boolean videoCfgReady;

    // ── 音频解码
    private MediaCodec audioCodec;
    private byte[] asc;
    private android.media.AudioTrack audioTrack;
    private Thread audioThread;
    private final ArrayBlockingQueue<byte[]> audioQ = new ArrayBlockingQueue<>(80);
    /**
     * audioStarted turns true only after AudioTrack.play succeeds, and onAudio discards everything
     * before that.
     */
    private volatile boolean audioCfgReady, audioStarted;

    /**
     * Builds the whole view tree and attaches it to parent, so it must run on the UI thread; it
     * forces landscape, and release switches back to portrait.
     */
    public NasLiveView(Activity act, FrameLayout parent, Callback callback) {
        this.act = act;
        this.callback = callback;
        try { act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); } catch (Throwable ignore) {}

        overlay = new FrameLayout(act);
        overlay.setBackgroundColor(Color.BLACK);
        // video layer：固定 16:9 盒子。视频 surface 非 16:9 时不拉伸（不压扁），
        // 用 letterbox（黑边）完整保留画面，不裁切。SurfaceView 不支持 View 缩放，
        // 故在 onLayout 里按比例重设它的 LayoutParams。
        FrameLayout video = new FrameLayout(act);
        overlay.addView(video, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView = new SurfaceView(act);
        // The initial pixel size is only a placeholder; fitVideo replaces it on the container's
        // first layout.
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(VIDEO_W, VIDEO_H);
        sp.gravity = Gravity.CENTER;
        video.addView(surfaceView, sp);
        video.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                // Runs after every layout of the container; fitVideo returns early when the size
                // is unchanged, so setting layout params does not trigger endless relayouts.
                fitVideo(r - l, b - t);
            }
        });
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                surface = holder.getSurface();
                Log.i(TAG, "surface created");
                // Either the surface or the SPS/PPS may arrive last, so both paths call
                // startVideoIfReady; its guards turn extra calls into no-ops.
                startVideoIfReady();
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                surface = holder.getSurface();
                startVideoIfReady();
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                // 解码器绑在这块 surface 上：随它放掉，surface 重建时 startVideoIfReady 再建一个
                synchronized (NasLiveView.this) {
                    surface = null;
                    if (videoThread != null) { videoThread.interrupt(); videoThread = null; }
                    try { if (videoCodec != null) { videoCodec.stop(); videoCodec.release(); } } catch (Throwable ignore) {}
                    videoCodec = null;
                }
            }
        });

        status = new TextView(act);
        status.setTextColor(Color.WHITE);
        status.setTextSize(14);
        status.setGravity(Gravity.CENTER);
        status.setText("正在打开摄像头…");
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        overlay.addView(status, flp);

        // 顶部工具栏：标题 + 关闭按钮
        LinearLayout toolbar = new LinearLayout(act);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView title = new TextView(act);
        title.setText("实时画面");
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(act);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        close.setTextSize(15);
        close.setPadding(dp(14), dp(6), dp(14), dp(6));
        close.setBackgroundColor(0x33FFFFFF);
        close.setOnClickListener(new View.OnClickListener() {
            // Closing is left to the callback; the view does not release itself here.
            @Override public void onClick(View v) { if (callback != null) callback.onClosedByUser(); }
        });
        toolbar.addView(close);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.TOP;
        overlay.addView(toolbar, tlp);

        parent.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startedAt = System.currentTimeMillis();
        // running is set only after the overlay is attached; until then, incoming units are
        // ignored and no decoder starts.
        running = true;
    }

    private int dp(int v) {
        // Converts dp to px with rounding, e.g. 12dp at density 2.75 gives 33 + 0.5, which
        // truncates to 33.
        return (int) (v * act.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 按实际可用区域算 16:9 的 letterbox 视频盒子（缩放不裁切）。 */
    private void fitVideo(int availW, int availH) {
        // Zero sizes happen before the first real layout and are skipped, so the surface is never
        // set to 0x0.
        if (availW <= 0 || availH <= 0) return;
        // Example: a 2400x1000 area gives scales 1.875 and 1.389; the smaller one yields
        // 1778x1000, with black bars left and right.
        float scale = Math.min(availW / (float) VIDEO_W, availH / (float) VIDEO_H);
        int w = Math.round(VIDEO_W * scale), h = Math.round(VIDEO_H * scale);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        if (lp.width == w && lp.height == h) return;
        lp.width = w;
        lp.height = h;
        surfaceView.setLayoutParams(lp);
        Log.i(TAG, "video fit box=" + availW + "x" + availH + " -> " + w + "x" + h);
    }

    public void setStatus(final String s) {
        // Can be called from any thread, because the text change is posted to the UI thread.
        act.runOnUiThread(new Runnable() { @Override public void run() { status.setText(s); } });
    }

    public void showError(String msg) {
        setStatus(msg);
    }

    public boolean hasFirstFrame() { return firstFrame; }

    // ---- LiveListener（轻量入队）----

    @Override
    public void onVideoConfig(byte[] sps, byte[] pps) {
        // The volatile write of videoCfgReady after sps/pps makes both arrays visible to whichever
        // thread later sees the flag.
        this.sps = sps; this.pps = pps; videoCfgReady = true;
        Log.i(TAG, "video cfg sps=" + (sps == null ? 0 : sps.length) + " pps=" + (pps == null ? 0 : pps.length));
        startVideoIfReady();
    }

    @Override
    public void onAudioConfig(byte[] asc) {
        this.asc = asc; audioCfgReady = true;
        Log.i(TAG, "audio cfg " + (asc == null ? 0 : asc.length) + "B");
        startAudioIfReady();
    }

    @Override
    public void onVideo(byte[] data, long pts, boolean key) {
        // After release, incoming video is ignored. The queue call below never blocks the caller:
        // when the queue is full it drops the oldest unit and then retries the offer.
        if (!running) return;
        // 队满丢最旧之一后再放，保实时（不堆积）
        if (!videoQ.offer(data)) { videoQ.poll(); videoQ.offer(data); }
    }

    @Override
    public void onAudio(byte[] data, long pts) {
        if (!running || !audioStarted) return;
        // Same drop-oldest rule as video; audio is also discarded until the AudioTrack is playing.
        if (!audioQ.offer(data)) { audioQ.poll(); audioQ.offer(data); }
    }

    @Override
    public void onLinkClosed(String reason) {
        setStatus("连接已断开");
    }

    // ---- 视频解码 ----

    private synchronized void startVideoIfReady() {
        // videoCodec != null makes the start one-shot per surface, so later surfaceChanged or
        // config calls do nothing; synchronized because config arrives on the network thread and
        // the surface callbacks on the UI thread.
        if (!running || videoCodec != null || surface == null || !videoCfgReady) return;
        MediaCodec c = null;
        try {
            MediaFormat mf = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, VIDEO_W, VIDEO_H);
            if (sps != null && sps.length > 0) mf.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            if (pps != null && pps.length > 0) mf.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // Decoding goes straight to the surface, so the loop never reads the output bytes.
            c.configure(mf, surface, null, 0);
            c.start();
            // Assigned only after start succeeds; if anything above throws, the codec is released,
            // videoCodec stays null and a later trigger can try again.
            videoCodec = c;
            Log.i(TAG, "video decoder started");
            videoThread = new Thread(new Runnable() { @Override public void run() { decodeVideoLoop(); } }, "nas-live-video");
            videoThread.start();
        } catch (Throwable t) {
            if (c != null && videoCodec != c) try { c.release(); } catch (Throwable ignore) {}
            Log.w(TAG, "start video decoder failed", t);
            setStatus("视频播放启动失败：" + t);
        }
    }

    private void decodeVideoLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean firstOut = true;
        // 只喂本线程起时的解码器：surface 重建后换了新解码器，旧线程退出
        MediaCodec mine = videoCodec;
        while (running) {
            byte[] au;
            try {
                // The 500 ms timeout lets the loop recheck running; the interrupt from release
                // makes it break out.
                au = videoQ.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) { break; }
            if (au == null) continue;
            try {
                MediaCodec c = videoCodec;
                if (c == null || c != mine) break;
                // Waits up to 10 ms (10000 µs) for an input buffer; if none is free, this unit is
                // skipped.
                int idx = c.dequeueInputBuffer(10000);
                if (idx >= 0) {
                    ByteBuffer ib = c.getInputBuffer(idx);
                    if (ib != null) {
                        ib.clear();
                        ib.put(au);
                        c.queueInputBuffer(idx, 0, au.length, 0, 0);
                    }
                }
                int oidx;
                boolean rendered = false;
                // Drains every ready output without waiting; any negative index, such as try-again
                // or a format change, ends the drain.
                while ((oidx = c.dequeueOutputBuffer(info, 0)) >= 0) {
                    // Only buffers that carry data are rendered to the surface; empty ones are
                    // just returned.
                    boolean render = info.size > 0;
                    c.releaseOutputBuffer(oidx, render);
                    rendered |= render;
                }
                frames++;
                // The first unit after which a frame was rendered clears the status text once.
                if (firstOut && rendered) {
                    firstOut = false;
                    firstFrame = true;
                    // 首帧到了：隐藏"正在打开摄像头"
                    act.runOnUiThread(new Runnable() { @Override public void run() { status.setText(""); } });
                    Log.i(TAG, "first frame in " + (System.currentTimeMillis() - startedAt) + "ms");
                }
            } catch (Throwable t) {
                Log.w(TAG, "decode video failed", t);
                // Backs off briefly after an error, then continues with the next queued unit.
                sleep(50);
            }
        }
    }

    // ---- 音频解码 ----

    private void startAudioIfReady() {
        // Audio needs no surface, so it starts as soon as a non-null config arrives.
        if (!running || audioCodec != null || !audioCfgReady || asc == null) return;
        MediaCodec c = null;
        try {
            // Fixed at 44100 Hz mono; the AudioTrack below uses the same rate and channel layout,
            // so decoded PCM is written as is.
            MediaFormat mf = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
            mf.setByteBuffer("csd-0", ByteBuffer.wrap(asc));
            c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            c.configure(mf, null, null, 0);
            c.start();
            audioCodec = c;
            // The buffer is twice the minimum but never below 32768 bytes, which is about 0.37 s
            // of 16-bit mono at 44100 Hz (32768 / 88200).
            int minBuf = android.media.AudioTrack.getMinBufferSize(44100,
                    android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new android.media.AudioTrack.Builder()
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build())
                    .setAudioFormat(new android.media.AudioFormat.Builder()
                            .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(44100)
                            .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(Math.max(minBuf * 2, 32768))
                    .setTransferMode(android.media.AudioTrack.MODE_STREAM)
                    .build();
            audioTrack.play();
            // From here on, onAudio starts queueing.
            audioStarted = true;
            Log.i(TAG, "audio decoder started");
            audioThread = new Thread(new Runnable() { @Override public void run() { decodeAudioLoop(); } }, "nas-live-audio");
            audioThread.start();
        } catch (Throwable t) {
            if (c != null && audioCodec != c) try { c.release(); } catch (Throwable ignore) {}
            // Failure is only logged; video keeps playing without sound.
            Log.w(TAG, "start audio decoder failed", t);
        }
    }

    private void decodeAudioLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            byte[] au;
            try {
                au = audioQ.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) { break; }
            if (au == null) continue;
            try {
                MediaCodec c = audioCodec;
                if (c == null) break;
                int idx = c.dequeueInputBuffer(10000);
                if (idx >= 0) {
                    ByteBuffer ib = c.getInputBuffer(idx);
                    if (ib != null) {
                        ib.clear();
                        ib.put(au);
                        c.queueInputBuffer(idx, 0, au.length, 0, 0);
                    }
                }
                int oidx;
                while ((oidx = c.dequeueOutputBuffer(info, 0)) >= 0) {
                    // Copies just the valid range offset..offset+size into a new array. A
                    // stream-mode write with the default blocking behaviour waits until the track
                    // accepts the data.
                    ByteBuffer ob = c.getOutputBuffer(oidx);
                    if (ob != null && info.size > 0) {
                        ob.position(info.offset);
                        ob.limit(info.offset + info.size);
                        byte[] pcm = new byte[info.size];
                        ob.get(pcm);
                        if (audioTrack != null) audioTrack.write(pcm, 0, pcm.length);
                    }
                    // The buffer is released without rendering, because the audio codec has no
                    // surface.
                    c.releaseOutputBuffer(oidx, false);
                }
            } catch (Throwable t) {
                Log.w(TAG, "decode audio failed", t);
                sleep(50);
            }
        }
    }

    private static void sleep(long ms) {
        // Interrupts here are swallowed; the decode loops exit through running or through the
        // interrupt seen in poll.
        try { Thread.sleep(ms); } catch (InterruptedException ignore) {}
    }

    public void release() {
        // Clearing running first stops new units from being queued and lets both loops exit; the
        // interrupts below wake any poll that is still waiting.
        running = false;
        audioStarted = false;
        Log.i(TAG, "release, frames=" + frames);
        if (videoThread != null) { videoThread.interrupt(); videoThread = null; }
        if (audioThread != null) { audioThread.interrupt(); audioThread = null; }
        // Each codec is stopped and released, and errors are ignored so cleanup always reaches the
        // overlay and orientation steps.
        try { if (videoCodec != null) { videoCodec.stop(); videoCodec.release(); } } catch (Throwable ignore) {}
        videoCodec = null;
        try { if (audioCodec != null) { audioCodec.stop(); audioCodec.release(); } } catch (Throwable ignore) {}
        audioCodec = null;
        try { if (audioTrack != null) { audioTrack.pause(); audioTrack.flush(); audioTrack.release(); } } catch (Throwable ignore) {}
        audioTrack = null;
        videoQ.clear();
        audioQ.clear();
        // The overlay is removed only when its parent is a FrameLayout, which matches the parent
        // type the constructor takes.
        if (overlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) overlay.getParent()).removeView(overlay);
        }
        try { act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } catch (Throwable ignore) {}
    }
}
