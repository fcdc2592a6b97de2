/*
 * Acts as the answering side of a WebRTC session with one device and then carries request/response
 * traffic over the device's "nas" DataChannel. connect() posts rtc_start through NasClient.send;
 * onSignal then feeds in the device's offer and candidates, a PeerConnection is built, the answer
 * goes back, and connect() unblocks when the channel opens. call, readStream and writeStream each
 * tag a JSON request with a fresh id, park a Pending entry in the shared map and block until
 * onText, on the channel callback thread, fills its head or tail slot. Binary messages go either
 * to the live-frame reassembler or to the active read sink. failConnect is the common failure path
 * that wakes every waiter, and close tears everything down and sends rtc_abort.
 */
package com.jalnevo.plugin.nas;

import android.content.Context;
import android.util.Log;

import com.qmzn.common.bean.UserInfo;
import com.jalnevo.plugin.common.RtcIce;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * 基于 MQTT 信令的 P2P 客户端：
 * 用 PeerConnection 跟设备建连，DataChannel("nas")承载 JSON 控制帧 + 二进制文件块/直播帧。
 *
 * <p>文件读/写与控制调用在调用方线程阻塞等待回包。
 */
public final class NasRtcClient {
    private static final String TAG = "YjhNas";
    private static final String CHANNEL = "nas";
    /**
     * Bounds the whole wait in connect(), not each wakeup.
     */
    private static final long CONNECT_TIMEOUT_MS = 30_000;
    /**
     * Applies per waitFor phase, so readStream and writeStream can block up to twice this: once
     * for the head frame, once for the tail frame.
     */
    private static final long CALL_TIMEOUT_MS = 180_000;
    /** 发送端积压超此值即等待。 */
    private static final long MAX_BUFFER = 512 * 1024;
    /**
     * Size of each binary message in writeStream; MAX_BUFFER equals 32 such chunks.
     */
    private static final int CHUNK = 16 * 1024;

    // 直播二进制帧：魔数 + 类型(1视频/2音频/3视频配置/4音频配置) + 标志(bit0=关键帧，bit1=后续还有分块)。
    private static final int LIVE_MAGIC = 0xF1;
    /**
     * Matched against byte 1 of a live packet; any other type value is still accumulated but
     * dropped at dispatch.
     */
    private static final int LIVE_VIDEO = 1;
    private static final int LIVE_AUDIO = 2;
    private static final int LIVE_VIDEO_CFG = 3;
    private static final int LIVE_AUDIO_CFG = 4;

    /** 直播接收侧回调：音视频帧 + 流配置 + 链路断开。 */
    public interface LiveListener {
        /**
         * Both arrays come from onVideoConfig splitting one length-prefixed config payload.
         */
        void onVideoConfig(byte[] sps, byte[] pps);

        void onAudioConfig(byte[] asc);

        /**
         * pts90k is the 64-bit header pts passed through unchanged; no rescaling happens here.
         */
        void onVideo(byte[] avcc, long pts90k, boolean key);

        void onAudio(byte[] aac, long pts48k);

        /**
         * Invoked by failConnect while not closed, and once by close() with a fixed reason.
         */
        void onLinkClosed(String reason);
    }

    private final Context ctx;
    /**
     * Destination of every signaling message this client sends.
     */
    private final String deviceTopic;
    /**
     * Wall-clock milliseconds at construction, so two clients built in the same millisecond share
     * an id.
     */
    private final String sessionId;

    /**
     * factory, pc and dc are assigned on WebRTC callback threads and cleared only by close().
     */
    private PeerConnectionFactory factory;
    private PeerConnection pc;
    private DataChannel dc;

    /**
     * Guarded by the pendingIce monitor; it flips to true once, after the remote offer is applied.
     */
    private boolean remoteDescriptionSet;
    /**
     * Holds remote candidates that arrive before the remote description; drained exactly once in
     * onSetSuccess.
     */
    private final List<IceCandidate> pendingIce = new LinkedList<>();
    /**
     * One counter serves call, readStream and writeStream, so concurrent requests never share an
     * id; the first id issued is "1".
     */
    private final AtomicInteger idSeq = new AtomicInteger(0);

    /**
     * connectLock guards connected and connectError and is the object connect() waits on.
     */
    private final Object connectLock = new Object();
    private boolean connected;
    /**
     * Never cleared, so after any failure a later connect() on this instance sends rtc_start and
     * returns false immediately.
     */
    private String connectError;
    /**
     * Checked by ICE and channel callbacks so work arriving after close() is skipped.
     */
    private volatile boolean closed;

    /** head=按 id 等到的初始 JSON 帧；tail=read_end/write_result 终帧。 */
    private static final class Pending {
        JSONObject head;
        JSONObject tail;
        /** 读流: 初始帧一到就在通道回调线程上写头、接上 sink, 之后的文件块才不会先于头或被丢掉. */
        OutputStream sink;
        /**
         * Runs under the Pending monitor on the channel thread, just before the sink is attached.
         */
        HeadCallback onHead;
    }

    /**
     * Keyed by request id; its own monitor guards the map, while each Pending's monitor guards
     * that entry's fields and carries wait/notify.
     */
    private final Map<String, Pending> pending = new HashMap<>();

    /** 当前直播监听器，非 null 时通道上的 LIVE_MAGIC 二进制帧走 onLivePacket 分发给它；null 则按普通二进制帧处理。 */
    private volatile LiveListener liveListener;

    /** 读流互斥：同一时刻只串行拉一份文件。 */
    private final Object readGate = new Object();
    /** 写流互斥：同一时刻只串行传一份文件。 */
    private final Object writeGate = new Object();
    /** 当前读流要把文件块写进的输出端；无读流时为 null，dc 回调命中二进制直接转写。 */
    private volatile OutputStream currentReadSink;

    /**
     * Only the application context is kept; it is used for PeerConnectionFactory initialization.
     */
    public NasRtcClient(Context ctx, String deviceTopic) {
        this.ctx = ctx.getApplicationContext();
        this.deviceTopic = deviceTopic;
        this.sessionId = String.valueOf(System.currentTimeMillis());
    }

    /** 设置直播接收监听器；可空=不收直播包。 */
    public void setLiveListener(LiveListener l) {
        this.liveListener = l;
    }

    public String sessionId() {
        return sessionId;
    }

    /** 阻塞：发 rtc_start 并等待 DataChannel 打开；返回是否建连成功。 */
    public boolean connect() {
        // 注册为活动客户端，接收后续信令。
        NasClient.rtcClient = this;
        // The start message carries the session id, our own topic and our uid, all of which recur
        // in every later signaling message.
        JSONObject start = new JSONObject();
        safePut(start, "t", "rtc_start");
        safePut(start, "session", sessionId);
        safePut(start, "topic", myTopic());
        safePut(start, "uid", myUid());
        NasClient.send(deviceTopic, start);

        synchronized (connectLock) {
            // The loop re-checks the flags and deadline after each wakeup, so spurious or
            // unrelated notifies don't end the wait early; an interrupt ends it with the current
            // state.
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
            while (!connected && connectError == null && System.currentTimeMillis() < deadline) {
                try {
                    connectLock.wait(CONNECT_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (connectError != null) {
                Log.w(TAG, "connect failed " + connectError);
                return false;
            }
            // On timeout connected is still false, so false is returned without an error being
            // logged.
            return connected;
        }
    }

    /** rtc_offer/rtc_cand/rtc_failed 信令回调。 */
    public void onSignal(JSONObject rtc) {
        // A missing t becomes "" and, like any unknown type, is ignored.
        switch (rtc.optString("t", "")) {
            case "rtc_offer":
                onOffer(rtc.optString("sdp", ""));
                break;
            case "rtc_cand":
                onCandidate(rtc);
                break;
            case "rtc_failed":
                // A remote rtc_failed takes the same path as local failures, waking connect() and
                // any pending request.
                failConnect(rtc.optString("reason", "远程连接失败"));
                break;
        }
    }

    private void onOffer(final String sdp) {
        // An empty offer, or one arriving after close(), is ignored.
        if (sdp == null || sdp.length() == 0 || closed) return;
        // The listener re-checks closed because it may run after close() has already happened.
        RtcIce.load(TAG, false, new RtcIce.Listener() {
            @Override
            public void onIce(List<PeerConnection.IceServer> servers, String source) {
                if (closed) return;
                createPeerConnection(sdp, servers);
            }
        });
    }

    private void createPeerConnection(final String offerSdp, List<PeerConnection.IceServer> servers) {
        try {
            // Any Throwable from initialization is swallowed; a real problem would surface when
            // the factory or connection is created below.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(ctx).createInitializationOptions());
        } catch (Throwable ignored) {
        }
        try {
            // Unified Plan with one bundled transport and mandatory RTCP mux; TCP candidates are
            // allowed, and continual gathering keeps new local candidates flowing through
            // onIceCandidate.
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(servers);
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            cfg.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            cfg.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
            cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            pc = factory.createPeerConnection(cfg, pcObserver);
            // A null connection fails right away instead of waiting out the connect timeout.
            if (pc == null) {
                failConnect("连接失败，请检查网络");
                return;
            }
            // Order matters: apply the remote offer, set the flag, drain queued candidates, then
            // create the answer.
            pc.setRemoteDescription(new SdpObserver() {
                @Override
                public void onSetSuccess() {
                    // 与信令线程上的 onCandidate 同锁：置位之后不会再有候选进 pendingIce
                    synchronized (pendingIce) {
                        remoteDescriptionSet = true;
                    }
                    // Runs outside the lock; once the flag is set onCandidate stops queueing, so
                    // only candidates queued earlier remain.
                    drainIce();
                    createAnswer();
                }

                @Override
                public void onSetFailure(String error) {
                    failConnect("连接协商失败，请重试");
                }

                @Override
                public void onCreateFailure(String error) {
                }

                @Override
                public void onCreateSuccess(SessionDescription description) {
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, offerSdp));
        } catch (Throwable t) {
            failConnect("连接失败，请检查网络");
        }
    }

    /**
     * Audio and video receive are declined; the session only carries the data channel.
     */
    private void createAnswer() {
        MediaConstraints mc = new MediaConstraints();
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        pc.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription answer) {
                // The answer is sent to the device only after it is applied locally, so the device
                // never sees an answer that failed here.
                pc.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        JSONObject a = new JSONObject();
                        safePut(a, "t", "rtc_answer");
                        safePut(a, "session", sessionId);
                        safePut(a, "topic", myTopic());
                        safePut(a, "uid", myUid());
                        safePut(a, "sdp", answer.description);
                        NasClient.send(deviceTopic, a);
                    }

                    @Override
                    public void onSetFailure(String error) {
                        failConnect("连接失败，请重试");
                    }

                    @Override
                    public void onCreateFailure(String error) {
                    }

                    @Override
                    public void onCreateSuccess(SessionDescription description) {
                    }
                }, answer);
            }

            @Override
            public void onCreateFailure(String error) {
                failConnect("连接失败，请重试");
            }

            @Override
            public void onSetFailure(String error) {
                failConnect("连接失败，请重试");
            }

            @Override
            public void onSetSuccess() {
            }
        }, mc);
    }

    /**
     * Missing fields default to mid "0", mline 0 and an empty candidate string.
     */
    private void onCandidate(JSONObject rtc) {
        try {
            IceCandidate c = new IceCandidate(rtc.optString("mid", "0"), rtc.optInt("mline", 0),
                    rtc.optString("cand", ""));
            boolean queued;
            synchronized (pendingIce) {
                queued = !remoteDescriptionSet;
                if (queued) pendingIce.add(c);
            }
            // Candidates arriving after the remote description is set go straight to the
            // connection, outside the lock.
            if (!queued) pc.addIceCandidate(c);
        } catch (Throwable t) {
            Log.w(TAG, "add candidate failed", t);
        }
    }

    /**
     * Each candidate is removed before it is added, and a failure on one does not stop the rest.
     */
    private void drainIce() {
        while (!pendingIce.isEmpty()) {
            try {
                pc.addIceCandidate(pendingIce.remove(0));
            } catch (Throwable ignored) {
            }
        }
    }

    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.i(TAG, "ice " + state);
            // Only FAILED is fatal; other states such as DISCONNECTED are just logged.
            if (state == PeerConnection.IceConnectionState.FAILED) {
                failConnect("P2P 连接失败");
            }
        }

        @Override
        public void onIceCandidate(IceCandidate cand) {
            // 本地候选就地转发给设备。
            JSONObject c = new JSONObject();
            safePut(c, "t", "rtc_cand");
            safePut(c, "session", sessionId);
            safePut(c, "topic", myTopic());
            safePut(c, "uid", myUid());
            safePut(c, "mid", cand.sdpMid);
            safePut(c, "mline", cand.sdpMLineIndex);
            safePut(c, "cand", cand.sdp);
            NasClient.send(deviceTopic, c);
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            // The device creates the channel; other labels are ignored, and only the "nas"
            // channel's state can mark the client connected.
            if (!CHANNEL.equals(channel.label())) return;
            dc = channel;
            dc.registerObserver(dcObserver);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState s) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] c) {
        }

        @Override
        public void onAddStream(MediaStream s) {
        }

        @Override
        public void onRemoveStream(MediaStream s) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver r, MediaStream[] s) {
        }
    };

    private final DataChannel.Observer dcObserver = new DataChannel.Observer() {
        @Override
        public void onStateChange() {
            // OPEN wakes connect(); a CLOSED channel fails everything unless close() caused it.
            if (dc != null && dc.state() == DataChannel.State.OPEN) {
                synchronized (connectLock) {
                    connected = true;
                    connectLock.notifyAll();
                }
            } else if (dc != null && dc.state() == DataChannel.State.CLOSED && !closed) {
                failConnect("通道已关闭");
            }
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            ByteBuffer data = buffer.data;
            // Copies the remaining bytes into a fresh array before any dispatch.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            if (buffer.binary) {
                // 仅有监听时才认直播包，否则按普通二进制写入读流。
                if (bytes.length >= 12 && (bytes[0] & 0xFF) == LIVE_MAGIC && liveListener != null) {
                    onLivePacket(bytes);
                    return;
                }
                // Reads the volatile once; with no read stream active, non-live binary data is
                // dropped.
                OutputStream sink = currentReadSink;
                if (sink != null) {
                    try {
                        sink.write(bytes);
                    } catch (Throwable t) {
                        Log.w(TAG, "read sink write failed", t);
                    }
                }
            } else {
                // Text frames are decoded as UTF-8 JSON control replies.
                onText(new String(bytes, StandardCharsets.UTF_8));
            }
        }

        @Override
        public void onBufferedAmountChange(long l) {
        }
    };

    /** 直播二进制分帧缓冲：按帧类型累积分块重组，bit1 清零的块到达即封帧；访问时以自身加锁。 */
    private final ByteArrayOutputStream liveBuf = new ByteArrayOutputStream();
    /**
     * -1 means no partial frame is buffered.
     */
    private int liveBufType = -1;

    /** 解析直播二进制包头、按帧类型累积重组，封帧即投监听器。包头：魔数(1)+类型(1)+标志(1)+pad(1)+pts 大端 8 字节。 */
    private void onLivePacket(byte[] d) {
        final int type = d[1] & 0xFF;
        final int flags = d[2] & 0xFF;
        // Big-endian pts from bytes 4 to 11: for example 00 00 00 00 00 01 5F 90 gives 0x15F90 =
        // 90000.
        long pts = 0;
        for (int i = 0; i < 8; i++) {
            pts = (pts << 8) | (d[4 + i] & 0xFFL);
        }
        final boolean key = (flags & 1) != 0;
        final boolean more = (flags & 2) != 0;
        final LiveListener l = liveListener;
        // Re-read because the listener can be cleared between onMessage's check and here.
        if (l == null) return;
        synchronized (liveBuf) {
            // 类型切换时重置累积。
            if (liveBufType != type) {
                // A chunk of another type discards the unfinished earlier frame instead of mixing
                // payloads.
                liveBuf.reset();
                liveBufType = type;
            }
            // Everything after the 12-byte header is payload.
            liveBuf.write(d, 12, d.length - 12);
            if (more) return; // 帧未完，继续累积下一块
            byte[] payload = liveBuf.toByteArray();
            liveBuf.reset();
            // Reset after each completed frame so the next chunk starts a new frame of any type.
            liveBufType = -1;
            try {
                switch (type) {
                    case LIVE_VIDEO_CFG:
                        onVideoConfig(l, payload);
                        break;
                    case LIVE_AUDIO_CFG:
                        onAudioConfig(l, payload);
                        break;
                    case LIVE_VIDEO:
                        l.onVideo(payload, pts, key);
                        break;
                    case LIVE_AUDIO:
                        l.onAudio(payload, pts);
                        break;
                    default:
                        break;
                }
            } catch (Throwable t) {
                Log.w(TAG, "live dispatch failed", t);
            }
        }
    }

    /**
     * Payload is a 4-byte big-endian SPS length, the SPS, a 4-byte PPS length and the PPS; for
     * example p of 20 bytes with spsLen 8 passes (8 <= 12) and leaves 4 bytes for the PPS, so
     * ppsLen must be at most 4.
     */
    private static void onVideoConfig(LiveListener l, byte[] p) {
        if (p.length < 8) return;
        ByteBuffer b = ByteBuffer.wrap(p);
        int spsLen = b.getInt();
        // spsLen <= p.length - 8 keeps room for both length fields; an empty SPS is rejected,
        // while an empty PPS is allowed.
        if (spsLen <= 0 || spsLen > p.length - 8) return;
        byte[] sps = new byte[spsLen];
        b.get(sps);
        int ppsLen = b.getInt();
        if (ppsLen < 0 || ppsLen > b.remaining()) return;
        byte[] pps = new byte[ppsLen];
        b.get(pps);
        l.onVideoConfig(sps, pps);
    }

    /**
     * A 4-byte big-endian length followed by the AudioSpecificConfig; trailing bytes are ignored.
     */
    private static void onAudioConfig(LiveListener l, byte[] p) {
        if (p.length < 4) return;
        ByteBuffer b = ByteBuffer.wrap(p);
        int len = b.getInt();
        if (len <= 0 || len > b.remaining()) return;
        byte[] asc = new byte[len];
        b.get(asc);
        l.onAudioConfig(asc);
    }

    /** 控制帧回包：按 id 匹配挂起请求入站；op=read_end/write_result 为终帧，否则为初始帧。 */
    private void onText(String text) {
        try {
            JSONObject j = new JSONObject(text);
            // Frames without an id, or whose id is no longer registered, are dropped after lookup.
            String id = j.optString("id", "");
            Pending p;
            synchronized (pending) {
                p = pending.get(id);
            }
            if (p == null) return;
            String op = j.optString("op", "");
            synchronized (p) {
                // Terminal ops land in tail; any other op overwrites head.
                if ("read_end".equals(op) || "write_result".equals(op)) {
                    p.tail = j;
                } else {
                    p.head = j;
                    // On a successful read head, onHead runs and then the sink is attached, both
                    // on the channel thread, so binary chunks that follow on that thread reach the
                    // sink only after the head is handled; an error head never attaches it.
                    if (p.sink != null && j.optInt("code", 200) == 200) {
                        if (p.onHead != null) p.onHead.onHead(j);
                        currentReadSink = p.sink;
                    }
                }
                // Wakes waitFor, which re-checks whichever slot it is waiting on.
                p.notifyAll();
            }
        } catch (Throwable t) {
            Log.w(TAG, "onText failed " + text, t);
        }
    }

    /** 阻塞一次性控制调用，返回设备的 JSON 响应。 */
    public JSONObject call(String op, JSONObject fields) {
        // The caller's fields object is modified in place: id and op are written into it.
        String id = String.valueOf(idSeq.incrementAndGet());
        Pending p = new Pending();
        synchronized (pending) {
            pending.put(id, p);
        }
        try {
            JSONObject req = fields == null ? new JSONObject() : fields;
            safePut(req, "id", id);
            safePut(req, "op", op);
            if (!sendText(req)) return NasFileOpsLike.fail("发送失败");
            if (waitFor(p, true)) {
                return p.head;
            }
            // Only the head slot is awaited; a tail frame for this id is stored but unused.
            return NasFileOpsLike.timeout();
        } catch (Throwable t) {
            return NasFileOpsLike.error(t);
        } finally {
            // Removing the id makes late replies for it fall through in onText.
            synchronized (pending) {
                pending.remove(id);
            }
        }
    }

    /** 阻塞读文件：发 read_open 后文件块由 dc 回调转写 sink，等到 read_end 后返回初始帧（终帧带错或链路断开时返回该错误）。 */
    public JSONObject readStream(String path, Long startOrNull, Long endOrNull, OutputStream sink,
                                 HeadCallback onHead) {
        // Serialized because currentReadSink is a single field shared by all reads.
        synchronized (readGate) {
            String id = String.valueOf(idSeq.incrementAndGet());
            Pending p = new Pending();
            p.sink = sink;
            p.onHead = onHead;
            synchronized (pending) {
                pending.put(id, p);
            }
            try {
                JSONObject req = new JSONObject();
                safePut(req, "id", id);
                safePut(req, "op", "read_open");
                safePut(req, "path", path);
                if (startOrNull != null) safePut(req, "start", startOrNull);
                if (endOrNull != null) safePut(req, "end", endOrNull);
                if (!sendText(req)) return NasFileOpsLike.fail("发送失败");
                if (!waitFor(p, true)) return NasFileOpsLike.timeout();
                JSONObject head = p.head;
                // An error head returns at once without waiting for read_end.
                if (head.optInt("code", 200) != 200) return head;
                if (!waitFor(p, false)) return NasFileOpsLike.timeout();
                // A failing tail takes precedence; otherwise the caller gets the initial head
                // frame.
                return p.tail.optInt("code", 200) != 200 ? p.tail : head;
            } catch (Throwable t) {
                return NasFileOpsLike.error(t);
            } finally {
                // Detaches the sink before the gate is released, so stray chunks are dropped
                // rather than written into the next read.
                currentReadSink = null;
                synchronized (pending) {
                    pending.remove(id);
                }
            }
        }
    }

    /**
     * 阻塞写文件：发 write_open 并等初始回包，成功后按块带背压发送二进制数据，
     * 发完再发 write_end，等 write_result 终帧返回。
     */
    public JSONObject writeStream(String dir, String name, long size, InputStream source) {
        // Serializes uploads; reads and control calls use other locks and can run alongside.
        synchronized (writeGate) {
            String id = String.valueOf(idSeq.incrementAndGet());
            Pending p = new Pending();
            synchronized (pending) {
                pending.put(id, p);
            }
            try {
                JSONObject open = new JSONObject();
                safePut(open, "id", id);
                safePut(open, "op", "write_open");
                safePut(open, "dir", dir);
                safePut(open, "name", name);
                safePut(open, "size", size);
                if (!sendText(open)) return NasFileOpsLike.fail("发送失败");
                if (!waitFor(p, true)) return NasFileOpsLike.timeout();
                if (p.head.optInt("code", 200) != 200) return p.head;
                byte[] buf = new byte[CHUNK];
                int n;
                long left = size;
                // 只读 size 字节: HTTP 请求体读完后连接还开着, 读到流尾要等到超时
                while (left > 0 && (n = source.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                    // For size 40000 the reads ask for 16384, 16384 and then 7232 bytes; if the
                    // source ends early the loop stops and write_end is still sent.
                    left -= n;
                    // Waits before each chunk so the channel's send queue stays near MAX_BUFFER.
                    awaitBackpressure();
                    if (!dc.send(new DataChannel.Buffer(ByteBuffer.wrap(buf, 0, n), true))) {
                        return NasFileOpsLike.fail("发送失败");
                    }
                }
                JSONObject end = new JSONObject();
                safePut(end, "id", id);
                safePut(end, "op", "write_end");
                if (!sendText(end)) return NasFileOpsLike.fail("发送失败");
                if (!waitFor(p, false)) return NasFileOpsLike.timeout();
                // Returned as is, whatever code it carries.
                return p.tail;
            } catch (Throwable t) {
                return NasFileOpsLike.error(t);
            } finally {
                synchronized (pending) {
                    pending.remove(id);
                }
            }
        }
    }

    /** 等 pending 的 head（true）或 tail（false）槽位被回调填充。 */
    private boolean waitFor(Pending p, boolean head) throws InterruptedException {
        // Each wait uses the full timeout, but the deadline is fixed, so the total stays near
        // CALL_TIMEOUT_MS; an interrupt propagates to the caller's catch.
        long deadline = System.currentTimeMillis() + CALL_TIMEOUT_MS;
        synchronized (p) {
            while ((head ? p.head : p.tail) == null && System.currentTimeMillis() < deadline) {
                p.wait(CALL_TIMEOUT_MS);
            }
            return (head ? p.head : p.tail) != null;
        }
    }

    /** 发小帧探活保持通道。 */
    public void pingChannel() {
        // Silently skipped before the channel exists or after close().
        if (closed || dc == null) return;
        JSONObject p = new JSONObject();
        safePut(p, "op", "ping");
        sendText(p);
    }

    /** 通道未开或已关、发送失败时返回 false。 */
    private boolean sendText(JSONObject j) {
        // With dc null the send throws, and the catch turns that into false.
        byte[] b = j.toString().getBytes(StandardCharsets.UTF_8);
        try {
            return dc.send(new DataChannel.Buffer(ByteBuffer.wrap(b), false));
        } catch (Throwable t) {
            Log.w(TAG, "send text failed", t);
            return false;
        }
    }

    private void awaitBackpressure() throws InterruptedException {
        while (true) {
            DataChannel d = dc;
            // Polls every 20 ms with no upper bound; it returns once the queue is at or below 512
            // KiB or the channel has been cleared.
            if (d == null || d.bufferedAmount() <= MAX_BUFFER) return;
            Thread.sleep(20);
        }
    }

    /** 建连失败，或建连后通道关闭 / ICE 失败：叫醒 connect 与所有等回包的调用，并告知直播监听器。 */
    private void failConnect(String why) {
        // Set before waking, so connect() sees the error on its next check.
        synchronized (connectLock) {
            connectError = why;
            connectLock.notifyAll();
        }
        synchronized (pending) {
            for (Pending p : pending.values()) {
                synchronized (p) {
                    // Only empty slots are filled, so a read whose success head already arrived
                    // gets the failure in its tail and returns it.
                    if (p.head == null) p.head = NasFileOpsLike.fail(why);
                    if (p.tail == null) p.tail = NasFileOpsLike.fail(why);
                    p.notifyAll();
                }
            }
        }
        LiveListener l = liveListener;
        // Suppressed after close(), which has already notified the listener itself.
        if (l != null && !closed) l.onLinkClosed(why);
    }

    /** 关闭 DataChannel + PeerConnection 并释放工厂。幂等。 */
    public void close() {
        // The listener is told first, then the static registration is cleared only if it still
        // points at this instance, then the device gets rtc_abort before local teardown.
        if (closed) return;
        closed = true;
        LiveListener l = liveListener;
        if (l != null) l.onLinkClosed("channel closed");
        if (NasClient.rtcClient == this) NasClient.rtcClient = null;
        JSONObject stop = new JSONObject();
        safePut(stop, "t", "rtc_abort");
        safePut(stop, "session", sessionId);
        safePut(stop, "topic", myTopic());
        safePut(stop, "uid", myUid());
        NasClient.send(deviceTopic, stop);
        closeQuietly(dc);
        dc = null;
        closeQuietly(pc);
        pc = null;
        if (factory != null) {
            try {
                factory.dispose();
            } catch (Throwable ignored) {
            }
            factory = null;
        }
    }

    /**
     * close then dispose; any Throwable from either is swallowed.
     */
    private static void closeQuietly(DataChannel d) {
        if (d == null) return;
        try {
            d.close();
            d.dispose();
        } catch (Throwable ignored) {
        }
    }

    private static void closeQuietly(PeerConnection p) {
        if (p == null) return;
        try {
            p.close();
            p.dispose();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns "" when there is no current user, no topic, or the lookup throws.
     */
    private static String myTopic() {
        try {
            UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            return me == null || me.getTopic_tome() == null ? "" : me.getTopic_tome();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns 0 when there is no current user or the lookup throws.
     */
    private static long myUid() {
        try {
            UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
            return me == null ? 0 : me.getId();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * A rejected put is dropped, leaving that key absent from the message.
     */
    private static void safePut(JSONObject j, String k, Object v) {
        try {
            j.put(k, v);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Invoked at most once per readStream, on the channel thread with the Pending monitor held, so
     * channel callbacks wait while it runs.
     */
    public interface HeadCallback {
        void onHead(JSONObject head);
    }
}
