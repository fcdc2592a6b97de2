/*
 * Runs one process-wide WebRTC call session on top of host-supplied RTC, network and application
 * interfaces, reached through a lazily created singleton. initCall reads codec preferences,
 * creates the shared EGL context and peer connection factory, and starts a five-second heartbeat
 * timer. startCall then opens one peer connection per remote peer. Each connection's event
 * callbacks send local offers, answers and ICE candidates to that peer's topic, while remote SDP
 * and candidates come back through onRemoteDescription and onRemoteIceCandidate. Call state is
 * shared between the UI thread, the timer thread and host callbacks, and almost every callback is
 * gated on isHungup. hangUp undoes what initCall set up; a separate path debounces rendered view
 * sizes into small or large video profile hints exchanged with peers.
 */
package com.jalnevo.qmsdk.apprtc;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.qmzn.common.IceServer;
import com.qmzn.common.bean.FriendInfo;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.qmzn.plugincommon.PeerConnectionEvents;
import com.qmzn.plugincommon.PeerConnectionParameters;
import com.qmzn.plugincommon.PluginCommon;
import com.jalnevo.qmsdk.common.Attendant;
import com.jalnevo.qmsdk.common.CallHeartNotification;
import com.jalnevo.qmsdk.common.NetWorkSpeedUtils;
import com.jalnevo.qmsdk.common.UploadComonMethod;
import com.jalnevo.qmsdk.common.WebRtcIIExpNotification;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.common.util.PingUtil;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.monitoringcall.MonitoringCall;
import com.jalnevo.qmsdk.notification.impl.CallResNotification;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appspot.apprtc.AppRTCAudioManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * Every field lives on the single instance returned by getInst, so this state belongs to the whole
 * process, not to one call. hangUp and hangUpByNoContext reset it between calls rather than
 * creating a new object.
 */
public class CallUtils {
    /**
     * Receives the pan and tilt strings built by onDataMes, each a sign followed by three digits
     * such as "+050", along with a command byte.
     */
    public interface AdjAngCmd {
        void adjAngMetod(String pant, String tilt, byte cmd);
    }

    /**
     * perCall is invoked by sendOfferSdp with the peer id as a decimal string, just before each
     * offer leaves. A missing listener is tolerated there because the resulting exception is
     * caught.
     */
    public interface AgencyCallListener {
        void perCall(String uid);

        boolean perBye(String uid);
    }

    /**
     * Invoked by the wait handler with a peer's topic when that peer has not reached ICE
     * connection 60 seconds after its connection was started.
     */
    public interface CallTimeOutListener {
        void getCallTimeOut(String topic);
    }

    private AgencyCallListener agencyCallListener;
    private EmergentCallListener emergentCallListener;

    /**
     * Notified the same way as the agency listener. sendOfferSdp calls perCall on both before
     * every offer.
     */
    public interface EmergentCallListener {
        void perCall(String uid);

        boolean perBye(String uid);
    }

    /**
     * May stay null. The timeout path catches the resulting exception and still closes the
     * channel.
     */
    private CallTimeOutListener callTimeOutListener = null;
    /**
     * Orientation value put into outgoing offers and answers. When it is null, the
     * screenOrientation preference is used instead, defaulting to portrait. Both hangups reset it
     * to null.
     */
    private String lanOrport;
    /**
     * Set together with startTimeMillis only on the first ICE connection of a call, when
     * inVideoCall flips to true, formatted as year-month-day hours:minutes:seconds.
     */
    private String startTime;
    private long startTimeMillis;
    private static CallUtils inst;
    /**
     * Peers of the current call. addPeerInfo keeps at most one entry per friend id. A single-peer
     * hangUp removes one entry, and the full teardowns clear the list. The heartbeat timer reads it
     * on its own thread, so changes on the UI thread copy the list instead of shifting it.
     */
    private List<FriendInfo> peer_info_list = new CopyOnWriteArrayList<>();
    /**
     * Ids for which a peer connection has already been started. onConnectedToRoomInternal returns
     * early for an id already here, so repeated startCall requests never build a second connection
     * to the same peer.
     */
    private List<Long> calling_uids = new ArrayList<>();
    /**
     * Appended through setRev_offer_uid without de-duplication. It is emptied per peer or
     * wholesale on hangup.
     */
    private List<Long> rev_offer_uids = new ArrayList<>();
    /**
     * Created lazily by initWaitHandler to deliver 60-second connection timeouts. Teardown nulls
     * it, and messages still queued on the old instance are ignored because waithandlerId has
     * moved on.
     */
    private Handler waitHandler;
    private LinkedList<IceServer> iceServers;
    /**
     * Starts true, so every gated callback is ignored until initCall calls setHungup(false).
     */
    private boolean isHungup = true;
    /**
     * Created in initCall and reused by startCall to initialise each remote renderer. startCall
     * therefore depends on initCall having run first.
     */
    private EglBase rootEglBase;
    /**
     * Last offer produced while calling out, kept so reSendOffer can repeat it. It is cleared when
     * ICE connects or the call is hung up.
     */
    public SessionDescription localSdp = null;
    /**
     * Each peer's own offer by peer id, so reSendOffer repeats the offer of that peer's connection.
     * Cleared together with localSdp.
     */
    private Map<Long, SessionDescription> localSdps = new HashMap<>();
    /**
     * Every local candidate gathered, across all peers, so reSendCandidate can replay them. It
     * stays null until the first candidate and is reset on ICE connection or hangup.
     */
    private List<IceCandidate> localCandidateList = null;
    IBinder binder;
    private AdjAngCmd adjAngCmd;
    /**
     * Attendant lists keyed by peer id. sendOfferSdp attaches the list for the target peer when it
     * is non-empty.
     */
    public Map<Long, List<Attendant>> attendants = new HashMap<>();
    /**
     * Both audio fields are set only between initAudio and stopAudio or a hangup. The volume and
     * speaker methods do nothing while they are null.
     */
    private AppRTCAudioManager audioManager = null;
    private AudioManager am = null;
    public boolean isCallOutModel = false;
    /**
     * Remote SDP per peer id. setSignalingParameters only stores the first one per peer, and the
     * answering branch of onConnectedToRoomInternal reads it.
     */
    public Map<Long, SessionDescription> sdpMap = new HashMap<>();
    private PeerConnectionParameters peerConnectionParameters;
    private boolean inVideoCall = false;
    private boolean isConnected;
    private long callStartedTimeMs = 0;
    /**
     * Created by initCall, paused on hangup, and sampled by updateEncoderStatistics for the CPU
     * part of the monitor text.
     */
    private CpuMonitor cpuMonitor;
    private boolean isMonitoringCall = false;
    /**
     * Attendant entries matched against the accepting peer in onRemoteDescription. Its size also
     * changes the decision in onChannelClose between ending one leg and ending the whole call.
     */
    List<Attendant> rev_attent = new ArrayList<>();
    /**
     * Peers whose connection was started but has not yet reached ICE connection. onIceConnected
     * removes an id, which disarms its 60-second timeout.
     */
    private List<Long> waiting_uids = new ArrayList<>();
    /**
     * Id of the most recently armed timeout message. It is bumped on each arm and on every hangup,
     * and the handler only acts on a message whose what equals the current value.
     */
    private int waithandlerId = 1;
    NetWorkSpeedUtils netWorkSpeedUtils;
    /**
     * False until initCall has built the factory. While false, onRemoteIceCandidate buffers remote
     * candidates instead of handing them to the RTC layer.
     */
    private boolean peerConnectionCreated = false;
    private Handler monitorHandler;
    /**
     * Static map from peer id to heartbeats sent since the counter was last reset. The timer
     * closes a peer once its value reaches 5, and setiHeartNum(uid, 0) restarts the count. Concurrent,
     * because the timer iterates it while other threads reset or remove counters.
     */
    private static Map<Long, Integer> heartNumMap = new ConcurrentHashMap<>();
    /**
     * Remote candidates that arrived before the factory existed, grouped per peer. They are
     * flushed right after the answer is created for that peer.
     */
    private Map<Long, List<IceCandidate>> iceCandidatesMap;
    private Timer timerHeartBeat;
    /**
     * Call identifier put into most outgoing signalling. sendOfferSdp generates it when none is
     * set, and hangUp resets it.
     */
    private String groupId = "";
    /**
     * User names of peers whose connections were started. disconnect clears it.
     */
    private List<String> callnamelist = new ArrayList<>();
    /**
     * Period in milliseconds passed to enableStatsEvents, so updateEncoderStatistics runs about
     * once a second.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;
    /**
     * Set when startCall initialises a renderer and cleared after an offer or answer is sent. In
     * multi-call device mode a true value makes startCall reuse the existing renderer.
     */
    private boolean isSending = false;
    private boolean isThreePartyCall = false;
    /**
     * Makes callConnected start network speed and stats monitoring only once per call, however
     * many peers connect.
     */
    private boolean initMonitor = false;
    /**
     * Combined with the global calllist entry in isMultiCall(). When either is set, per-peer
     * hangups leave the RTC connection open.
     */
    boolean multiCall = false;

    /**
     * Last small/large decision per peer, true meaning small, either sent as a hint or assumed for
     * large by default.
     */
    private final Map<Long, Boolean> peerSmallState = new ConcurrentHashMap<>();
    /**
     * Debounced hint runnable per peer that has been posted but has not run yet.
     */
    private final Map<Long, Runnable> peerProfilePending = new ConcurrentHashMap<>();
    /**
     * Level that setPeerVideoProfile accepted for each peer. It is only updated on success.
     */
    private final Map<Long, String> peerAppliedLevel = new ConcurrentHashMap<>();
    /**
     * Level most recently requested by each peer, recorded even when applying it failed.
     */
    private final Map<Long, String> peerDesiredLevel = new ConcurrentHashMap<>();
    private Handler peerProfileHandler;
    /**
     * Delay in milliseconds before a size decision is sent. Any newer decision for the same peer
     * within this window replaces it.
     */
    private static final long PROFILE_DEBOUNCE_MS = 900L;
    /**
     * View area as a fraction of screen area. Below 0.15 counts as small and above 0.30 as large.
     * The gap between them keeps the current state, so a view sized near one threshold does not
     * flip back and forth.
     */
    private static final double PROFILE_SMALL_RATIO = 0.15D;
    private static final double PROFILE_LARGE_RATIO = 0.30D;

    /**
     * Lazily creates the instance on first use, with no locking. Afterwards the same object is
     * returned for the life of the process.
     */
    public static CallUtils getInst() {
        if (inst == null)
            inst = new CallUtils();
        return inst;
    }

    /**
     * Turns a remote view's rendered size into a small or large hint for that peer. Only changes
     * are sent, and only after the size has settled for PROFILE_DEBOUNCE_MS. Any failure is only
     * logged, so a renderer callback never throws from here.
     */
    public void onPeerRenderSizeChanged(final long peerUid, int w, int h) {
        try {
            // Ignores sizes that cannot be measured and any size reported outside an active call
            // with a group id.
            if (peerUid <= 0 || w <= 0 || h <= 0) return;
            if (isHungup() || getGroupId() == null || getGroupId().length() == 0) return;

            final DisplayMetrics dm = SdkInterfaceManager.getHostApplicationItf().getApplication().getResources().getDisplayMetrics();
            if (dm == null || dm.widthPixels <= 0 || dm.heightPixels <= 0) return;

            double viewArea = (double) w * (double) h;
            double screenArea = (double) dm.widthPixels * (double) dm.heightPixels;

            // Worked example on a 1080x1920 screen, which has an area of 2,073,600 pixels. A
            // 360x640 view gives 230,400 / 2,073,600 ≈ 0.111, which is small. A 720x1280 view
            // gives ≈ 0.444, which is large. A 540x960 view gives 0.25, which falls in the gap and
            // returns without changing anything.
            double ratio = viewArea / screenArea;

            final boolean small;
            if (ratio < PROFILE_SMALL_RATIO) small = true;
            else if (ratio > PROFILE_LARGE_RATIO) small = false;
            else return;

            // A decision still pending from an earlier size is dropped first, so a view that
            // shrinks and grows back within the debounce window keeps its current stream.
            Runnable stale = peerProfilePending.remove(peerUid);
            if (stale != null) peerProfileHandler.removeCallbacks(stale);

            Boolean old = peerSmallState.get(peerUid);
            if (old != null && old.booleanValue() == small) return;
            // Peers start out on the large stream, so a first large decision is only recorded and
            // not sent. A first small decision does go through the debounce and gets sent.
            if (old == null && small == false) {
                // 默认就是大流，不必强制发送
                peerSmallState.put(peerUid, Boolean.FALSE);
                return;
            }

            // Created on the main looper so every debounced runnable runs on one thread, alongside
            // the removeCallbacks calls in this method and in clearPeerVideoProfileState.
            if (peerProfileHandler == null) {
                peerProfileHandler = new Handler(Looper.getMainLooper());
            }

            // Cancels the previous pending decision for this peer, so a burst of resizes sends at
            // most the last one.
            Runnable pending = peerProfilePending.get(peerUid);
            if (pending != null) {
                peerProfileHandler.removeCallbacks(pending);
            }

            pending = new Runnable() {
                @Override
                public void run() {
                    peerProfilePending.remove(peerUid);
                    // Checks the state again when the runnable runs, because the stored decision
                    // may already match by then. Repeating a hint the peer already has is skipped.
                    Boolean cur = peerSmallState.get(peerUid);
                    if (cur != null && cur.booleanValue() == small) return;
                    peerSmallState.put(peerUid, small);
                    sendVideoProfileHint(peerUid, small);
                }
            };
            peerProfilePending.put(peerUid, pending);
            peerProfileHandler.postDelayed(pending, PROFILE_DEBOUNCE_MS);
        } catch (Throwable t) {
            SdkInterfaceManager.getHostApplicationItf().addlog("onPeerRenderSizeChanged err:" + t);
        }
    }

    private void sendVideoProfileHint(long peerUid, boolean small) {
        FriendInfo fi = getPeerInfoById(peerUid);
        // A hint can only be sent to a peer whose topic is known. Otherwise nothing is sent and
        // the state is left unchanged.
        if (fi == null || fi.getTopic_tome() == null || fi.getTopic_tome().length() == 0) {
            SdkInterfaceManager.getHostApplicationItf().addlog("video_profile skip,no topic uid=" + peerUid);
            return;
        }
        try {
            JSONObject message = new JSONObject();
            // Payload is a JSON object with type video_profile, level small or large, and the
            // current group id. It is wrapped in the same 2001 notification type used for offers,
            // answers, candidates and byes here.
            jsonPut(message, "type", "video_profile");
            jsonPut(message, "level", small ? "small" : "large");
            jsonPut(message, "groupId", getGroupId());

            WebRtcIIExpNotification info = new WebRtcIIExpNotification();
            info.setNotify_type(2001);
            info.setMsg(message.toString());
            // Sender name and topic come from the local user, so the receiver can tell which peer
            // sent the hint.
            info.setName(SdkInterfaceManager.getHostApplicationItf().get_me().getUser_name());
            info.setTopic(SdkInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());

            SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(fi.getTopic_tome(), info);
            SdkInterfaceManager.getHostApplicationItf().addlog("send video_profile uid=" + peerUid + " level=" + (small ? "small" : "large"));
        } catch (Throwable t) {
            SdkInterfaceManager.getHostApplicationItf().addlog("send video_profile err:" + t);
        }
    }

    /**
     * Applies a level requested by a remote peer to the local connection for that peer. Null,
     * empty or non-positive input is ignored, and errors are only logged.
     */
    public void applyPeerVideoProfile(long peerUid, String level) {
        try {
            if (peerUid <= 0 || level == null || level.length() == 0) return;
            // Recorded before the early return, so getDesiredPeerVideoProfile always returns the
            // latest request even when nothing needs applying.
            peerDesiredLevel.put(peerUid, level);

            String old = peerAppliedLevel.get(peerUid);
            if (level.equals(old)) return;

            boolean ok = RTCConnection.getInstance().setPeerVideoProfile(peerUid, level);
            // The applied level is only remembered on success. If setPeerVideoProfile returns
            // false, the same level arriving again will be retried instead of skipped.
            if (ok) peerAppliedLevel.put(peerUid, level);

            SdkInterfaceManager.getHostApplicationItf().addlog("apply video_profile uid=" + peerUid + " level=" + level + " ok=" + ok);
        } catch (Throwable t) {
            SdkInterfaceManager.getHostApplicationItf().addlog("apply video_profile err:" + t);
        }
    }

    /**
     * May differ from the applied level when applying failed. Returns null for a peer that never
     * sent a request.
     */
    public String getDesiredPeerVideoProfile(long peerUid) {
        return peerDesiredLevel.get(peerUid);
    }

    /**
     * Called by hangUp(int). The pending runnables are cancelled before the maps are cleared;
     * otherwise they could still fire after the call ends and send hints into a finished group.
     */
    public void clearPeerVideoProfileState() {
        try {
            if (peerProfileHandler != null) {
                for (Runnable r : peerProfilePending.values()) {
                    peerProfileHandler.removeCallbacks(r);
                }
            }
        } catch (Throwable ignore) {
        }
        peerProfilePending.clear();
        peerSmallState.clear();
        peerAppliedLevel.clear();
        peerDesiredLevel.clear();
    }

    public CallTimeOutListener getCallTimeOutListener() {
        return callTimeOutListener;
    }

    public void setCallTimeOutListener(CallTimeOutListener callTimeOutListener) {
        this.callTimeOutListener = callTimeOutListener;
    }

    public AgencyCallListener getAgencyCallListener() {
        return agencyCallListener;
    }

    public void setAgencyCallListener(AgencyCallListener agencyCallListener) {
        this.agencyCallListener = agencyCallListener;
    }

    public void setAdjAngCmd(AdjAngCmd adjAngCmd) {
        this.adjAngCmd = adjAngCmd;
    }

    /**
     * Expects a uid of the form prefix/number and compares the number after the first slash with
     * the started connections. For example "abc/123" matches id 123. A uid without a slash or with
     * a non-numeric part throws inside the try and yields false.
     */
    public boolean isAreadyCall(String uid) {
        if (calling_uids != null) {
            try {
                for (Long p : calling_uids) {
                    if (p == Long.parseLong(uid.split("\\/")[1])) return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isMonitoringCall() {
        return isMonitoringCall;
    }

    public void setMonitoringCall(boolean monitoringCall) {
        isMonitoringCall = monitoringCall;
    }

    public List<Attendant> getRev_attent() {
        return rev_attent;
    }

    public void setRev_attent(List<Attendant> rev_attent) {
        this.rev_attent = rev_attent;
    }

    public List<Long> getRev_offer_uids() {
        return rev_offer_uids;
    }

    /**
     * Appends the id, so the same id can appear more than once.
     */
    public void setRev_offer_uid(Long rev_offer_uid) {
        rev_offer_uids.add(rev_offer_uid);
    }

    /**
     * Creates an empty map if the field was set to null, so callers always get a usable map.
     */
    public Map<Long, List<Attendant>> getAttendants() {
        if (attendants == null)
            attendants = new HashMap<>();
        return attendants;
    }

    /**
     * Replaces any earlier list for that peer id.
     */
    public void setAttendants(long key, List<Attendant> list) {
        this.attendants.put(key, list);
    }

    /**
     * Adjusts the voice-call stream and shows the system volume UI. It only works between
     * initAudio and stopAudio or a hangup, because am is null otherwise.
     */
    public void adjustRaiseVolume() {
        if (am != null) {
            am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }

    }

    public void adjustLowerVolume() {
        if (am != null) {
            am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Does nothing before initAudio or after audio has been stopped.
     */
    public void setSpeakerOn(boolean on) {
        if (audioManager != null)
            audioManager.setSpeakerphoneOn(on);
    }

    public void turnForward() {
    }

    public void turnLeft() {
    }

    public void turnRight() {
    }

    public void turnBackward() {
    }

    public boolean isInVideoCall() {
        return inVideoCall;
    }

    public void setInVideoCall(boolean inVideoCall) {
        this.inVideoCall = inVideoCall;
    }


    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setIsCallOut(boolean isCallOut) {
        isCallOutModel = isCallOut;
    }

    public boolean isCallOut() {
        return isCallOutModel;
    }

    /**
     * Linear search by friend id. Returns null when the peer is not in the current call.
     */
    public FriendInfo getPeerInfoById(Long peer_id) {
        for (int i = 0; i < peer_info_list.size(); i++) {
            if (peer_info_list.get(i).getFriend_id() == peer_id) {
                return peer_info_list.get(i);
            }
        }
        return null;
    }

    /**
     * Keeps the entry already in the list when the id is a duplicate, so a later FriendInfo for
     * the same id never replaces it.
     */
    public void addPeerInfo(FriendInfo peer) {
        boolean isadd = true;
        for (int i = 0; i < peer_info_list.size(); i++) {
            if (peer_info_list.get(i).getFriend_id() == peer.getFriend_id()) {
                isadd = false;
            }
        }
        if (isadd)
            peer_info_list.add(peer);
    }

    /**
     * Topics of all current peers, in list order. A peer without a topic contributes a null entry.
     */
    public List<String> getOther_token() {
        List<String> other_token_list = new ArrayList<>();
        for (FriendInfo f : peer_info_list) {
            other_token_list.add(f.getTopic_tome());
        }
        return other_token_list;
    }


    public String getLanOrport() {
        return lanOrport;
    }

    public void setLanOrport(String lanOrport) {
        this.lanOrport = lanOrport;
    }

    public List<FriendInfo> getPeer_info_list() {
        return peer_info_list;
    }

    public LinkedList<IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(LinkedList<IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    /**
     * Logs every time it returns true. Because nearly every callback checks it, a burst of late
     * events after teardown produces a burst of log lines.
     */
    public boolean isHungup() {
        if (isHungup)
            SdkInterfaceManager.getHostApplicationItf().addlog("already hangup");
        return isHungup;
    }

    /**
     * Mirrors the state into the host global map: callstatus is set to calling while a call is
     * active and removed on hangup, so other host code can see that a call is in progress.
     */
    public void setHungup(boolean isHungup) {
        this.isHungup = isHungup;
        if (!this.isHungup)
            SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("callstatus", "calling");
        else
            SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("callstatus");
    }

    /**
     * Releases the host media player before taking over audio routing. getmContext must already
     * resolve to an activity, or obtaining the system audio service fails.
     */
    public void initAudio() {
        SdkInterfaceManager.getHostApplicationItf().releaseMediaPlayerInstance();
        audioManager = AppRTCAudioManager.create(SdkInterfaceManager.getHostApplicationItf().getApplication());
        Log.d("SDK", "Starting the audio manager...");
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            // This method will be called each time the number of available audio
            // devices has changed.
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
            }
        });
        this.am = (AudioManager) getmContext().getSystemService(Context.AUDIO_SERVICE);

    }

    /**
     * Safe to call repeatedly: each resource is only stopped and nulled if it is present.
     */
    public void stopAudio() {
        SdkInterfaceManager.getHostApplicationItf().releaseMediaPlayerInstance();
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        if (this.am != null)
            this.am = null;
    }

    /**
     * Prepares a call: marks it active, derives media parameters from preferences with fixed
     * overrides, builds the factory on the shared EGL context and starts the heartbeat timer.
     * startCall relies on the EGL context and factory created here.
     */
    public void initCall(Activity activity, int videoWidth, int videoHeight, SurfaceViewRenderer renderer) {
        setHungup(false);
        cpuMonitor = new CpuMonitor(activity);

        final boolean videoCallEnabled = true;

        final boolean tracing = false;


        // Hardware acceleration is on unless the stored value is something other than "1".
        String hardwareAcceleration = SdkPreferenceUtil.getInstance().getString("HARDWARE_ACCELERATION", "1");
        boolean videoCodecHwAcceleration = hardwareAcceleration.equals("1");
        String codedformat = SdkPreferenceUtil.getInstance().getString("CODED_FORMAT", "2");
        String acousticCodec;
        String videoCodec;
        // CODED_FORMAT mapping: "0" gives VP8, "1" VP9, "2" H264 (the default), "3" H264 High, and
        // any other value falls back to VP9.
        if (codedformat.equals("0"))
            videoCodec = "VP8";
        else if (codedformat.equals("1"))
            videoCodec = "VP9";
        else if (codedformat.equals("2"))
            videoCodec = "H264";
        else if (codedformat.equals("3"))
            videoCodec = "H264 High";
        else
            videoCodec = "VP9";
        String acousticcode = SdkPreferenceUtil.getInstance().getString("ACOUSTIC_CODE", "0");
        // ACOUSTIC_CODE "0" (the default) selects opus; any other value selects ISAC.
        if (acousticcode.equals("0"))
            acousticCodec = "opus";
        else
            acousticCodec = "ISAC";

        SdkInterfaceManager.getHostApplicationItf().addlog("HARDWARE_ACCELERATION:" + videoCodecHwAcceleration + ",CODED_FORMAT=" + videoCodec + ",ACOUSTIC_CODE=" + acousticCodec);
        // These preferences must parse as integers, or a NumberFormatException is thrown before
        // any setup happens. The parsed values are overwritten just below.
        int videoFps = Integer.valueOf(SdkPreferenceUtil.getInstance().getString("VIDEO_FPS", "15"));
        int videoStartBitrate = Integer.valueOf(SdkPreferenceUtil.getInstance().getString("VIDEO_BITRATE", "0"));
        int audioStartBitrate = Integer.valueOf(SdkPreferenceUtil.getInstance().getString("AUDIO_BITRATE", "0"));


        Log.e("sub", "音频码率固定 32kbps（全局，vt_2610206）");
        // The audio start bitrate is always 32, whatever the preference says.
        audioStartBitrate = 32;
        // 分辨率上限 640x480，帧率和视频码率固定
        if (videoWidth > 640) {
            videoWidth = 640;
        }
        if (videoHeight > 480) {
            videoHeight = 480;
        }

        if (videoWidth > 640 || videoHeight > 480) {
            videoWidth = 640;
            videoHeight = 480;
        }

        // Frame rate and start bitrate are always 8 and 600, whatever the VIDEO_FPS and
        // VIDEO_BITRATE preferences contain.
        videoFps = 8;
        videoStartBitrate = 600;
        Log.e("sub", "全局视频参数：分辨率≤640x480、fps=8、码率≤600kbps（vt_2610204 上调）");


        // Boolean.valueOf is true only for the text true, ignoring case, so any other stored value
        // disables the flag.
        boolean noAudioProcessing = Boolean.valueOf(SdkPreferenceUtil.getInstance().getString("NOAUDIOPROCESSING", "false"));
        boolean aecDump = Boolean.valueOf(SdkPreferenceUtil.getInstance().getString("AECDUMP", "false"));
        boolean useOpenSLES = Boolean.valueOf(SdkPreferenceUtil.getInstance().getString("OPENSLES", "false"));
        boolean enableBuiltInAEC = Boolean.valueOf(SdkPreferenceUtil.getInstance().getString("BUILT_IN_AEC", "false"));
        boolean enableBuiltInAGC = Boolean.valueOf(SdkPreferenceUtil.getInstance().getString("BUILT_IN_AGC", "false"));
        boolean enableBuiltInNS = Boolean.valueOf(SdkPreferenceUtil.getInstance().getString("BUILT_IN_NS", "false"));
        boolean levelControlEnabled = Boolean.valueOf(SdkPreferenceUtil.getInstance().getString("LEVEL_CONTROL", "true"));
        Log.e("sub", "fps=" + videoFps + ",vb=" + videoStartBitrate + ",ab=" + audioStartBitrate);
        Log.e("sub", "NOAUDIOPROCESSING=" + noAudioProcessing);
        Log.e("sub", "AECDUMP=" + aecDump);
        Log.e("sub", "OPENSLES=" + useOpenSLES);
        Log.e("sub", "BUILT_IN_AEC=" + enableBuiltInAEC);
        Log.e("sub", "BUILT_IN_AGC=" + enableBuiltInAGC);
        Log.e("sub", "BUILT_IN_NS=" + enableBuiltInNS);
        Log.e("sub", "LEVEL_CONTROL=" + levelControlEnabled);

        // Video is always enabled and tracing always off. The second and tenth arguments are fixed
        // false and true.
        peerConnectionParameters = new PeerConnectionParameters(videoCallEnabled, false, tracing, videoWidth, videoHeight, videoFps,
                videoStartBitrate, videoCodec, videoCodecHwAcceleration, true,
                audioStartBitrate, acousticCodec, noAudioProcessing, aecDump, useOpenSLES,
                enableBuiltInAEC, enableBuiltInAGC, enableBuiltInNS, levelControlEnabled);
        this.rootEglBase = EglBase.create();

        // The RTC layer is initialised before the local renderer is bound to the new EGL context
        // and before the factory is created with that same context and renderer.
        SdkInterfaceManager.getQMRtcItf().initPeerConnection();
        renderer.init(rootEglBase.getEglBaseContext(), null);
        renderer.setZOrderMediaOverlay(true);
        renderer.setEnableHardwareScaler(true /* enabled */);
        SdkInterfaceManager.getQMRtcItf().createPeerConnectionFactory(activity, renderer, rootEglBase, peerConnectionParameters);
        // Caches the activity so getmContext no longer has to look it up in the host global map.
        this.mContextMainActivity = activity;
        // From here on, remote candidates go straight to the RTC layer instead of being buffered.
        this.peerConnectionCreated = true;

        // Every 5 seconds, starting immediately, sends one heartbeat to each peer in heartNumMap
        // and closes peers whose counter has reached 5. The timer runs on its own thread, and the
        // closes are posted to the UI thread through onChannelClose.
        timerHeartBeat = new Timer();
        timerHeartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isHungup()) {
                    return;
                }
                List<Long> closedUids = null;
                try {
                    closedUids = new ArrayList<>();
                    Object emcall = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("startemCall");
                    // Nothing to do until a connection has registered a counter through
                    // setiHeartNum.
                    if (heartNumMap == null || heartNumMap.size() == 0) {
                        return;
                    }
                    // Updating an existing key during this iteration is allowed, but removing keys
                    // is not, so ids to drop are collected in closedUids and removed after the loop.
                    Iterator<Map.Entry<Long, Integer>> it = heartNumMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Long, Integer> entry = it.next();
                        // Counter trace after a reset to 0: each tick sends a beat and stores 1,
                        // 2, 3, 4, 5. The next tick sees 5 and closes the peer. That means five
                        // ticks without a reset, about 25 seconds.
                        if (entry.getValue() >= 5) {
                            // Agency and emergency calls not yet in video are kept open
                            List<FriendInfo> agentServices = (List<FriendInfo>) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("ogServices");
                            // A peer at the limit stays open when there is a non-empty ogServices
                            // list, the peer is found in agencyService and video has not started,
                            // or when an emergency call is pending and video has not started. In
                            // that case its counter keeps its value and the check repeats on every
                            // tick.
                            if (!((agentServices != null && agentServices.size() > 0
                                    && CallUtils.getAgencyService(entry.getKey()) != null && !isInVideoCall()) || (emcall != null && !isInVideoCall()))) {
                                // The timerHeart flag is set in the host global map before the
                                // close, so code reacting to the hangup can tell the heartbeat
                                // caused it.
                                SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("timerHeart", "1");
                                onChannelClose(entry.getKey(), 2);
                                closedUids.add(entry.getKey());
                            }
                            continue;
                        }
                        try {
                            // Heartbeat notification type 1015. In device start mode it also
                            // carries a device status.
                            CallHeartNotification info = new CallHeartNotification();
                            info.setNotify_type(1015);
                            String peerTopic = "";
                            // Looks up the peer's topic. If the same id appears more than once,
                            // the last matching entry wins.
                            if (peer_info_list != null) {
                                for (FriendInfo fi : peer_info_list) {
                                    if (fi != null) {
                                        if (entry.getKey() == fi.getFriend_id()) {
                                            peerTopic = fi.getTopic_tome();
                                        }
                                    }
                                }
                            }
                            if (PluginCommon.start_mode.equals("yjh.device")) {
                                info.setDev_status("YJH");
                            }
                            // A peer with no known topic gets no heartbeat, but its counter still
                            // goes up, so it is closed after five ticks like an unresponsive peer.
                            if (!peerTopic.equals(""))
                                SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(peerTopic, info);
                            heartNumMap.put(entry.getKey(), entry.getValue() + 1);
                        } catch (Exception e) {
                            SdkInterfaceManager.getHostApplicationItf().addlog("callheart:" + e.getMessage());
                            // When sending fails, the peer is closed immediately with tag 1. The
                            // only exception is a pending emergency call before video has started,
                            // since the first alternative of this condition also requires that
                            // case.
                            List<FriendInfo> agentServices = (List<FriendInfo>) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("ogServices");
                            if (((agentServices != null && agentServices.size() > 0
                                    && CallUtils.getAgencyService(entry.getKey()) != null && !isInVideoCall() && emcall != null) || (emcall != null && !isInVideoCall()))) {
                                continue;
                            }
                            SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("timerHeart", "1");
                            onChannelClose(entry.getKey(), 1);
                            closedUids.add(entry.getKey());
                        }
                    }
                } catch (Exception e) {
                }
                // Removes the closed peers' counters so later ticks do not close them again.
                try {
                    for (long key : closedUids) {
                        heartNumMap.remove(key);
                    }
                } catch (Exception e) {
                }
            }
        }, 0, 5000);
    }


    /**
     * Repeats the peer's stored offer on the UI thread; a peer without one of its own gets the last
     * offer. It does nothing once the call is hung up, or when no offer is stored because this side
     * is answering or ICE has already connected.
     */
    public void reSendOffer(final FriendInfo p) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        getmContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionDescription sdp = localSdps.get(p.getFriend_id());
                if (sdp == null)
                    sdp = localSdp;
                Log.d("sub", "reSending " + (sdp != null ? sdp.type : null) +
                        ", delay=" + delta + "ms");
                if (isHungup()) {
                    return;
                }
                if (sdp != null) {
                    sendOfferSdp(p, sdp);
                }
            }
        });
    }

    /**
     * Replays every stored local candidate to the given peer, including candidates gathered for
     * other peers, because localCandidateList is shared across connections.
     */
    public void reSendCandidate(final FriendInfo p) {
        getmContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (localCandidateList != null) {
                    for (IceCandidate i : localCandidateList) {
                        sendLocalIceCandidate(p, i);
                    }
                }
            }
        });
    }

    /**
     * Registers a peer as waiting and arms a 60-second timeout for it. The incremented
     * waithandlerId means only the most recently armed timeout can fire; arming another peer or
     * hanging up invalidates earlier ones.
     */
    private void initWaitHandler(FriendInfo info) {
        if (waiting_uids == null)
            waiting_uids = new ArrayList<>();
        if (info != null) {
            Log.e("sub", "waiting_uids=" + info.getFriend_id());

            waiting_uids.add(info.getFriend_id());
        }
        waithandlerId++;
        // Built without an explicit looper, so it uses the looper of the calling thread.
        // onConnectedToRoomInternal calls this on the UI thread.
        if (waitHandler == null)
            waitHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == waithandlerId) {
                        // The message carries the friend id, and it is compared as text against
                        // every waiting id.
                        String timedOutUid = msg.obj.toString();
                        for (int i = 0; i < waiting_uids.size(); i++) {
                            if (waiting_uids.get(i) != null) {
                                long uid = waiting_uids.get(i);
                                if (String.valueOf(uid).equals(timedOutUid)) {
                                    try {
                                        for (FriendInfo f : getPeer_info_list()) {
                                            if (f.getFriend_id() == uid) {
                                                // Notifies the host with the peer's topic before the
                                                // channel is closed with tag 3.
                                                callTimeOutListener.getCallTimeOut("" + f.getTopic_tome());
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    Log.e("sub", "onChannelClose2");
                                    onChannelClose(uid, 3);
                                }
                            }
                        }
                    }
                    return false;
                }
            });

        if (info != null) {
            Message wait_msg = new Message();
            wait_msg.what = waithandlerId;
            wait_msg.obj = info.getFriend_id();
            // The timeout message carries the current waithandlerId as what and the friend id as
            // obj, and is delivered 60,000 ms later.
            waitHandler.sendMessageDelayed(wait_msg, 60000);
        }
    }

    /**
     * Looks the id up in the host global agencyService list. Returns null when the list is absent
     * or has no such friend.
     */
    public static FriendInfo getAgencyService(Long fid) {
        List<FriendInfo> f_list = (List<FriendInfo>) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("agencyService");
        if (f_list != null) {
            for (FriendInfo f : f_list) {
                if (f.getFriend_id() == fid)
                    return f;
            }
        }
        return null;
    }

    public List<String> getCallnamelist() {
        return callnamelist;
    }

    /**
     * Finds a peer by topic. Returns an empty name when no peer matches.
     */
    public String getFriendNameById(String token) {

        for (FriendInfo f : peer_info_list) {
            if (f.getTopic_tome() != null && f.getTopic_tome().equals(token))
                return f.getUser_name();
        }
        return "";
    }

    /**
     * Ends one peer's leg or the whole call when a channel fails (tag 1 from a failed heartbeat
     * send, 2 from a missed heartbeat, 3 from a timeout). If the UI thread cannot be reached, it
     * tears down synchronously instead.
     */
    public void onChannelClose(long f_id, int tag) {

        SdkInterfaceManager.getHostApplicationItf().addlog("onChannelClose:tag=" + tag + " uid=" + f_id);
        {
            try {
                getmContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("sub", "onChannelClose:");
                        FriendInfo f = null;
                        for (FriendInfo fi : peer_info_list) {
                            if (fi.getFriend_id() == f_id) {
                                f = fi;
                                break;
                            }
                        }
                        // Ignores ids that are no longer in the peer list, for example after the
                        // peer was already hung up.
                        if (f == null)
                            return;
                        // A connected call, or one this side placed, only hangs up everything when
                        // the peers left would not exceed one plus the pending attendants. For
                        // example, with 3 peers and 1 attendant, 3 > 2, so only this peer is
                        // dropped; with 2 peers and 1 attendant the whole call ends. An
                        // unconnected incoming call always ends completely.
                        if (isConnected() || isCallOut()) {
                            if (peer_info_list.size() <= 1 + getRev_attent().size()) {
                                hangUp(2);
                            } else
                                hangUp(f, 3);
                        } else
                            hangUp(1);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Reached when getmContext fails, for example because no activity is registered.
                // The teardown then runs on the current thread without posting.
                hangUpByNoContext();
            }
        }
    }


    public void setVideoEnabled(boolean isEnabled) {
        SdkInterfaceManager.getQMRtcItf().setVideoEnabled(isEnabled);
    }

    /**
     * Keeps the first remote SDP per peer. Later ones are ignored until a hangup removes the
     * entry. The ICE server list is always replaced.
     */
    public void setSignalingParameters(long uid, LinkedList<IceServer> iceServers, SessionDescription remoteSdp) {
        this.iceServers = iceServers;
        if (sdpMap.get(uid) == null) {
            sdpMap.put(uid, remoteSdp);
        }
    }

    /**
     * Runs synchronously on the caller's thread. It sends bye, forgets the peer's SDP,
     * started-connection and waiting entries, and closes that connection unless multi-call mode is
     * active. Unlike hangUp(FriendInfo, int), it leaves the peer list and the host callbacks
     * untouched.
     */
    public void sendByeToService(final FriendInfo service) {

        try {
            sendBye(service);
            sdpMap.remove(service.getFriend_id());
            calling_uids.remove(service.getFriend_id());
            rev_offer_uids.remove(service.getFriend_id());
            waiting_uids.remove(service.getFriend_id());
            if (SdkInterfaceManager.getQMRtcItf() == null)
                return;
            if (!isMultiCall())
                SdkInterfaceManager.getQMRtcItf().close(service.getFriend_id());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ends a single peer's leg on the UI thread: sends bye, clears that peer's entries in the
     * per-peer lists and maps, closes its connection unless multi-call mode is active, notifies
     * the monitoring call or the host callbacks, and drops the peer from the list.
     */
    public void hangUp(final FriendInfo service, final int tag) {
        getmContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkInterfaceManager.getHostApplicationItf().addlog("hungUp tag:" + tag + " uid:" + service.getFriend_id());
                try {
                    sendBye(service);
                    heartNumMap.remove(service.getFriend_id());
                    sdpMap.remove(service.getFriend_id());
                    calling_uids.remove(service.getFriend_id());
                    rev_offer_uids.remove(service.getFriend_id());
                    waiting_uids.remove(service.getFriend_id());
                } catch (Exception e) {
                }
                if (SdkInterfaceManager.getQMRtcItf() == null)
                    return;
                if (!isMultiCall())
                    SdkInterfaceManager.getQMRtcItf().close(service.getFriend_id());
                // Monitoring calls are looked up first from the in_call global entry and then by
                // group id. If neither exists, the notification is skipped and the peer is still
                // dropped from the list.
                if (isMonitoringCall()) {
                    MonitoringCall mCall = (MonitoringCall) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call");
                    if (mCall == null)
                        mCall = MonitoringCall.getInstance(CallUtils.getInst().getGroupId());
                    if (mCall != null)
                        mCall.getBye(service.getFriend_id() + "");
                } else {
                    App.getInst().getCallBack().onBye("" + service.getTopic_tome());
                    App.getInst().getXJBCallBack().onBye("" + service.getFriend_id());
                }
                peer_info_list.remove(service);
            }
        });

    }

    /**
     * Synchronous teardown for when no activity is available. It resets the same state as
     * hangUp(int) but sends no byes, reports nothing and notifies no callbacks.
     */
    public void hangUpByNoContext() {
        Log.e("sub", "hangUpByNoContext()");
        setHungup(true);
        localCandidateList = null;
        localSdp = null;
        localSdps.clear();
        if (timerHeartBeat != null) {
            timerHeartBeat.cancel();
            timerHeartBeat = null;
        }
        lanOrport = null;
        try {
            heartNumMap.clear();
            sdpMap.clear();
            calling_uids.clear();
            rev_offer_uids.clear();
            waitHandler = null;
            // Moves waithandlerId on so timeout messages still queued on the discarded handler no
            // longer match. It wraps back to 1 after 99999.
            if (waithandlerId == 99999)
                waithandlerId = 1;
            else
                waithandlerId++;
            waiting_uids.clear();

        } catch (Exception ignored) {
        }
        groupId = "";
        if (sdpMap != null)
            sdpMap.clear();
        if (SdkInterfaceManager.getQMRtcItf() != null) {
            SdkInterfaceManager.getQMRtcItf().close();
        }
        if (attendants != null)
            attendants.clear();
        if (netWorkSpeedUtils != null) {
            netWorkSpeedUtils.stopShowNetSpeed();
            netWorkSpeedUtils = null;
        }
        initMonitor = false;
        isThreePartyCall = false;
        if (peer_info_list != null)
            peer_info_list.clear();
        if (iceServers != null) {
            iceServers.clear();
            iceServers = null;
        }
        isSending = false;

        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        if (am != null)
            am = null;

        if (iceCandidatesMap != null) {
            iceCandidatesMap.clear();
            iceCandidatesMap = null;
        }

        peerConnectionCreated = false;

        if (timerHeartBeat != null) {
            timerHeartBeat.cancel();
            timerHeartBeat = null;
        }

        if (rootEglBase != null) {
            rootEglBase = null;
        }

        if (cpuMonitor != null) {
            cpuMonitor.pause();
        }

        try {
            SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("productId");
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // Last step: clears the name list and the connected and in-video flags.
        disconnect();

    }

    /**
     * Full teardown on the UI thread. It marks the call hung up first, so RTC callbacks arriving
     * during teardown are dropped, then sends byes, closes RTC, stops timers, audio and
     * monitoring, reports the hangup and notifies listeners.
     */
    public void hangUp(final int tag) {
        PingUtil.pingId++;
        getmContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkInterfaceManager.getHostApplicationItf().addlog("hungUp tag:" + tag);
                setHungup(true);
                clearPeerVideoProfileState();
                localCandidateList = null;
                localSdp = null;
                localSdps.clear();

                // Topics are copied before the async send because the peer list is cleared further
                // down in this runnable, likely before the submitted task gets to run.
                final List<String> byelist = new ArrayList<>();
                try {
                    for (FriendInfo f : peer_info_list) {
                        if (f != null && f.getTopic_tome() != null)
                            byelist.add(f.getTopic_tome());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // The byes go out on the App task executor, off the UI thread. A failure for one
                // topic is logged and the rest are still sent.
                App.getInst().submitTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject message = new JSONObject();
                            jsonPut(message, "type", "bye");
                            WebRtcIIExpNotification info = new WebRtcIIExpNotification();
                            info.setNotify_type(2001);
                            info.setMsg(message.toString());
                            for (String tome : byelist) {
                                try {
                                    SdkInterfaceManager.getHostApplicationItf().addlog("send Bye");
                                    SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(tome, info);
                                } catch (Exception e) {
                                    SdkInterfaceManager.getHostApplicationItf().addlog("send bye error: " + e.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                // RTC close errors are logged and do not stop the rest of the teardown.
                try {
                    if (SdkInterfaceManager.getQMRtcItf() != null) {
                        SdkInterfaceManager.getQMRtcItf().close();
                    }
                } catch (Exception e) {
                    SdkInterfaceManager.getHostApplicationItf().addlog("hangUp rtc close error: " + e.getMessage());
                }
                if (timerHeartBeat != null) {
                    try {
                        timerHeartBeat.cancel();

                    } catch (Exception e) {
                        SdkInterfaceManager.getHostApplicationItf().addlog("hangUp cancel timer error: " + e.getMessage());
                    }
                    timerHeartBeat = null;
                }
                lanOrport = null;
                try {
                    heartNumMap.clear();
                    sdpMap.clear();
                    calling_uids.clear();
                    rev_offer_uids.clear();
                    waitHandler = null;
                    if (waithandlerId == 99999)
                        waithandlerId = 1;
                    else
                        waithandlerId++;

                    waiting_uids.clear();
                } catch (Exception ignored) {
                }
                // Builds a pipe-prefixed id list for the report; peers 11 and 22 give "|11|22". It
                // runs before the list and groupId are cleared, because the report needs both.
                String uids = "";
                try {
                    for (FriendInfo f : peer_info_list) {
                        uids = uids + "|" + f.getFriend_id();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    UploadComonMethod.reportSignalling(groupId, "" + SdkInterfaceManager.getHostApplicationItf().get_me().getId(), "" + uids, "byeall");
                } catch (Exception ignored) {
                }

                groupId = "";
                if (sdpMap != null)
                    sdpMap.clear();
                if (attendants != null)
                    attendants.clear();
                if (netWorkSpeedUtils != null) {
                    netWorkSpeedUtils.stopShowNetSpeed();
                    netWorkSpeedUtils = null;
                }
                initMonitor = false;
                isThreePartyCall = false;
                if (iceServers != null) {
                    iceServers.clear();
                    iceServers = null;
                }

                if (audioManager != null) {
                    try {
                        audioManager.stop();
                        audioManager = null;
                    } catch (Exception e) {
                        SdkInterfaceManager.getHostApplicationItf().addlog("audioManager stop error:" + e.getMessage());
                    }
                }
                if (am != null)
                    am = null;

                if (iceCandidatesMap != null) {
                    iceCandidatesMap.clear();
                    iceCandidatesMap = null;
                }

                peerConnectionCreated = false;

                if (timerHeartBeat != null) {
                    timerHeartBeat.cancel();
                    timerHeartBeat = null;
                }

                if (rootEglBase != null) {
                    rootEglBase = null;
                }

                if (cpuMonitor != null) {
                    cpuMonitor.pause();
                }
                // Monitoring calls get a single getBye with an empty id; without a monitoring call
                // instance the rest of the teardown still runs. Ordinary calls notify both host
                // callbacks, and their failures are only printed.
                if (isMonitoringCall()) {
                    MonitoringCall mCall = (MonitoringCall) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call");
                    if (mCall == null)
                        mCall = MonitoringCall.getInstance(CallUtils.getInst().getGroupId());
                    if (mCall != null)
                        mCall.getBye("");
                } else {
                    try {
                        App.getInst().getCallBack().onBye("");
                        App.getInst().getXJBCallBack().onBye("");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                isSending = false;
                if (peer_info_list != null) {
                    peer_info_list.clear();
                }
                try {
                    SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("productId");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                disconnect();

            }
        });
    }


    /**
     * Sends bye to every current peer on the UI thread without tearing anything down locally. Peer
     * state and connections remain until a hangup.
     */
    public void sendByeAll() {
        getmContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject message = new JSONObject();
                jsonPut(message, "type", "bye");
                WebRtcIIExpNotification info = new WebRtcIIExpNotification();
                info.setNotify_type(2001);
                info.setMsg(message.toString());
                for (int i = 0; i < peer_info_list.size(); i++) {
                    if (peer_info_list.get(i) != null) {
                        SdkInterfaceManager.getHostApplicationItf().addlog("send Bye " + peer_info_list.get(i).getFriend_id());
                        SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(peer_info_list.get(i).getTopic_tome(), info);
                    }
                }
                Log.d("sub", "sendBye:" + message.toString());
            }
        });
    }

    /**
     * Sends a bye to one topic and nothing else. No local state changes.
     */
    public void sendBye(String token) {
        JSONObject message = new JSONObject();
        jsonPut(message, "type", "bye");
        WebRtcIIExpNotification info = new WebRtcIIExpNotification();
        info.setNotify_type(2001);
        info.setMsg(message.toString());
        SdkInterfaceManager.getHostApplicationItf().addlog("send Bye");
        SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(token, info);
    }

    public void sendBye(FriendInfo p) {
        JSONObject message = new JSONObject();
        jsonPut(message, "type", "bye");
        WebRtcIIExpNotification info = new WebRtcIIExpNotification();
        info.setNotify_type(2001);
        info.setMsg(message.toString());
        SdkInterfaceManager.getHostApplicationItf().addlog("send Bye " + p.getFriend_id());
        SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(p.getTopic_tome(), info);
        // Removing the counter stops the heartbeat timer from beating or timing out this peer.
        heartNumMap.remove(p.getFriend_id());
    }

    /**
     * Switching is only attempted on devices with at least two cameras.
     */
    public void cameraSwitch() {
        if (Camera.getNumberOfCameras() >= 2) {
            if (SdkInterfaceManager.getQMRtcItf() != null)
                SdkInterfaceManager.getQMRtcItf().switchCamera();
        }
    }

    /**
     * Clears the name list and the connected and in-video flags. Both hangups call it last.
     */
    private void disconnect() {
        callnamelist.clear();
        setConnected(false);
        setInVideoCall(false);
    }

    /**
     * Updates the device status on every list entry with this id.
     */
    public void setDev_state(Long peer_uid, String dev_state) {
        if (peer_info_list != null) {
            for (int i = 0; i < peer_info_list.size(); i++) {
                if (peer_info_list.get(i) != null) {
                    if (peer_uid == peer_info_list.get(i).getFriend_id()) {
                        peer_info_list.get(i).setDev_status(dev_state);
                    }
                }
            }
        }
    }

    public static Map<Long, Integer> getHeartNumMap() {
        return heartNumMap;
    }

    /**
     * Called with 0 when a connection starts or a remote offer arrives, which restarts the
     * five-tick window. Any exception from the put is swallowed.
     */
    public static void setiHeartNum(Long fid, int iHeartNum) {
        try {
            heartNumMap.put(fid, iHeartNum);
        } catch (Exception e) {
        }
    }


    /**
     * Wraps JSONException in an unchecked exception so messages can be built inline.
     * JSONObject.put throws it, for example, for NaN or infinite numbers.
     */
    public static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isSending() {
        return isSending;
    }

    public void setSending(boolean sending) {
        isSending = sending;
    }

    /**
     * Starts connections on the UI thread. It initialises the renderer on the EGL context from
     * initCall, then connects either just the given peer or, in multi-call device mode, a list of
     * peers.
     */
    public void startCall(final SurfaceViewRenderer renderer, final FriendInfo p, final boolean isCallOut) {
        getmContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // In multi-call device mode, while an earlier offer or answer is still
                    // pending, the renderer already in use is kept and only the peer is connected.
                    if (isMultiCall() && PluginCommon.start_mode.equals("yjh.device") && isSending) {
                        SdkInterfaceManager.getHostApplicationItf().addlog("startCall use old renderer");
                        onConnectedToRoomInternal(renderer, p, isCallOut);
                        return;
                    }
                    // Renderer failures, including a missing EGL context when initCall has not
                    // run, are swallowed, and connecting continues.
                    isSending = true;
                    renderer.init(rootEglBase.getEglBaseContext(), null);
                    renderer.setEnableHardwareScaler(true);
                    renderer.setZOrderMediaOverlay(true);
                } catch (Exception e) {
                }
                // In multi-call device mode with a calllist entry, the given peer is connected
                // first, then each peer in calllist_waitlist, which is removed so it is used only
                // once. Without calllist, every friend from the host friend list is connected.
                // Duplicates are skipped downstream.
                if (isMultiCall() && PluginCommon.start_mode.equals("yjh.device")) {
                    List<FriendInfo> fs = SdkInterfaceManager.getHostApplicationItf().get_friendList();
                    if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("calllist") != null) {
                        onConnectedToRoomInternal(renderer, p, isCallOut);
                        if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("calllist_waitlist") == null)
                            return;
                        fs = (List<FriendInfo>) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("calllist_waitlist");
                        SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("calllist_waitlist");
                        if (fs.size() == 0)
                            return;
                    }
                    try {
                        for (FriendInfo f : fs) {
                            onConnectedToRoomInternal(renderer, f, isCallOut);
                        }
                    } catch (Exception e) {
                    }
                } else
                    onConnectedToRoomInternal(renderer, p, isCallOut);

            }
        });
    }

    public boolean isThreePartyCall() {
        return isThreePartyCall;
    }

    /**
     * Creates one peer connection and drives the first signalling step: an offer when calling out,
     * or an answer from the stored remote SDP. It also arms the 60-second timeout and resets the
     * heartbeat counter for the peer.
     */
    private void onConnectedToRoomInternal(SurfaceViewRenderer renderer, final FriendInfo p, final boolean isCallout) {
        if (isHungup()) {
            return;
        }
        // A peer already in calling_uids is never connected twice, even across repeated startCall
        // calls.
        for (Long ui : calling_uids) {
            if (ui == p.getFriend_id()) {
                return;
            }
        }
        calling_uids.add(p.getFriend_id());
        Log.e("sub", "Creating peer connection,isCallout:" + isCallout);
        // 每个对端使用独立的 PeerConnectionEvents 实例
        PeerConnectionEvents peerConnectionEvents = new PeerConnectionEvents() {
            // peer target info (captured per instance)
            FriendInfo f = p;
            // Captures the local SDP. When calling out it is stored in localSdp and under this peer
            // in localSdps so reSendOffer can repeat it, and it is sent as an offer; otherwise it
            // is sent as an answer. Sending happens on the UI thread and is dropped if the call was
            // hung up before that runs.
            @Override
            public void onLocalDescription(final Object sdp) {
                JSONObject message = new JSONObject();
                jsonPut(message, "sdp", ((SessionDescription) sdp).description);
                Log.i("sub", "onLocalDescription：" + message.toString());
                if (isHungup())
                    return;
                final long delta = System.currentTimeMillis() - callStartedTimeMs;
                getmContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("sub", "Sending " + ((SessionDescription) sdp).type +
                                    ", delay=" + delta + "ms");
                            SdkInterfaceManager.getHostApplicationItf().addlog("onLocalDescription:" + f.getFriend_id() + ":" + isCallout);
                        } catch (Exception e) {
                        }
                        if (isHungup()) {
                            return;
                        }
                        if (isCallout) {
                            localSdp = (SessionDescription) sdp;
                            if (f != null) {
                                localSdps.put(f.getFriend_id(), localSdp);
                                sendOfferSdp(f, (SessionDescription) sdp);
                            }
                        } else {
                            if (f != null)
                                sendAnswerSdp(f, (SessionDescription) sdp);
                        }
                    }
                });
            }

            // Each candidate is kept for reSendCandidate and sent immediately to this connection's
            // peer topic.
            @Override
            public void onIceCandidate(final Object candidate) {
                if (isHungup())
                    return;
                getmContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (localCandidateList == null) {
                            localCandidateList = new ArrayList<>();
                        }
                        localCandidateList.add((IceCandidate) candidate);
                        sendLocalIceCandidate(f, (IceCandidate) candidate);
                    }
                });

            }

            @Override
            public void onIceCandidatesRemoved(Object[] iceCandidates) {

            }

            // On connection: clears the resend buffers, stamps the call start time on the first
            // connected peer only, notifies the monitoring call or the host callbacks, and starts
            // stats monitoring once. It also marks the call three-party when more than one peer is
            // listed and disarms this peer's timeout.
            @Override
            public void onIceConnected() {
                if (isHungup())
                    return;
                final long delta = System.currentTimeMillis() - callStartedTimeMs;
                getmContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("sub", "ICE connected, delay=" + delta + "ms");
                        localCandidateList = null;
                        localSdp = null;
                        localSdps.clear();
                        SdkInterfaceManager.getHostApplicationItf().addlog("iceconnect:" + f.getFriend_id());
                        if (!isInVideoCall()) {
                            inVideoCall = true;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            startTimeMillis = System.currentTimeMillis();
                            startTime = sdf.format(new Date(startTimeMillis));
                            try {
                                UploadComonMethod.reportSignalling(groupId, "" + SdkInterfaceManager.getHostApplicationItf().get_me().getId(), "" + f.getFriend_id(), "iceconnected");
                            } catch (Exception ignored) {
                            }
                        }
                        // The monitoring call is looked up by peer id first, then by group id. If
                        // both fail, setConnected and the following steps are skipped.
                        if (isMonitoringCall()) {
                            MonitoringCall mCall = MonitoringCall.getInstance(f.getFriend_id());
                            if (mCall == null)
                                mCall = MonitoringCall.getInstance(CallUtils.getInst().getGroupId());
                            if (mCall == null)
                                return;
                            mCall.getConnected(f);
                        } else {
                            App.getInst().getCallBack().connected(f.getTopic_tome());
                            App.getInst().getXJBCallBack().connected(f);
                        }
                        setConnected(true);
                        callConnected();
                        if (getPeer_info_list() != null && getPeer_info_list().size() > 1)
                            isThreePartyCall = true;
                        try {
                            waiting_uids.remove(f.getFriend_id());
                        } catch (Exception ignore) {
                        }
                    }
                });

            }

            // Only reported to the server. A disconnection does not end the call here; the
            // heartbeat and timeout paths do that.
            @Override
            public void onIceDisconnected() {
                if (isHungup())
                    return;
                getmContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("sub", "onIceDisconnected:");
                        try {
                            UploadComonMethod.reportSignalling(groupId, "" + SdkInterfaceManager.getHostApplicationItf().get_me().getId(), "" + f.getFriend_id(), "IceDisconnected");
                        } catch (Exception ex) {

                        }
                    }
                });
            }

            @Override
            public void onPeerConnectionClosed() {
                if (isHungup())
                    return;
            }

            // Stats arrive at the period set in callConnected and are processed on the UI thread.
            @Override
            public void onPeerConnectionStatsReady(final Object[] reports) {
                if (isHungup())
                    return;
                getmContext().runOnUiThread(() -> {
                    Log.d("sub", "onPeerConnectionStatsReady:");
                    try {
                        updateEncoderStatistics(reports);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onPeerConnectionError(final String description) {
                if (isHungup())
                    return;
                getmContext().runOnUiThread(() -> Log.d("sub", "onPeerConnectionError:" + description));
            }
        };
        if (peer_info_list != null) {
            for (int i = 0; i < peer_info_list.size(); i++) {
                SdkInterfaceManager.getHostApplicationItf().addlog("peer_info=" + i + ":" + (peer_info_list.get(i) == null ? "null" : peer_info_list.get(i).getFriend_id()));
            }
        }
        if (isHungup()) {
            return;
        }
        if (renderer == null) {
            SdkInterfaceManager.getHostApplicationItf().addlog("renderer==null!!!!!!");
            return;
        }
        Log.e("sub", "createPeerConnection...start");
        try {
            // When the qzzf preference is "1", ICE is limited to relay candidates from the TURN
            // servers in iceServers. Otherwise all candidate types are allowed.
            if (SdkPreferenceUtil.getInstance().getString("qzzf", "0").equals("1")) {
                SdkInterfaceManager.getHostApplicationItf().addlog("call RELAY");
                SdkInterfaceManager.getQMRtcItf().createPeerConnection(p.getFriend_id(), renderer, iceServers, PeerConnection.IceTransportsType.RELAY, isCallout,
                        peerConnectionEvents);
            } else {
                SdkInterfaceManager.getHostApplicationItf().addlog("call ALL");
                SdkInterfaceManager.getQMRtcItf().createPeerConnection(p.getFriend_id(), renderer, iceServers, PeerConnection.IceTransportsType.ALL, isCallout,
                        peerConnectionEvents);
            }
            Log.e("sub", "pingtime:" + PingUtil.pingIceServer);
            UploadComonMethod.reportSignalling(CallUtils.getInst().getGroupId(), "" + SdkInterfaceManager.getHostApplicationItf().get_me().getId(), "" + p.getFriend_id(), "callin " + "pingtime :" + PingUtil.pingIceServer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Arms the 60-second timeout and starts heartbeats for this peer, even if creating the
        // connection threw above.
        initWaitHandler(p);
        setiHeartNum(p.getFriend_id(), 0);
        callnamelist.add(p.getUser_name());
        if (isCallout) {
            SdkInterfaceManager.getHostApplicationItf().addlog("Creating OFFER...");
            SdkInterfaceManager.getQMRtcItf().createOffer(p.getFriend_id());
        } else {
            SdkInterfaceManager.getHostApplicationItf().addlog("Creating ANSWER..." + String.valueOf(sdpMap.get(p.getFriend_id())));
            // Answering only works if setSignalingParameters has already stored the peer's offer.
            // Without it, nothing but a log line happens, so no answer is ever produced for this
            // peer.
            if (sdpMap.get(p.getFriend_id()) != null) {
                SdkInterfaceManager.getQMRtcItf().setRemoteDescription(p.getFriend_id(), sdpMap.get(p.getFriend_id()));
                Log.e("sub", "SdkInterfaceManager.getQMRtcItf()=" + SdkInterfaceManager.getQMRtcItf() + "," + p.getFriend_id());
                SdkInterfaceManager.getQMRtcItf().createAnswer(p.getFriend_id());
                Log.e("sub", "iceCandidatesMap=" + iceCandidatesMap);
                // Buffered remote candidates are added only after the remote description is set,
                // since WebRTC rejects candidates before that. The buffer is then dropped for this
                // peer.
                if (iceCandidatesMap != null) {
                    List<IceCandidate> temp_can_list = iceCandidatesMap.get(p.getFriend_id());
                    if (temp_can_list != null) {
                        for (IceCandidate ic : temp_can_list) {
                            SdkInterfaceManager.getQMRtcItf().addRemoteIceCandidate(p.getFriend_id(), ic);
                        }
                        temp_can_list.clear();
                        iceCandidatesMap.remove(p.getFriend_id());
                    }
                }
            } else
                SdkInterfaceManager.getHostApplicationItf().addlog("Creating Else" + String.valueOf(sdpMap.get(p.getFriend_id())));
        }

        SdkInterfaceManager.getHostApplicationItf().addlog("Creating END...");
    }

    public void setMonitorHandler(Handler monitorHandler) {
        this.monitorHandler = monitorHandler;
    }

    public Handler getMonitorHandler() {
        return monitorHandler;
    }

    /**
     * Runs on every ICE connection but only starts monitoring once per call. It starts the network
     * speed display, takes a base stats reading and turns on periodic stats every
     * STAT_CALLBACK_PERIOD ms.
     */
    private void callConnected() {
        if (SdkInterfaceManager.getQMRtcItf() == null) {
            Log.w("sub", "Call is connected in closed or error state");
            return;
        }
        if (!initMonitor) {
            netWorkSpeedUtils = new NetWorkSpeedUtils(getmContext(), monitorHandler);
            netWorkSpeedUtils.ShowNetSpeed();
            SdkInterfaceManager.getQMRtcItf().getBaseState();
            SdkInterfaceManager.getQMRtcItf().enableStatsEvents(true, STAT_CALLBACK_PERIOD);
            initMonitor = true;
        }
    }

    private Activity mContextMainActivity;


    /**
     * The activity is cached after the first lookup in the host main_this entry. It is kept across
     * calls and replaced only by initCall. A missing entry makes every UI-thread post in this
     * class throw.
     */
    public Activity getmContext() {
        if (mContextMainActivity == null) {
            mContextMainActivity = (Activity) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_this");
        }
        return mContextMainActivity;
    }

    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
    }

    private void onAudioManagerChangedState() {
    }

    /**
     * Candidate JSON: label is the media line index, id is the media id, candidate is the
     * candidate line, plus the group id. The peer splits these back into a candidate.
     */
    private void sendLocalIceCandidate(FriendInfo p, final IceCandidate candidate) {
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "candidate");
        jsonPut(json, "label", candidate.sdpMLineIndex);
        jsonPut(json, "id", candidate.sdpMid);
        jsonPut(json, "candidate", candidate.sdp);
        jsonPut(json, "groupId", getGroupId());
        WebRtcIIExpNotification info = new WebRtcIIExpNotification();
        info.setNotify_type(2001);
        info.setMsg(json.toString());
        SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(p.getTopic_tome(), info);
        Log.d("sub", "sendLocalIceCandidate:" + json.toString());
        SdkInterfaceManager.getHostApplicationItf().addlog("send candidate");
    }


    /**
     * The answer carries the orientation, the group id, the needrecording flag when the global
     * entry is "1", and the ICE servers so both sides use the same relays.
     */
    private void sendAnswerSdp(FriendInfo p, SessionDescription sdp) {
        JSONObject json = new JSONObject();
        jsonPut(json, "sdp", sdp.description);
        jsonPut(json, "type", "answer");
        Log.e("sub", "lanOrport=" + lanOrport);
        if (lanOrport != null) {
            SdkInterfaceManager.getHostApplicationItf().addlog("orientation=" + lanOrport);
            jsonPut(json, "orientation", lanOrport);
        } else
            jsonPut(json, "orientation", SdkPreferenceUtil.getInstance().getString("screenOrientation", "portrait"));
        jsonPut(json, "groupId", groupId);

        Object needrecording = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("needrecording");

        if (needrecording != null) {
            if (((String) needrecording).equals("1")) {
                SdkInterfaceManager.getHostApplicationItf().addlog("needrecording");
                jsonPut(json, "needrecording", "1");
            }
        }
        WebRtcIIExpNotification info = new WebRtcIIExpNotification();
        info.setNotify_type(2001);
        info.setMsg(json.toString());
        if (null != iceServers) {
            info.setIceServers(iceServers);
        }
        SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(p.getTopic_tome(), info);

        // Clearing isSending lets a later startCall initialise a renderer again in multi-call
        // device mode.
        isSending = false;

        Log.d("sub", "sendSdpAnswer:" + p.getFriend_id() + ":" + json.toString());
        SdkInterfaceManager.getHostApplicationItf().addlog("send answer");
    }

    /**
     * True when the field was set or when the host global map has a calllist entry. startCall and
     * the hangups use it to switch to multi-call behaviour.
     */
    public boolean isMultiCall() {
        return multiCall || SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("calllist") != null;
    }

    public void setMultiCall(boolean multiCall) {
        this.multiCall = multiCall;
    }

    /**
     * Notifies the agency and emergency listeners, then builds and sends an offer carrying the
     * orientation, group id, optional flags, attendants and ICE servers. Finally the peer is added
     * to the list so later lookups by id and topic find it.
     */
    private void sendOfferSdp(FriendInfo p, SessionDescription sdp) {
        try {
            getAgencyCallListener().perCall("" + p.getFriend_id());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getEmergentCallListener().perCall("" + p.getFriend_id());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();
        jsonPut(json, "sdp", sdp.description);
        jsonPut(json, "type", "offer");
        // iscellphone, serivcecall and isMcall are one-shot: they are removed from the global map
        // after use, so only the next offer carries them. productId, isAudioCall and needrecording
        // stay set and go into every offer.
        if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("iscellphone") != null) {
            SdkInterfaceManager.getHostApplicationItf().addlog("offertype=cellphone");
            jsonPut(json, "offertype", "cellphone");
            SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("iscellphone");
        }
        Log.e("sub", "lanOrport=" + lanOrport);
        if (lanOrport != null) {
            SdkInterfaceManager.getHostApplicationItf().addlog("orientation=" + lanOrport);
            jsonPut(json, "orientation", lanOrport);
        } else
            jsonPut(json, "orientation", SdkPreferenceUtil.getInstance().getString("screenOrientation", "portrait"));

        Object productId = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("productId");
        if (productId != null) {
            SdkInterfaceManager.getHostApplicationItf().addlog("productId=" + productId);
            jsonPut(json, "productId", (String) productId);
        }
        Object serivcecall = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("serivcecall");
        if (serivcecall != null) {
            if (!((String) serivcecall).equals("")) {
                Log.e("sub", "serivcecall=" + serivcecall);
                SdkInterfaceManager.getHostApplicationItf().addlog("serivcecall");
                jsonPut(json, "serivcecall", (String) serivcecall);
                SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("serivcecall");
            }
        }
        // The group id is generated only once per call. In phone start mode the prefix is the peer
        // id, otherwise the local user id, followed by a comma, the current milliseconds and a
        // six-digit zero-padded random number. Own id 42, millis 123456 and random 731 give
        // "42,123456000731".
        if (groupId.equals(""))
            if (PluginCommon.start_mode.equals("yjh.phone")) {
                groupId = p.getFriend_id() + "," + System.currentTimeMillis() + String.format("%06d", new Random().nextInt(999999));
            } else
                groupId = SdkInterfaceManager.getHostApplicationItf().get_me().getId() + "," + System.currentTimeMillis() + String.format("%06d", new Random().nextInt(999999));
        jsonPut(json, "groupId", groupId);
        if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("isMcall") != null) {
            SdkInterfaceManager.getHostApplicationItf().addlog("Mcall");
            SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("isMcall");
            jsonPut(json, "isMcall", "1");
        }
        Object isAudioCall = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("isAudioCall");
        if (isAudioCall != null && ((String) isAudioCall).equals("1")) {
            SdkInterfaceManager.getHostApplicationItf().addlog("AudioCall");
            jsonPut(json, "isAudioCall", "1");
        }
        Object needrecording = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("needrecording");

        if (needrecording != null) {
            if (((String) needrecording).equals("1")) {
                SdkInterfaceManager.getHostApplicationItf().addlog("needrecording");
                jsonPut(json, "needrecording", "1");
            }
        }
        WebRtcIIExpNotification info = new WebRtcIIExpNotification();
        info.setNotify_type(2001);
        info.setMsg(json.toString());
        info.setName(SdkInterfaceManager.getHostApplicationItf().get_me().getUser_name());
        info.setTopic(SdkInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
        // Only a non-empty attendant list for this peer is attached.
        if (attendants.get(p.getFriend_id()) != null && attendants.get(p.getFriend_id()).size() > 0)
            info.setAttendants(attendants.get(p.getFriend_id()));
        if (null != iceServers) {
            info.setIceServers(iceServers);
        }
        SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(p.getTopic_tome(), info);
        // Adding after the send keeps the list free of duplicates even when reSendOffer repeats
        // the offer.
        CallUtils.getInst().addPeerInfo(p);


        isSending = false;

        Log.d("sub", "sendSdpOffer:" + p.getFriend_id());
        SdkInterfaceManager.getHostApplicationItf().addlog("send offer");
    }

    // Handles a remote offer or answer from the given peer.
    public void onRemoteDescription(final long uid, final SessionDescription sdp) {
        // Handles the remote SDP on the main looper. A new Handler is created per call, but
        // ordering still follows the single main queue.
        Handler remote_handler = new Handler(SdkInterfaceManager.getHostApplicationItf().getApplication().getMainLooper());
        remote_handler.post(new Runnable() {
            @Override
            public void run() {
                SdkInterfaceManager.getHostApplicationItf().addlog("remote sdp:" + uid + ":" + sdp.type);
                if (isHungup())
                    return;
                // An answer means the peer accepted. Monitoring calls are only told about the
                // first listed peer; ordinary calls notify both host callbacks.
                if (sdp.type == SessionDescription.Type.ANSWER) {
                    long accept_uid = 0L;
                    if (isMonitoringCall()) {
                        for (FriendInfo s : getPeer_info_list()) {
                            if (s.getFriend_id() == uid) {
                                accept_uid = s.getFriend_id();
                                MonitoringCall mCall = MonitoringCall.getInstance(s.getFriend_id());
                                if (mCall == null)
                                    mCall = MonitoringCall.getInstance(CallUtils.getInst().getGroupId());
                                if (mCall == null)
                                    return;
                                if (s.getFriend_id() == getPeer_info_list().get(0).getFriend_id())
                                    mCall.getAccept(s.getFriend_id() + "");
                                break;
                            }
                        }
                    } else {
                        for (FriendInfo s : getPeer_info_list()) {
                            if (s.getFriend_id() == uid) {
                                accept_uid = s.getFriend_id();
                                App.getInst().getXJBCallBack().onAccept("" + s.getFriend_id());
                                App.getInst().getCallBack().onAccept("" + s.getTopic_tome());
                                break;
                            }
                        }
                    }
                    // When the accepting peer is not a pending attendant, every other peer gets a
                    // 4010 notification naming the accepting peer and the group. When it is an
                    // attendant, that entry is consumed instead.
                    int p = -1;
                    for (int i = 0; i < getRev_attent().size(); i++) {
                        if (accept_uid == getRev_attent().get(i).getUid()) {
                            p = i;
                            break;
                        }
                    }
                    if (p == -1) {
                        CallResNotification cb = new CallResNotification();
                        cb.setSenderUid(SdkInterfaceManager.getHostApplicationItf().get_me().getId());
                        cb.setNotify_type(4010);
                        cb.setFriendId(accept_uid + "");
                        cb.setGroupId(getInst().getGroupId());

                        for (FriendInfo f : getInst().getPeer_info_list()) {
                            if (f.getFriend_id() != accept_uid)
                                SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(f.getTopic_tome(), cb);
                        }
                    } else
                        getRev_attent().remove(p);
                    if (SdkInterfaceManager.getQMRtcItf() == null)
                        return;
                    // Applied last, after all notifications. It is skipped if the RTC interface
                    // has gone.
                    SdkInterfaceManager.getQMRtcItf().setRemoteDescription(uid, sdp);
                } else {
                    // Any other SDP type is treated as an incoming invite. It resets the peer's
                    // heartbeat counter, then either starts a monitoring call or notifies the host
                    // callbacks. The SDP itself is not applied here.
                    setiHeartNum(uid, 0);
                    if (isMonitoringCall()) {
                        for (int i = 0; i < peer_info_list.size(); i++) {
                            if (uid == peer_info_list.get(i).getFriend_id()) {
                                MonitoringCall mCall = MonitoringCall.createInstance(getPeer_info_list().get(i), true);
                                // 加入进行中的监控呼叫: 限管理员和呼叫方列出的参与者
                                boolean named = false;
                                for (Attendant a : getRev_attent())
                                    if (a.getUid() == uid)
                                        named = true;
                                if (mCall == null && (named || MonitoringCall.isAdmin(getPeer_info_list().get(i))))
                                    mCall = MonitoringCall.getInstance(CallUtils.getInst().getGroupId());
                                if (mCall == null) {
                                    // 拒绝的监控呼叫 (对方不是管理员, 也没有进行中的监控呼叫):
                                    // 回 bye, 不留下通话状态, 之后的呼叫照常; 有进行中的监控呼叫时只回 bye 并去掉这一方
                                    if (MonitoringCall.getInstance() == null) {
                                        sendBye(peer_info_list.get(i));
                                        setMonitoringCall(false);
                                        hangUpByNoContext();
                                    } else
                                        hangUp(peer_info_list.get(i), 0);
                                    return;
                                }
                                mCall.getInvite(getPeer_info_list().get(i).getFriend_id() + "", getPeer_info_list());
                                // 已在进行的监控呼叫再来一方时 (工厂已建好) 不再 initCall: 它重建工厂, 会关掉已有的连接
                                if (!peerConnectionCreated)
                                    mCall.initCall();
                                return;
                            }
                        }
                    } else {
                        for (int i = 0; i < peer_info_list.size(); i++) {
                            if (uid == peer_info_list.get(i).getFriend_id()) {
                                App.getInst().getXJBCallBack().onInvite("" + peer_info_list.get(i).getFriend_id(), getPeer_info_list());
                                App.getInst().getCallBack().onInvite("" + peer_info_list.get(i).getTopic_tome(), getOther_token());
                                break;
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * Replaced on every stats update with text such as "FPS:8,CPU%: 12/10,packetsLost: 0.0030".
     * Callers reading it get the latest complete snapshot.
     */
    private StringBuffer monitorStrBuffer = new StringBuffer();

    public StringBuffer getMonitorStrBuffer() {
        return monitorStrBuffer;
    }

    /**
     * Counts stats callbacks from 1 to 5 so performance uploads happen on every fifth update.
     */
    int timenum = 1;

    /**
     * Summarises the first stats report into the monitor text and can upload it. All exceptions
     * are caught and printed, so a malformed report never reaches the RTC callback.
     */
    public void updateEncoderStatistics(final Object[] reports) {
        try {
            if (reports == null || reports.length == 0) return;

            // 取第一个报告
            Object firstReport = reports[0];
            // Only the first report is used, and only if it is an RTCStatsReport.
            if (!(firstReport instanceof RTCStatsReport)) return;
            RTCStatsReport report = (RTCStatsReport) firstReport;

            Map<String, RTCStats> currentStats = report.getStatsMap();
            monitorStrBuffer = new StringBuffer();

            Object baselineObj = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("baselineReport");
            Map<String, RTCStats> baselineStats = null;

            if (baselineObj instanceof RTCStatsReport) {
                baselineStats = ((RTCStatsReport) baselineObj).getStatsMap();
            }
            // baseline 只做结构探测，不生成长日志
            if (baselineStats != null) {
                for (RTCStats stats : baselineStats.values()) {
                    Map<String, Object> statsMembers = stats.getMembers();
                    String statsType = stats.getType();
                    if ("outbound-rtp".equals(statsType)) {
                        // 只关心本地发送（视频）
                        Object kindObj = statsMembers.get("kind");
                        if (kindObj != null && !"video".equals(kindObj)) continue;
                        Object packetsSent = statsMembers.get("packetsSent");
                        double sent = 0;
                        if (packetsSent instanceof Number) sent = ((Number) packetsSent).doubleValue();
                    } else if ("inbound-rtp".equals(statsType)) {
                        Object kindObj = statsMembers.get("kind");
                        if (kindObj != null && !"video".equals(kindObj)) continue;
                        Object packetsReceived = statsMembers.get("packetsReceived");
                        double received = 0;
                        if (packetsReceived instanceof Number) received = ((Number) packetsReceived).doubleValue();
                    }
                }
            }

            String currentFramesPerSecond = null;
            double currentPacketsSent = 0;
            double currentPacketsReceived = 0;
            double currentPacketsLost = 0;
            String currentTargetBitrate = null;
            String currentAvailableOutgoingBitrate = null;

            // If several matching entries exist, the last one read wins. Map iteration order
            // decides which one that is.
            for (RTCStats stats : currentStats.values()) {
                Map<String, Object> statsMembers = stats.getMembers();
                String statsType = stats.getType();

                // Outbound entries are counted unless kind is present and not video, so an entry
                // without kind is still treated as video.
                if ("outbound-rtp".equals(statsType)) {
                    // 只取 video（如果有 kind 字段）
                    Object kindObj = statsMembers.get("kind");
                    if (kindObj != null && !"video".equals(kindObj)) continue;

                    Object fps = statsMembers.get("framesPerSecond");
                    if (fps != null) currentFramesPerSecond = String.valueOf(fps);
                    Object packetsSent = statsMembers.get("packetsSent");
                    if (packetsSent instanceof Number) currentPacketsSent = ((Number) packetsSent).doubleValue();
                    Object tb = statsMembers.get("targetBitrate");
                    if (tb != null) currentTargetBitrate = String.valueOf(tb);
                } else if ("inbound-rtp".equals(statsType)) {
                    Object kindObj = statsMembers.get("kind");
                    if (kindObj != null && !"video".equals(kindObj)) continue;
                    // 使用 frameWidth 来判断视频
                    boolean looksVideo = statsMembers.get("frameWidth") != null;
                    // Inbound entries also need frameWidth to count, so audio streams without a
                    // kind field are skipped.
                    if (!looksVideo) continue;

                    Object packetsReceived = statsMembers.get("packetsReceived");
                    if (packetsReceived instanceof Number) currentPacketsReceived = ((Number) packetsReceived).doubleValue();
                    Object packetsLost = statsMembers.get("packetsLost");
                    if (packetsLost instanceof Number) currentPacketsLost = ((Number) packetsLost).doubleValue();
                } else if ("candidate-pair".equals(statsType)) {
                    Object nominated = statsMembers.get("nominated");
                    // Only the nominated candidate pair supplies the available outgoing bitrate.
                    if (nominated == null || !Boolean.TRUE.equals(nominated)) continue;
                    Object ab = statsMembers.get("availableOutgoingBitrate");
                    if (ab != null) currentAvailableOutgoingBitrate = String.valueOf(ab);
                }
            }

            // FPS is shown only when video is enabled and the outbound entry reported a frame
            // rate.
            if (PeerConnectionParameters.videoCallEnabled && currentFramesPerSecond != null) {
                monitorStrBuffer.append("FPS:" + currentFramesPerSecond).append(",");
            }
            // Inbound packets lost divided by outbound packets sent. 12 lost against 4000 sent
            // gives 0.003, formatted as "0.0030". With no packets sent the rate stays an empty
            // string.
            double lossRatio = 0d;
            if (currentPacketsSent > 0) {
                lossRatio = currentPacketsLost / currentPacketsSent;
            }
            DecimalFormat df = new DecimalFormat("0.0000");//格式化小数
            String currentPacketsLostRate = "";
            StringBuffer cpu = new StringBuffer();

            // Current and average CPU usage go both into the upload text and into the monitor
            // text.
            if (cpuMonitor != null) {
                try {
                    // Java cpu monitor
                    cpu.append("Cpu Current Usage:" + cpuMonitor.getCpuUsageCurrent()).append(";");
                    cpu.append("Cpu Average Usage:" + cpuMonitor.getCpuUsageAverage());

                    monitorStrBuffer.append("CPU%: ").append(cpuMonitor.getCpuUsageCurrent()).append("/").append(cpuMonitor.getCpuUsageAverage()).append(",");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            try {
                if (currentPacketsSent > 0)
                    currentPacketsLostRate = df.format(lossRatio);
                monitorStrBuffer.append("packetsLost: ").append(currentPacketsLostRate);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // The report is saved as baselineReport before reading the network speed. If
            // netWorkSpeedUtils is null, the resulting exception skips only the upload.
            try {
                // 将当前 report 作为 baseline 保存（但不写入日志）
                SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("baselineReport", report);

                String currentNetSpeed = netWorkSpeedUtils.showNetSpeed();
                // Uploads only when UploadMonitor is "1". timenum goes 1, 2, 3, 4, 5, then back to
                // 1, and the upload fires when it reaches 5, so roughly every fifth second at the
                // one-second stats period.
                if (SdkPreferenceUtil.getInstance().getString("UploadMonitor", "0").equals("1")) {
                    if (timenum >= 5)
                        UploadComonMethod.reportPerformance(groupId, SdkInterfaceManager.getHostApplicationItf().get_me().getId() + "", "", currentPacketsLostRate, currentFramesPerSecond, cpu.toString(), currentNetSpeed);
                    if (timenum == 5)
                        timenum = 1;
                    else
                        timenum++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // 异常不向外传播
            e.printStackTrace();
        }
    }

    // Remote side added candidate.
    public void onRemoteIceCandidate(final long uid, final IceCandidate candidate) {
        // Forwards a remote candidate on the main looper. Until the peer's connection exists
        // (initCall has created the factory and onConnectedToRoomInternal has started it; a
        // monitoring call answers seconds after initCall), candidates are queued per peer in
        // iceCandidatesMap, in arrival order, for onConnectedToRoomInternal to flush.
        Handler remote_handler = new Handler(SdkInterfaceManager.getHostApplicationItf().getApplication().getMainLooper());
        remote_handler.post(new Runnable() {
            @Override
            public void run() {

                if (!peerConnectionCreated || !calling_uids.contains(uid)) {
                    if (iceCandidatesMap == null) {
                        iceCandidatesMap = new ConcurrentHashMap<>();
                    }
                    List<IceCandidate> temp_can_list = iceCandidatesMap.get(uid);
                    if (temp_can_list == null) {
                        temp_can_list = new LinkedList<>();
                        iceCandidatesMap.put(uid, temp_can_list);
                    }
                    temp_can_list.add(candidate);
                    return;
                }
                SdkInterfaceManager.getHostApplicationItf().addlog("added RemoteIceCandidate:" + uid);
                if (SdkInterfaceManager.getQMRtcItf() != null)
                    SdkInterfaceManager.getQMRtcItf().addRemoteIceCandidate(uid, candidate);
            }
        });
    }

    /**
     * Sends a hangup message with the group id to one peer. The method is synchronized so
     * concurrent callers send one at a time.
     */
    public synchronized void sendHangUpAll(FriendInfo p) {
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "hangup");
        jsonPut(json, "groupId", groupId);
        WebRtcIIExpNotification info = new WebRtcIIExpNotification();
        info.setNotify_type(2001);
        info.setMsg(json.toString());
        SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(p.getTopic_tome(), info);
        Log.d("sub", "sendHangUpAll:" + p.getFriend_id() + ":" + json.toString());
        SdkInterfaceManager.getHostApplicationItf().addlog("send hangUp All");
    }


    /**
     * Handles "Rotate;lr;ud" data messages in device start mode and turns them into a pan or tilt
     * command. The message needs at least three numeric fields, or a parse or index exception
     * escapes.
     */
    public void onDataMes(String data) {
        if (data.startsWith("Rotate") && PluginCommon.start_mode.equals("yjh.device")) {
            String[] split = data.split(";");
            String left_right = split[1];
            String up_down = split[2];
            String x_str = "";
            String y_str = "";
            float lr = Float.parseFloat(left_right);
            float ud = Float.parseFloat(up_down);
            int ang;
            // A non-zero horizontal value takes priority: only pan is considered and the vertical
            // value is ignored, even when the horizontal value falls in the dead zone between -100
            // and 100.
            if (lr != 0) {
                if (lr >= 100) {
                    // Pan is the value divided by 100, times 20, truncated and capped at 90. 250
                    // gives "+050", 149 gives 29 as "+029", and -600 gives 120, capped to "-090".
                    ang = (int) (lr / 100 * 20);
                    if (ang > 90)
                        ang = 90;
                    x_str = "+" + String.format("%03d", ang);
                    y_str = "+000";
                } else if (lr <= -100) {
                    ang = (int) ((lr * -1) / 100 * 20);
                    if (ang > 90)
                        ang = 90;
                    x_str = "-" + String.format("%03d", ang);
                    y_str = "+000";
                } else {
                    x_str = "+000";
                    y_str = "+000";
                }
            } else {
                if (ud != 0) {
                    if (ud >= 100) {
                        // Tilt uses a factor of 10 instead of 20. -350 gives 35 as "-035"; values
                        // strictly between -100 and 100 give no movement.
                        ang = (int) (ud / 100 * 10);
                        if (ang > 90)
                            ang = 90;
                        y_str = "+" + String.format("%03d", ang);
                        x_str = "+000";
                    } else if (ud <= -100) {
                        ang = (int) ((ud * -1) / 100 * 10);
                        if (ang > 90)
                            ang = 90;
                        y_str = "-" + String.format("%03d", ang);
                        x_str = "+000";
                    } else {
                        x_str = "+000";
                        y_str = "+000";
                    }
                } else {
                    x_str = "+000";
                    y_str = "+000";
                }
            }


            // When both axes end up at zero no command is sent. Otherwise adjAngCmd must be set,
            // because it is called without a null check.
            if (x_str.equals("+000") && y_str.equals("+000")) {
                return;
            } else {
                adjAngCmd.adjAngMetod(x_str, y_str, (byte) (61));
            }
        }
    }

    public EmergentCallListener getEmergentCallListener() {
        return emergentCallListener;
    }

    public void setEmergentCallListener(EmergentCallListener emergentCallListener) {
        this.emergentCallListener = emergentCallListener;
    }
}
