/*
 * The RTC side the SDK drives through SdkInterfaceManager.getQMRtcItf(): one factory with the local
 * camera and microphone, and one peer connection per remote uid, each reporting to its own
 * PeerConnectionEvents.
 */
package com.qmzn.common.plugincommon;

import android.app.Activity;

import com.qmzn.common.IceServer;
import com.qmzn.plugincommon.PeerConnectionEvents;
import com.qmzn.plugincommon.PeerConnectionParameters;

import java.util.LinkedList;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

public interface QMRtcItf {

    void initPeerConnection();

    void createPeerConnectionFactory(Activity activity, SurfaceViewRenderer localRender, EglBase eglBase,
                                     PeerConnectionParameters parameters);

    void createPeerConnection(long uid, SurfaceViewRenderer remoteRender, LinkedList<IceServer> iceServers,
                              PeerConnection.IceTransportsType iceTransportsType, boolean isCallout,
                              PeerConnectionEvents events);

    void createOffer(long uid);

    void createAnswer(long uid);

    void setRemoteDescription(long uid, SessionDescription sdp);

    void addRemoteIceCandidate(long uid, IceCandidate candidate);

    void close();

    void close(long uid);

    void switchCamera();

    void setVideoEnabled(boolean enable);

    void getBaseState();

    void enableStatsEvents(boolean enable, int periodMs);
}
