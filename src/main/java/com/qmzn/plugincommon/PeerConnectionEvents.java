/*
 * Events of one peer connection. The WebRTC objects are passed as Object: onLocalDescription gets
 * a SessionDescription, onIceCandidate an IceCandidate, onIceCandidatesRemoved IceCandidates and
 * onPeerConnectionStatsReady RTCStatsReports.
 */
package com.qmzn.plugincommon;

public interface PeerConnectionEvents {

    void onLocalDescription(Object sdp);

    void onIceCandidate(Object candidate);

    void onIceCandidatesRemoved(Object[] candidates);

    void onIceConnected();

    void onIceDisconnected();

    void onPeerConnectionClosed();

    void onPeerConnectionStatsReady(Object[] reports);

    void onPeerConnectionError(String description);
}
