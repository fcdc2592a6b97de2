/*
 * The multi-peer WebRTC client behind QMRtcItf. One factory per call holds the local camera and
 * microphone tracks; every remote uid gets its own PeerConnection that sends those tracks, shows
 * the far side's video on its renderer and reports to its own PeerConnectionEvents. All WebRTC
 * work runs on one executor thread, in the order CallUtils asks for it.
 */
package com.jalnevo.qmsdk.apprtc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.qmzn.common.IceServer;
import com.qmzn.common.plugincommon.QMRtcItf;
import com.qmzn.plugincommon.PeerConnectionEvents;
import com.qmzn.plugincommon.PeerConnectionParameters;
import com.qmzn.util.Tea;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Process-wide singleton. Every public WebRTC method queues its work and returns before that work
 * runs, so each task sees the effects of the tasks queued before it.
 */
public class RTCConnection implements QMRtcItf {
    private static final String TAG = "RTCConnection";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String STREAM_ID = "ARDAMS";

    /**
     * Created lazily under the class lock in getInstance and never cleared, so the executor thread
     * and the fields below outlive each call.
     */
    private static RTCConnection instance;

    // 所有 WebRTC 操作都在这一个线程上串行执行
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the process alive if work is still queued at exit.
        Thread t = new Thread(r, "RTCConnection");
        t.setDaemon(true);
        return t;
    });

    private Context appContext;
    private EglBase rootEglBase;
    private PeerConnectionParameters parameters;
    private PeerConnectionFactory factory;
    // CallAudioMixer 通过反射读取此字段挂接麦克风采样
    private JavaAudioDeviceModule javaAdm;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private SurfaceViewRenderer localRender;
    /**
     * These switches carry the camera and microphone state onto tracks made later: new local and
     * remote tracks start in these states, and initPeerConnection sets both back to true.
     */
    private boolean renderVideo = true;
    private boolean enableAudio = true;
    private Timer statsTimer;

    // uid -> 对端, 按建立顺序
    private final Map<Long, Peer> peers = Collections.synchronizedMap(new LinkedHashMap<Long, Peer>());

    public static synchronized RTCConnection getInstance() {
        if (instance == null)
            instance = new RTCConnection();
        return instance;
    }

    private RTCConnection() {
    }

    /**
     * Called before every factory creation and when the client is bound: a new call starts with
     * camera and microphone on.
     */
    @Override
    public void initPeerConnection() {
        // Queued like all other work, so a reset placed before createPeerConnectionFactory takes
        // effect before that call's tracks are made.
        executor.execute(() -> {
            renderVideo = true;
            enableAudio = true;
        });
    }

    @Override
    public void createPeerConnectionFactory(Activity activity, SurfaceViewRenderer localRender, EglBase eglBase,
                                            PeerConnectionParameters parameters) {
        // Taken on the caller's thread; only the application context is kept, not the activity.
        final Context context = activity.getApplicationContext();
        executor.execute(() -> {
            // Failures here are only logged and send no event. If the factory itself was not made,
            // createPeerConnection later reports that to its events.
            try {
                // 上一通未关闭的资源先释放
                if (factory != null)
                    closeInternal();
                this.appContext = context;
                this.localRender = localRender;
                this.rootEglBase = eglBase;
                this.parameters = parameters;
                // The factory must exist before the tracks, because the sources and tracks are all
                // made by it.
                createFactoryInternal();
                createMediaTracksInternal();
            } catch (Throwable t) {
                Log.e(TAG, "createPeerConnectionFactory failed", t);
            }
        });
    }

    private void createFactoryInternal() {
        // Runs on every factory creation, that is once per call.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
                .createInitializationOptions());
        // The hardware echo canceller and noise suppressor follow the parameters. closeInternal
        // releases this module only after the factory is disposed.
        javaAdm = JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(parameters.enableBuiltInAEC)
                .setUseHardwareNoiseSuppressor(parameters.enableBuiltInNS)
                .createAudioDeviceModule();
        // Only the exact name "H264 High" enables the High profile in the encoder factory; any
        // other name, including "H264", leaves it off.
        boolean h264High = "H264 High".equals(parameters.videoCodec);
        factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(javaAdm)
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, h264High))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
        Log.i(TAG, "factory created, codec=" + parameters.videoCodec + "/" + parameters.audioCodec);
    }

    private void createMediaTracksInternal() {
        MediaConstraints audioConstraints = new MediaConstraints();
        // With noAudioProcessing these constraints switch off software echo cancelling, gain
        // control, high-pass filtering and noise suppression; otherwise the defaults apply.
        if (parameters.noAudioProcessing) {
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        }
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        // Starts muted if setLocalAudioEnabled(false) ran before the factory was made.
        localAudioTrack.setEnabled(enableAudio);

        // In an audio-only call, or with no camera, localVideoTrack stays null, so
        // createPeerConnection adds no video sender and setPeerVideoProfile returns false.
        if (!parameters.videoCallEnabled)
            return;
        videoCapturer = createCameraCapturer();
        if (videoCapturer == null) {
            Log.w(TAG, "no camera, sending audio only");
            return;
        }
        // The texture helper is made with the same root EGL context as the encoder and decoder
        // factories.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
        videoSource = factory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
        // Capture starts at the requested size and frame rate before the track exists; frames go
        // into videoSource.
        videoCapturer.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps);
        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(renderVideo);
        if (localRender != null)
            localVideoTrack.addSink(localRender);
    }

    // 优先前置摄像头; Camera2 不可用时退回 Camera1
    private VideoCapturer createCameraCapturer() {
        CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(appContext))
            enumerator = new Camera2Enumerator(appContext);
        else
            enumerator = new Camera1Enumerator(parameters.captureToTexture);
        // Uses two passes: first any front camera that yields a capturer, then any other camera. A
        // device with only a back camera gets it from the second pass; null means no camera yields
        // a capturer.
        String[] names = enumerator.getDeviceNames();
        for (String name : names) {
            if (enumerator.isFrontFacing(name)) {
                VideoCapturer c = enumerator.createCapturer(name, null);
                if (c != null)
                    return c;
            }
        }
        for (String name : names) {
            if (!enumerator.isFrontFacing(name)) {
                VideoCapturer c = enumerator.createCapturer(name, null);
                if (c != null)
                    return c;
            }
        }
        return null;
    }

    @Override
    public void createPeerConnection(long uid, SurfaceViewRenderer remoteRender, LinkedList<IceServer> iceServers,
                                     PeerConnection.IceTransportsType iceTransportsType, boolean isCallout,
                                     PeerConnectionEvents events) {
        // 先在调用线程复制列表, 挂断时 CallUtils 会清空它
        final List<PeerConnection.IceServer> servers = toRtcIceServers(iceServers);
        executor.execute(() -> {
            // The factory is null before createPeerConnectionFactory has run, after close, or when
            // creating it failed.
            if (factory == null) {
                events.onPeerConnectionError("PeerConnectionFactory is not created");
                return;
            }
            // A second call for the same uid replaces the peer. The old peer fires its
            // onPeerConnectionClosed before the new one is set up.
            Peer old = peers.remove(uid);
            if (old != null)
                old.close();
            try {
                // Uses Unified Plan, one bundled transport and required RTCP mux. TCP candidates
                // are allowed, and gathering goes on after the first round, so onIceCandidate can
                // keep firing during the call. The transport type, for example relay only, is the
                // caller's choice.
                PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(servers);
                rtcConfig.iceTransportsType = iceTransportsType;
                rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
                rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
                rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
                rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
                Peer peer = new Peer(uid, remoteRender, events);
                // The Peer is the observer, so the callbacks arrive on WebRTC's own threads; each
                // handler re-queues its work onto the executor.
                peer.pc = factory.createPeerConnection(rtcConfig, peer);
                if (peer.pc == null) {
                    events.onPeerConnectionError("createPeerConnection returned null");
                    return;
                }
                // Audio and video share one stream id, so the far side receives them as one
                // stream.
                List<String> streamIds = Collections.singletonList(STREAM_ID);
                if (localVideoTrack != null) {
                    peer.videoSender = peer.pc.addTrack(localVideoTrack, streamIds);
                    // Video starts at full resolution (scale 1.0) and the start bitrate. Audio
                    // passes null, so its scale is left untouched.
                    setMaxBitrate(peer.videoSender, parameters.videoStartBitrate, 1.0d);
                }
                if (localAudioTrack != null) {
                    RtpSender audioSender = peer.pc.addTrack(localAudioTrack, streamIds);
                    setMaxBitrate(audioSender, parameters.audioStartBitrate, null);
                }
                // The peer is stored only once fully set up. After any failure above, calls for
                // this uid find nothing and only log.
                peers.put(uid, peer);
                Log.i(TAG, "peer connection created uid=" + uid + " callout=" + isCallout + " ice=" + servers.size() + " " + iceTransportsType);
            } catch (Throwable t) {
                Log.e(TAG, "createPeerConnection failed uid=" + uid, t);
                events.onPeerConnectionError("createPeerConnection failed: " + t);
            }
        });
    }

    // 服务器下发的用户名/密码经 Tea 加密, 在这里解开
    private static List<PeerConnection.IceServer> toRtcIceServers(LinkedList<IceServer> iceServers) {
        List<PeerConnection.IceServer> list = new ArrayList<>();
        if (iceServers == null)
            return list;
        // Iterates a copy of the caller's list.
        for (IceServer s : new ArrayList<>(iceServers)) {
            if (s == null || s.getUri() == null || s.getUri().length() == 0)
                continue;
            // A credential that does not decrypt, or is null, becomes an empty string rather than
            // the raw text.
            String user = Tea.decrypt(s.getUsername());
            String pwd = Tea.decrypt(s.getPassword());
            list.add(PeerConnection.IceServer.builder(s.getUri())
                    .setUsername(user == null ? "" : user)
                    .setPassword(pwd == null ? "" : pwd)
                    .createIceServer());
        }
        return list;
    }

    // kbps 上限; scale 为 null 时不改分辨率
    private static boolean setMaxBitrate(RtpSender sender, int kbps, Double scale) {
        // Returns false and changes nothing for a null sender, a rate of zero or less, or
        // parameters without encodings. Otherwise each encoding gets the cap, for example 500 kbps
        // becomes 500000 bps.
        if (sender == null || kbps <= 0)
            return false;
        RtpParameters p = sender.getParameters();
        if (p == null || p.encodings == null || p.encodings.size() == 0)
            return false;
        for (RtpParameters.Encoding e : p.encodings) {
            e.maxBitrateBps = kbps * 1000;
            if (scale != null)
                e.scaleResolutionDownBy = scale;
        }
        // The result is whether WebRTC accepted the new parameters.
        return sender.setParameters(p);
    }

    @Override
    public void createOffer(long uid) {
        executor.execute(() -> {
            Peer peer = peers.get(uid);
            if (peer == null) {
                Log.w(TAG, "createOffer: no peer " + uid);
                return;
            }
            // The created description is not used directly: createObserver reorders its codecs and
            // sets it as the local description, and only after that does events.onLocalDescription
            // fire.
            peer.pc.createOffer(peer.createObserver, sdpConstraints());
        });
    }

    @Override
    public void createAnswer(long uid) {
        executor.execute(() -> {
            Peer peer = peers.get(uid);
            if (peer == null) {
                Log.w(TAG, "createAnswer: no peer " + uid);
                return;
            }
            peer.pc.createAnswer(peer.createObserver, sdpConstraints());
        });
    }

    /**
     * Always asks to receive audio. It asks for video only in a video call; before any factory
     * parameters exist, video is "false".
     */
    private MediaConstraints sdpConstraints() {
        MediaConstraints c = new MediaConstraints();
        c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                parameters != null && parameters.videoCallEnabled ? "true" : "false"));
        return c;
    }

    @Override
    public void setRemoteDescription(long uid, SessionDescription sdp) {
        executor.execute(() -> {
            Peer peer = peers.get(uid);
            if (peer == null) {
                Log.w(TAG, "setRemoteDescription: no peer " + uid);
                return;
            }
            // The codec reordering is applied to the remote description as well, so both sides
            // list the configured codecs first.
            String d = preferCodecs(sdp.description);
            peer.pc.setRemoteDescription(peer.remoteSetObserver, new SessionDescription(sdp.type, d));
        });
    }

    @Override
    public void addRemoteIceCandidate(long uid, IceCandidate candidate) {
        // All tasks share the executor, so a candidate queued after createPeerConnection finds its
        // peer unless creation failed or the peer was closed.
        executor.execute(() -> {
            Peer peer = peers.get(uid);
            if (peer == null) {
                Log.w(TAG, "addRemoteIceCandidate: no peer " + uid);
                return;
            }
            // 远端描述设置前先缓存
            if (peer.queuedRemoteCandidates != null)
                peer.queuedRemoteCandidates.add(candidate);
            else
                peer.pc.addIceCandidate(candidate);
        });
    }

    @Override
    public void close() {
        // Any offer, answer or candidate work already queued still runs first.
        executor.execute(this::closeInternal);
    }

    @Override
    public void close(long uid) {
        executor.execute(() -> {
            Peer peer = peers.remove(uid);
            if (peer != null)
                peer.close();
        });
    }

    /**
     * Teardown order: peers are closed first, while sources and tracks still exist; capture is
     * stopped before the capturer is disposed; and the audio module is released only after the
     * factory.
     */
    private void closeInternal() {
        Log.i(TAG, "closing all peer connections");
        stopStatsTimer();
        List<Peer> all;
        // Copies and clears under the map's lock, so caller threads never see a half-cleared map.
        // The peers are closed outside the lock, and each fires onPeerConnectionClosed.
        synchronized (peers) {
            all = new ArrayList<>(peers.values());
            peers.clear();
        }
        for (Peer p : all)
            p.close();
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        localAudioTrack = null;
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // An interrupted stop is only logged; dispose still follows.
                Log.w(TAG, "stopCapture interrupted");
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        localVideoTrack = null;
        localRender = null;
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        if (javaAdm != null) {
            javaAdm.release();
            javaAdm = null;
        }
    }

    @Override
    public void switchCamera() {
        executor.execute(() -> {
            // Only camera capturers can switch; in an audio-only call this does nothing.
            if (videoCapturer instanceof CameraVideoCapturer)
                ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        });
    }

    /**
     * Turns the local camera track and every remote video track on or off.
     */
    @Override
    public void setVideoEnabled(boolean enable) {
        executor.execute(() -> {
            // Stored so that remote video tracks added later in this call start in the same state.
            renderVideo = enable;
            if (localVideoTrack != null)
                localVideoTrack.setEnabled(enable);
            for (Peer p : peerList()) {
                if (p.remoteVideoTrack != null)
                    p.remoteVideoTrack.setEnabled(enable);
            }
        });
    }

    /**
     * Plays or silences what the peers say (the horn).
     */
    public void setAudioEnabled(boolean enable) {
        executor.execute(() -> {
            for (Peer p : peerList()) {
                // Acts only on the receivers each peer has at this moment; no state is kept for
                // this switch.
                for (RtpReceiver r : p.pc.getReceivers()) {
                    MediaStreamTrack t = r.track();
                    if (t instanceof AudioTrack)
                        t.setEnabled(enable);
                }
            }
        });
    }

    /**
     * Mutes or unmutes the microphone for every peer.
     */
    public void setLocalAudioEnabled(boolean enable) {
        executor.execute(() -> {
            // Stored so that a local audio track made later, in a new factory, starts in the same
            // state unless initPeerConnection resets it first.
            enableAudio = enable;
            if (localAudioTrack != null)
                localAudioTrack.setEnabled(enable);
        });
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        executor.execute(() -> {
            if (videoCapturer == null) {
                Log.w(TAG, "changeCaptureFormat: no capturer");
                return;
            }
            Log.i(TAG, "changeCaptureFormat " + width + "x" + height + "@" + framerate);
            // Changes the running capture in place; in an audio-only call the task only logs.
            videoCapturer.changeCaptureFormat(width, height, framerate);
        });
    }

    /**
     * Sends the local video to one peer at full ("large") or reduced ("small") size and bitrate.
     * Returns false when the peer has no video sender or the encoder parameters were refused.
     */
    public boolean setPeerVideoProfile(long uid, String level) {
        // Runs on the caller's thread rather than the executor, so it can return the result
        // directly.
        Peer peer = peers.get(uid);
        if (peer == null || peer.videoSender == null || parameters == null)
            return false;
        boolean small = "small".equals(level);
        // For example, a start bitrate of 1000 gives "small" 250 kbps at half width and height,
        // and a start of 300 gives max(75, 100) = 100 kbps. "large", or any other level, restores
        // the start bitrate at full size.
        int kbps = small ? Math.max(parameters.videoStartBitrate / 4, 100) : parameters.videoStartBitrate;
        boolean ok = setMaxBitrate(peer.videoSender, kbps, small ? 2.0d : 1.0d);
        Log.i(TAG, "video profile uid=" + uid + " " + level + " ok=" + ok);
        return ok;
    }

    /**
     * The connection of the first peer still in the call, or null.
     */
    public PeerConnection getPeerConnection() {
        // The first peer in creation order, because the map keeps insertion order; iteration holds
        // the map's lock.
        synchronized (peers) {
            for (Peer p : peers.values())
                return p.pc;
        }
        return null;
    }

    /**
     * Takes one stats reading of the first peer as the baseline the stats text compares against.
     */
    @Override
    public void getBaseState() {
        executor.execute(() -> {
            PeerConnection pc = getPeerConnection();
            if (pc == null)
                return;
            // The report is stored in the host's global map under "baselineReport"; a later report
            // there replaces it.
            pc.getStats(report -> {
                try {
                    SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("baselineReport", report);
                } catch (Throwable t) {
                    Log.w(TAG, "baseline stats not stored: " + t);
                }
            });
        });
    }

    @Override
    public void enableStatsEvents(boolean enable, int periodMs) {
        executor.execute(() -> {
            // Any earlier timer is cancelled first, so at most one stats timer runs.
            stopStatsTimer();
            if (!enable)
                return;
            statsTimer = new Timer("RTCStats", true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only queues the work, so getStats always runs on the
                    // executor with the rest of the WebRTC calls.
                    executor.execute(() -> {
                        for (Peer p : peerList())
                            p.getStats();
                    });
                }
            }, 0, periodMs);
        });
    }

    private void stopStatsTimer() {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    /**
     * A snapshot taken under the lock, so loops can run without holding it and survive peers being
     * removed meanwhile.
     */
    private List<Peer> peerList() {
        synchronized (peers) {
            return new ArrayList<>(peers.values());
        }
    }

    // 把参数中的音视频编码排到 m= 行最前面
    private String preferCodecs(String sdp) {
        // The audio codec is reordered whenever parameters exist; video only in a video call. Any
        // name starting "H264", for example "H264 High", matches rtpmap entries named H264.
        if (parameters == null || sdp == null)
            return sdp;
        String d = preferCodec(sdp, parameters.audioCodec, true);
        if (parameters.videoCallEnabled && parameters.videoCodec != null)
            d = preferCodec(d, parameters.videoCodec.startsWith("H264") ? "H264" : parameters.videoCodec, false);
        return d;
    }

    private static String preferCodec(String sdp, String codec, boolean isAudio) {
        if (codec == null)
            return sdp;
        // Collects the payload types whose rtpmap codec name matches case-insensitively; for
        // example "a=rtpmap:111 opus/48000/2" gives 111 for "opus". Scanning stops at an m= line
        // of another kind.
        String[] lines = sdp.split("\r\n");
        String media = isAudio ? "m=audio " : "m=video ";
        int mLine = -1;
        List<String> payloads = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(media)) {
                mLine = i;
            } else if (mLine >= 0 && lines[i].startsWith("m=")) {
                break;
            } else if (mLine >= 0 && lines[i].startsWith("a=rtpmap:")) {
                // a=rtpmap:<pt> <codec>/<clock>
                int sp = lines[i].indexOf(' ');
                int slash = lines[i].indexOf('/', sp);
                if (sp > 0 && slash > sp && lines[i].substring(sp + 1, slash).equalsIgnoreCase(codec))
                    payloads.add(lines[i].substring("a=rtpmap:".length(), sp));
            }
        }
        // With no section of that kind, or no matching payload, the text is returned unchanged.
        if (mLine < 0 || payloads.isEmpty())
            return sdp;
        // m=<media> <port> <proto> <pt> <pt> ...
        String[] parts = lines[mLine].split(" ");
        if (parts.length <= 3)
            return sdp;
        // Keeps media, port and protocol, then puts the matched payloads in the order found, then
        // the rest in their original order. For example, "m=audio 9 UDP/TLS/RTP/SAVPF 103 111"
        // with 111 matched becomes "… 111 103".
        StringBuilder sb = new StringBuilder(parts[0]).append(' ').append(parts[1]).append(' ').append(parts[2]);
        for (String pt : payloads)
            sb.append(' ').append(pt);
        for (int i = 3; i < parts.length; i++) {
            if (!payloads.contains(parts[i]))
                sb.append(' ').append(parts[i]);
        }
        lines[mLine] = sb.toString();
        StringBuilder out = new StringBuilder();
        // Every line gets CRLF back, including the last one.
        for (String l : lines)
            out.append(l).append("\r\n");
        return out.toString();
    }

    /**
     * One remote uid: its connection, renderer and events, plus the candidates that came before
     * its remote description.
     */
    private class Peer implements PeerConnection.Observer {
        final long uid;
        final SurfaceViewRenderer remoteRender;
        final PeerConnectionEvents events;
        PeerConnection pc;
        RtpSender videoSender;
        VideoTrack remoteVideoTrack;
        /**
         * Set once per peer. A second successful create is reported as an error, and the first
         * description is kept.
         */
        SessionDescription localSdp;
        /**
         * Non-null until the remote description is applied; after that it is null and candidates
         * go straight to pc.
         */
        List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
        /**
         * Set only on the executor. Handlers check it, so nothing reaches events after this peer
         * is closed, even if WebRTC still calls back.
         */
        boolean closed;

        Peer(long uid, SurfaceViewRenderer remoteRender, PeerConnectionEvents events) {
            this.uid = uid;
            this.remoteRender = remoteRender;
            this.events = events;
        }

        // 创建本地 offer/answer 后设置为本地描述
        final SdpObserver createObserver = new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                if (localSdp != null) {
                    reportError("Multiple SDP create.");
                    return;
                }
                // The reordered description is the one set locally and handed to events, so what
                // goes out is what was applied.
                localSdp = new SessionDescription(sdp.type, preferCodecs(sdp.description));
                executor.execute(() -> {
                    if (!closed)
                        pc.setLocalDescription(localSetObserver, localSdp);
                });
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
                reportError("createSDP error: " + error);
            }

            @Override
            public void onSetFailure(String error) {
            }
        };

        // 本地描述生效后交给 CallUtils 发送
        final SdpObserver localSetObserver = new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
            }

            @Override
            public void onSetSuccess() {
                // Hands the description to events only after WebRTC has applied it locally.
                executor.execute(() -> {
                    if (closed)
                        return;
                    Log.i(TAG, "local " + localSdp.type + " set uid=" + uid);
                    events.onLocalDescription(localSdp);
                });
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
                reportError("setLocalDescription error: " + error);
            }
        };

        // 远端描述生效后放行缓存的候选
        final SdpObserver remoteSetObserver = new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
            }

            @Override
            public void onSetSuccess() {
                executor.execute(() -> {
                    // The null check makes a second successful remote description a no-op for the
                    // queue.
                    if (closed || queuedRemoteCandidates == null)
                        return;
                    Log.i(TAG, "remote sdp set uid=" + uid + ", queued candidates " + queuedRemoteCandidates.size());
                    for (IceCandidate c : queuedRemoteCandidates)
                        pc.addIceCandidate(c);
                    queuedRemoteCandidates = null;
                });
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
                reportError("setRemoteDescription error: " + error);
            }
        };

        void getStats() {
            if (closed)
                return;
            // Each reading is delivered to events as a one-element array.
            pc.getStats(report -> events.onPeerConnectionStatsReady(new Object[]{report}));
        }

        void reportError(String description) {
            Log.e(TAG, "peer " + uid + ": " + description);
            // Always logged; reported to events only while the peer is open.
            if (!closed)
                events.onPeerConnectionError(description);
        }

        /**
         * Runs only once per peer. The sink is removed before pc is closed and disposed, and
         * onPeerConnectionClosed fires last.
         */
        void close() {
            if (closed)
                return;
            closed = true;
            if (remoteVideoTrack != null && remoteRender != null)
                remoteVideoTrack.removeSink(remoteRender);
            remoteVideoTrack = null;
            pc.close();
            pc.dispose();
            Log.i(TAG, "peer closed uid=" + uid);
            events.onPeerConnectionClosed();
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            executor.execute(() -> {
                if (!closed)
                    events.onIceCandidate(candidate);
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            executor.execute(() -> {
                if (!closed)
                    events.onIceCandidatesRemoved(candidates);
            });
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            executor.execute(() -> {
                Log.i(TAG, "ice uid=" + uid + " " + state);
                if (closed)
                    return;
                // Only CONNECTED, DISCONNECTED and FAILED reach events; other states, such as
                // CHECKING or CLOSED, are only logged.
                if (state == PeerConnection.IceConnectionState.CONNECTED)
                    events.onIceConnected();
                else if (state == PeerConnection.IceConnectionState.DISCONNECTED)
                    events.onIceDisconnected();
                else if (state == PeerConnection.IceConnectionState.FAILED)
                    reportError("ICE connection failed.");
            });
        }

        // 远端视频轨道挂到该对端的渲染器上
        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // The track is read on the WebRTC callback thread. Non-video tracks get no handling
            // here.
            MediaStreamTrack track = receiver.track();
            if (!(track instanceof VideoTrack))
                return;
            executor.execute(() -> {
                if (closed)
                    return;
                remoteVideoTrack = (VideoTrack) track;
                // Starts in the current state of the video switch, so video turned off earlier
                // stays off for this peer.
                remoteVideoTrack.setEnabled(renderVideo);
                if (remoteRender != null)
                    remoteVideoTrack.addSink(remoteRender);
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
