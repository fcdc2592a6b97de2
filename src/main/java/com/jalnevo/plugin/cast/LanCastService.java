/*
 * Foreground service that casts the phone screen to a bound TV box over WebRTC. LanCastManager
 * starts it with CAST_PREPARE before the consent dialog (it then only waits in the foreground) and
 * with CAST_START once a grant exists, or hands the grant to the attached instance through
 * setCastPermission and startWithProjection. Starting takes the MediaProjection from
 * CastProjection, mirrors the screen through ScreenCapturerOwn into a video track, opens an
 * "audio" data channel for the PCM that CastAudioCapture delivers, and sends one offer holding all
 * gathered candidates (the cast protocol has no candidate messages). The answer comes back through
 * the RtcSink. Once ICE connects, the cast is active and the float button shows. Every end (phone,
 * device, system, timeout, error) goes through shutdown, which undoes everything once and emits
 * cast.stop. All state changes run on the main thread; dispatchAudio runs on the audio thread.
 */
package com.jalnevo.plugin.cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.jalnevo.plugin.AppLog;
import com.jalnevo.plugin.YjhCore;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import vip.ehomecare.yjh.phone.R;

/**
 * 投屏前台 Service：屏幕 → WebRTC 视频轨，声音 → "audio" DataChannel（48k 16bit 立体声 PCM，每块 20ms）。
 */
public class LanCastService extends Service {

    private static final String TAG = "LanCast";
    public static final String ACTION_PREPARE = "vip.ehomecare.yjh.phone.CAST_PREPARE";
    public static final String ACTION_START = "vip.ehomecare.yjh.phone.CAST_START";

    private static final String CHANNEL = "lan_cast";
    /**
     * The same id is used for startForeground and for the later notify in onConnected, so the
     * "正在投屏" text replaces the foreground notification in place instead of adding a second one.
     */
    private static final int NOTI_ID = 1301;
    /** 音频 DataChannel 名称，设备端按此识别 PCM 流 */
    private static final String AUDIO_CHANNEL = "audio";
    /** PREPARE 后等授权的最长时间；用户拒绝时 Manager 不会通知本服务 */
    private static final long PREPARE_TIMEOUT_MS = 60_000;
    /** 等 ICE 候选收集完成的最长时间，超时就带着已收集的候选发 offer */
    private static final long GATHER_TIMEOUT_MS = 5_000;
    /** offer 发出后等连通的最长时间 */
    private static final long CONNECT_TIMEOUT_MS = 30_000;
    /** 音频积压超过此值就丢块，保证延迟 */
    private static final long AUDIO_MAX_BUFFER = 256 * 1024;
    /** 停止后保留投屏会话的时长，便于很快再投 */
    private static final long KEEP_PROJECTION_MS = 60_000;
    /**
     * This is the frame rate passed to startCapture in begin.
     */
    private static final int FPS = 30;

    /**
     * Every timer and every runOnMain post goes through this main-looper handler, and onDestroy
     * clears all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * This session id is sent with the offer. It stays empty until an intent carries one, and
     * begin falls back to CastSignalClient.currentSession() if it is still empty then.
     */
    private String session = "";
    /** Read on the audio thread by dispatchAudio. */
    private volatile boolean micAudio;
    /**
     * These four flags are only read and written on the main thread. started blocks a second
     * begin, offerSent keeps the offer to a single send, connected marks ICE reaching CONNECTED or
     * COMPLETED, and stopped marks that shutdown has run. Every entry point checks stopped, so a
     * stopped instance never casts again.
     */
    private boolean started;
    private boolean offerSent;
    private boolean connected;
    private boolean stopped;

    private MediaProjection projection;
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private SurfaceTextureHelper textureHelper;
    private VideoSource videoSource;
    private ScreenCapturerOwn capturer;
    private PeerConnection pc;
    /**
     * This is volatile because dispatchAudio reads it on the audio thread. releaseRtc nulls it
     * before closing the channel, so later audio chunks see null and are skipped.
     */
    private volatile DataChannel audioChannel;
    private CastAudioCapture audio;
    /**
     * This holds the current capture size, which onConfigurationChanged compares with to skip a
     * resize when nothing changed.
     */
    private int capWidth, capHeight;

    /**
     * PREPARE posts this timer. setCastPermission, begin and shutdown cancel it. If begin has not
     * run within 60 s, the service shuts down with reason "timeout".
     */
    private final Runnable prepareTimeout = new Runnable() {
        @Override public void run() {
            if (!started) {
                Log.w(TAG, "no permission result, stop cast service");
                shutdown("timeout");
            }
        }
    };
    /**
     * This is posted once the local offer is set. sendOfferNow cancels it when the offer goes out,
     * and its own guards make a late firing harmless.
     */
    private final Runnable gatherTimeout = new Runnable() {
        @Override public void run() {
            Log.w(TAG, "ice gathering not complete, send offer with what we have");
            sendOfferNow();
        }
    };
    /**
     * This is armed in sendOfferNow and cancelled in onConnected. It ends the cast through fail,
     * so the device is told why.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override public void run() {
            if (!connected) fail("连接电视超时");
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service registers with the Manager here so that setCastPermission,
        // startWithProjection and stopCasting can reach this instance.
        LanCastManager.init(this);
        LanCastManager.attachService(this);
        // The audio source chosen earlier is restored from the same prefs key that
        // setMicAudioEnabled writes.
        micAudio = getSharedPreferences("cast", Context.MODE_PRIVATE).getBoolean("mic_audio", false);
        // The service enters the foreground in onCreate, before any action is handled, since a
        // service started with startForegroundService must call startForeground promptly.
        startForegroundCompat(buildNotification("准备投屏"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated the same as an intent with no action.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PREPARE.equals(action)) {
            readSession(intent);
            handler.removeCallbacks(prepareTimeout);
            // Removing the timer first means a repeated PREPARE restarts the 60 s window instead
            // of stacking a second timer.
            handler.postDelayed(prepareTimeout, PREPARE_TIMEOUT_MS);
            // START_NOT_STICKY means the system does not recreate this service by itself after the
            // process is killed.
            return START_NOT_STICKY;
        }
        if (ACTION_START.equals(action)) {
            readSession(intent);
            // Without name/uid the intent carries the grant itself (no service was attached at
            // consent time).
            Intent data = intent.getParcelableExtra("permissionData");
            // When the extra is missing, resultCode defaults to 0. setCastPermission then stores
            // nothing, because it needs RESULT_OK, but it still cancels the prepare timer.
            if (data != null) setCastPermission(intent.getIntExtra("resultCode", 0), data);
            // If no grant is available, CastProjection.acquire yields null and begin ends the cast
            // through fail.
            startWithProjection();
            return START_NOT_STICKY;
        }
        // 无 action：没在投屏就直接退出
        if (!started) shutdown("system");
        return START_NOT_STICKY;
    }

    private void readSession(Intent intent) {
        String s = intent.getStringExtra("session");
        // A missing or empty extra keeps the previous session rather than clearing it.
        if (s != null && s.length() > 0) session = s;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 屏幕旋转：按新方向重算采集尺寸
        if (capturer == null || stopped) return;
        int[] size = captureSize();
        // A configuration change that does not alter the real screen size, for example a locale
        // change, leaves the capture as it is.
        if (size == null || (size[0] == capWidth && size[1] == capHeight)) return;
        capWidth = size[0];
        capHeight = size[1];
        try { capturer.resizeCapture(capWidth, capHeight); } catch (Throwable t) { Log.w(TAG, "resize failed: " + t); }
    }

    @Override
    public void onDestroy() {
        // A destroy that the system starts still gets the full teardown and a cast.stop event with
        // reason "system".
        if (!stopped) shutdown("system");
        // Any still-queued runOnMain posts are dropped here, so none of them runs against a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        LanCastManager.detachService(this);
        super.onDestroy();
    }

    // -------------------- Manager / CastAudioCapture 调用 --------------------

    /** 授权结果：Manager 已缓存时不重复缓存。 */
    void setCastPermission(int resultCode, Intent data) {
        // Any result, whether a grant or not, cancels the prepare timer.
        handler.removeCallbacks(prepareTimeout);
        // A grant that is already cached is kept, not replaced.
        if (!CastProjection.hasGrant() && resultCode == android.app.Activity.RESULT_OK && data != null) {
            CastProjection.grant(resultCode, data);
        }
    }

    void startWithProjection() {
        // begin runs at once when this is called on the main thread; otherwise it is posted to the
        // main thread.
        runOnMain(new Runnable() { @Override public void run() { begin(); } });
    }

    boolean isMicAudioEnabled() {
        return micAudio;
    }

    /** 切换麦克风/内录；保存到 prefs "cast"/"mic_audio"，投屏中立即换音源。 */
    void setMicAudioEnabled(boolean enabled) {
        // The volatile write lets dispatchAudio see the switch on its next chunk and drop the
        // chunks still coming from the old source.
        micAudio = enabled;
        getSharedPreferences("cast", Context.MODE_PRIVATE).edit().putBoolean("mic_audio", enabled).apply();
        runOnMain(new Runnable() {
            // The source is only restarted during a connected cast. Before that, onConnected
            // starts audio with whatever setting is current at that point.
            @Override public void run() { if (connected && !stopped) startAudio(); }
        });
    }

    /** byPhone：手机端主动停止为 true，设备端结束为 false。 */
    void stopCasting(final boolean byPhone) {
        runOnMain(new Runnable() {
            // Device-side failures reported through the RtcSink also arrive here, with byPhone
            // false.
            @Override public void run() { shutdown(byPhone ? "phone" : "device"); }
        });
    }

    /** 音频线程调用；buf 会被复用，这里同步拷贝后发送。旧音源的残余块直接丢弃。 */
    void dispatchAudio(byte[] pcm, int len, boolean micSource) {
        // After a source switch, chunks whose micSource no longer matches are leftovers and are
        // discarded.
        if (len <= 0 || micSource != micAudio) return;
        DataChannel dc = audioChannel;
        // The channel is null before begin creates it and after releaseRtc clears it.
        if (dc == null) return;
        try {
            // A channel that is not open, or one with too large a backlog, makes the chunk be
            // dropped rather than queued, so latency stays bounded.
            if (dc.state() != DataChannel.State.OPEN || dc.bufferedAmount() > AUDIO_MAX_BUFFER) return;
            ByteBuffer b = ByteBuffer.allocate(len);
            b.put(pcm, 0, len);
            // flip sets position 0 and limit len, so exactly len bytes go out as one binary
            // message.
            b.flip();
            dc.send(new DataChannel.Buffer(b, true));
        } catch (Throwable ignore) {
            // the channel is closing
        }
    }

    // -------------------- 建连 --------------------

    private void begin() {
        // begin runs at most once per service instance.
        if (stopped || started) return;
        started = true;
        handler.removeCallbacks(prepareTimeout);
        if (session.length() == 0) session = CastSignalClient.currentSession();
        // projectionCallback is handed over here, so an end of the session by the system reaches
        // shutdown.
        projection = CastProjection.acquire(this, projectionCallback);
        if (projection == null) {
            fail("获取投屏会话失败");
            return;
        }
        int[] size = captureSize();
        if (size == null) {
            fail("屏幕尺寸无效");
            return;
        }
        capWidth = size[0];
        capHeight = size[1];
        try {
            try {
                // An exception thrown by initialize is ignored and setup continues.
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                        .builder(getApplicationContext()).createInitializationOptions());
            } catch (Throwable ignore) {}
            // A single EGL context is shared by the encoder factory and the capture texture
            // helper.
            eglBase = EglBase.create();
            // The two true flags of DefaultVideoEncoderFactory enable the Intel VP8 encoder and
            // the H.264 high profile.
            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                    .createPeerConnectionFactory();
            // 局域网投屏，不用 ICE 服务器；只收集一次，收集完成后全部候选随 offer 发出
            PeerConnection.RTCConfiguration cfg =
                    new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
            // Unified plan is required for addTrack. MAXBUNDLE with required RTCP mux puts video
            // and data on one transport. GATHER_ONCE lets gathering reach COMPLETE, which is what
            // triggers sendOfferNow.
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            cfg.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
            pc = factory.createPeerConnection(cfg, pcObserver);
            if (pc == null) {
                fail("投屏连接创建失败");
                return;
            }

            textureHelper = SurfaceTextureHelper.create("yjh-cast-capture", eglBase.getEglBaseContext());
            // The true argument marks the source as a screencast.
            videoSource = factory.createVideoSource(true);
            capturer = new ScreenCapturerOwn(this, projection);
            // The capturer pushes frames into the video source's observer, and the track created
            // next reads from that source.
            capturer.initialize(textureHelper, getApplicationContext(), videoSource.getCapturerObserver());
            capturer.startCapture(capWidth, capHeight, FPS);
            VideoTrack track = factory.createVideoTrack("cast_video", videoSource);
            pc.addTrack(track, Collections.singletonList("cast"));
            // The data channel is created before createOffer so that it appears in the offer SDP.
            audioChannel = pc.createDataChannel(AUDIO_CHANNEL, new DataChannel.Init());

            // The sink is registered before the offer is sent so that the answer has somewhere to
            // go. shutdown clears it.
            CastSignalClient.setRtcSink(sink);
            MediaConstraints mc = new MediaConstraints();
            // Both receive options are false, which makes the offer send-only.
            mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
            mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            pc.createOffer(offerObserver, mc);
            Log.i(TAG, "cast started " + capWidth + "x" + capHeight + " session=" + session);
            AppLog.add("cast: start " + capWidth + "x" + capHeight);
        } catch (Throwable t) {
            Log.e(TAG, "cast start failed", t);
            fail("投屏启动失败：" + t);
        }
    }

    /** 长边取 LanCastManager.currentMaxSide()（不放大），按屏幕比例缩放，宽高取偶数。 */
    private int[] captureSize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // If there is no WindowManager, the metrics stay zero, this method returns null, and begin
        // fails with an invalid screen size.
        if (wm != null) wm.getDefaultDisplay().getRealMetrics(dm);
        int sw = dm.widthPixels, sh = dm.heightPixels;
        if (sw <= 0 || sh <= 0) return null;
        int longSide = Math.max(sw, sh);
        // Taking the minimum means a screen smaller than the limit is never scaled up.
        int target = Math.min(LanCastManager.currentMaxSide(), longSide);
        // Example: 1080x2400 with maxSide 1080 gives 486x1080.
        int w = Math.max(2, (int) ((long) sw * target / longSide) & ~1);
        int h = Math.max(2, (int) ((long) sh * target / longSide) & ~1);
        return new int[]{w, h};
    }

    private final SdpObserver offerObserver = new SdpObserver() {
        // SDP callbacks arrive on a WebRTC thread, so the work is moved to the main thread.
        @Override public void onCreateSuccess(final SessionDescription sdp) {
            runOnMain(new Runnable() {
                @Override public void run() {
                    // pc is null once releaseRtc has run, so a late callback does nothing.
                    if (stopped || pc == null) return;
                    pc.setLocalDescription(localObserver, sdp);
                }
            });
        }
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) { failOnMain("创建投屏 offer 失败：" + error); }
        // This observer is only used for createOffer, so set callbacks never reach it.
        @Override public void onSetFailure(String error) {}
    };

    private final SdpObserver localObserver = new SdpObserver() {
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        // Setting the local offer is what starts candidate gathering, which is why the gather cap
        // is armed from this point.
        @Override public void onSetSuccess() {
            runOnMain(new Runnable() {
                @Override public void run() {
                    // Gathering completion sends the offer; this timer caps the wait.
                    if (!stopped && !offerSent) handler.postDelayed(gatherTimeout, GATHER_TIMEOUT_MS);
                }
            });
        }
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) { failOnMain("设置本地 offer 失败：" + error); }
    };

    /**
     * Only a failure matters here: a rejected answer ends the cast.
     */
    private final SdpObserver remoteObserver = new SdpObserver() {
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() { Log.i(TAG, "cast answer applied"); }
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) { failOnMain("电视端应答无效：" + error); }
    };

    /** 收集完成（或超时）后把完整 SDP 发给设备，只发一次。 */
    private void sendOfferNow() {
        if (stopped || offerSent || pc == null) return;
        SessionDescription local = pc.getLocalDescription();
        // If there is no local description yet, offerSent stays false, so a later
        // gathering-complete or timeout can still send.
        if (local == null) return;
        offerSent = true;
        handler.removeCallbacks(gatherTimeout);
        // Candidates are not sent one by one, so the description must already hold every candidate
        // gathered so far.
        CastSignalClient.sendOffer(session, local.description);
        // The connect timer only starts once the offer is actually out.
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
    }

    private final CastSignalClient.RtcSink sink = new CastSignalClient.RtcSink() {
        // The answer arrives off the main thread and is applied on it.
        @Override public void onAnswer(final String sdp) {
            runOnMain(new Runnable() {
                @Override public void run() {
                    if (stopped || pc == null) return;
                    pc.setRemoteDescription(remoteObserver,
                            new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                }
            });
        }
        @Override public void onFail(String reason) {
            Log.w(TAG, "device cast fail: " + reason);
            AppLog.add("cast: device fail " + reason);
            // This path goes through stopCasting rather than fail, so no failure message is echoed
            // back to the device.
            stopCasting(false);
        }
    };

    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override public void onIceConnectionChange(final PeerConnection.IceConnectionState state) {
            Log.i(TAG, "cast ice " + state);
            runOnMain(new Runnable() {
                @Override public void run() {
                    // Both CONNECTED and COMPLETED count as connected, and the guard in
                    // onConnected makes the second one a no-op. Only FAILED ends the cast; other
                    // states are not acted on.
                    if (state == PeerConnection.IceConnectionState.CONNECTED
                            || state == PeerConnection.IceConnectionState.COMPLETED) onConnected();
                    else if (state == PeerConnection.IceConnectionState.FAILED) fail("投屏连接断开");
                }
            });
        }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            // Intermediate gathering states are ignored; only COMPLETE sends the offer.
            if (state != PeerConnection.IceGatheringState.COMPLETE) return;
            runOnMain(new Runnable() { @Override public void run() { sendOfferNow(); } });
        }
        @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
        @Override public void onIceConnectionReceivingChange(boolean b) {}
        // Individual candidates are ignored because they are read from the local description in
        // sendOfferNow.
        @Override public void onIceCandidate(IceCandidate c) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
        @Override public void onAddStream(MediaStream s) {}
        @Override public void onRemoveStream(MediaStream s) {}
        @Override public void onDataChannel(DataChannel dc) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) {}
    };

    /** 用户在系统界面结束录屏，或会话被系统回收。 */
    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override public void onStop() {
            Log.w(TAG, "projection stopped");
            // The session is marked dead before shutdown runs.
            CastProjection.markDead();
            runOnMain(new Runnable() { @Override public void run() { shutdown("system"); } });
        }
    };

    private void onConnected() {
        // The guard makes this idempotent, so repeated ICE state reports do not restart audio or
        // the float button.
        if (connected || stopped) return;
        connected = true;
        handler.removeCallbacks(connectTimeout);
        LanCastManager.markActive(true);
        CastFloatButton.show(this);
        startAudio();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reusing NOTI_ID updates the foreground notification's text in place.
        if (nm != null) nm.notify(NOTI_ID, buildNotification("正在投屏"));
        Log.i(TAG, "cast connected");
        AppLog.add("cast: connected");
    }

    /** 按当前设置开麦克风或内录；已有采集先停掉。 */
    private void startAudio() {
        // The previous capture is stopped first, so two captures never feed the channel at once.
        stopAudio();
        audio = new CastAudioCapture(this);
        // ok is only logged; if the capture fails, the cast keeps running without sound.
        boolean ok = micAudio ? audio.startMic() : audio.start(projection);
        Log.i(TAG, "cast audio " + (micAudio ? "mic" : "playback") + " ok=" + ok);
    }

    private void stopAudio() {
        if (audio != null) {
            try { audio.stop(); } catch (Throwable ignore) {}
            audio = null;
        }
    }

    // -------------------- 结束 --------------------

    private void failOnMain(final String reason) {
        runOnMain(new Runnable() { @Override public void run() { fail(reason); } });
    }

    private void fail(String reason) {
        // Once stopped, further failures neither log nor notify the device.
        if (stopped) return;
        Log.w(TAG, "cast failed: " + reason);
        AppLog.add("cast: failed " + reason);
        // The reason is sent to the device before teardown stops the signal client.
        CastSignalClient.sendFail(reason);
        shutdown("error");
    }

    /** 唯一的结束路径，只执行一次。 */
    private void shutdown(String reason) {
        if (stopped) return;
        // stopped is set first, so any re-entry during teardown returns at once, for example
        // onDestroy after stopSelf or callbacks fired by the disposals.
        stopped = true;
        handler.removeCallbacks(prepareTimeout);
        handler.removeCallbacks(gatherTimeout);
        handler.removeCallbacks(connectTimeout);
        Log.i(TAG, "cast stop reason=" + reason);
        AppLog.add("cast: stop " + reason);
        // Clearing the sink means an answer or failure that arrives late has nowhere to go.
        CastSignalClient.setRtcSink(null);
        CastSignalClient.stop(this);
        releaseRtc();
        CastFloatButton.hide();
        LanCastManager.markActive(false);
        // A session the system ended is already marked dead; a live one is kept for a quick re-cast.
        if (projection != null) CastProjection.releaseLater(KEEP_PROJECTION_MS);
        projection = null;
        LanCastManager.detachService(this);
        stopForegroundCompat();
        stopSelf();
        // An exception from emit is swallowed so that shutdown always completes.
        try {
            YjhCore.get().emit("cast.stop", YjhCore.payload("reason", reason));
        } catch (Throwable ignore) {}
    }

    private void releaseRtc() {
        // Audio is stopped first, and the channel is nulled before it is closed, so dispatchAudio
        // stops sending. The factory is disposed after the objects it created, and the EGL context
        // last, since the texture helper and encoder use it.
        stopAudio();
        DataChannel dc = audioChannel;
        audioChannel = null;
        if (capturer != null) { try { capturer.dispose(); } catch (Throwable ignore) {} capturer = null; }
        if (dc != null) {
            try { dc.close(); } catch (Throwable ignore) {}
            try { dc.dispose(); } catch (Throwable ignore) {}
        }
        if (pc != null) { try { pc.dispose(); } catch (Throwable ignore) {} pc = null; }
        if (videoSource != null) { try { videoSource.dispose(); } catch (Throwable ignore) {} videoSource = null; }
        if (textureHelper != null) { try { textureHelper.dispose(); } catch (Throwable ignore) {} textureHelper = null; }
        if (factory != null) { try { factory.dispose(); } catch (Throwable ignore) {} factory = null; }
        if (eglBase != null) { try { eglBase.release(); } catch (Throwable ignore) {} eglBase = null; }
    }

    private void runOnMain(Runnable r) {
        // On the main thread the runnable runs directly, which keeps it in order with the caller;
        // from any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }

    // -------------------- 前台通知 --------------------

    private Notification buildNotification(String content) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created on every build; creating a channel with an existing id again
            // only updates it.
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, "投屏", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(content)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());
        // 点通知回到应用
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The launch intent can be null, in which case the notification simply has no tap action.
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is applied on M and later, because the intent is never filled in by
            // the system.
            b.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        return b.build();
    }

    private void startForegroundCompat(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The microphone type as well: the mic may be switched on while the app is in the
            // background.
            startForeground(NOTI_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q, only the media projection type is declared.
            startForeground(NOTI_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTI_ID, notification);
        }
    }

    private void stopForegroundCompat() {
        // On N and later, STOP_FOREGROUND_REMOVE also removes the notification, just as
        // stopForeground(true) does on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
    }
}
