/*
 * Media settings for the peer connection factory. videoCallEnabled is also kept statically,
 * because the stats text reads it without an instance.
 */
package com.qmzn.plugincommon;

public class PeerConnectionParameters {

    /**
     * Static and not final, so all instances share it. Each constructor call overwrites it and the
     * last object built wins: building one with true and then one with false leaves it false for
     * both. Before any object is built it reads false.
     */
    public static boolean videoCallEnabled;

    /**
     * These settings are final instance fields, set once in the constructor and fixed afterwards.
     */
    public final boolean loopback;
    public final boolean tracing;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoStartBitrate;
    public final String videoCodec;
    public final boolean videoCodecHwAcceleration;
    public final boolean captureToTexture;
    public final int audioStartBitrate;
    public final String audioCodec;
    public final boolean noAudioProcessing;
    public final boolean aecDump;
    public final boolean useOpenSLES;
    public final boolean enableBuiltInAEC;
    public final boolean enableBuiltInAGC;
    public final boolean enableBuiltInNS;
    public final boolean levelControlEnabled;

    /**
     * Takes nineteen positional arguments, many of the same type. Swapping two booleans or two
     * ints still compiles, so keep the order exact when adding or moving a field.
     */
    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
            int videoWidth, int videoHeight, int videoFps, int videoStartBitrate, String videoCodec,
            boolean videoCodecHwAcceleration, boolean captureToTexture, int audioStartBitrate,
            String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES,
            boolean enableBuiltInAEC, boolean enableBuiltInAGC, boolean enableBuiltInNS,
            boolean levelControlEnabled) {
        // The class name is needed because the parameter shadows the static field. A bare
        // assignment would set the parameter to itself and leave the field unchanged.
        PeerConnectionParameters.videoCallEnabled = videoCallEnabled;
        this.loopback = loopback;
        this.tracing = tracing;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoStartBitrate = videoStartBitrate;
        this.videoCodec = videoCodec;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
        this.captureToTexture = captureToTexture;
        this.audioStartBitrate = audioStartBitrate;
        this.audioCodec = audioCodec;
        this.noAudioProcessing = noAudioProcessing;
        this.aecDump = aecDump;
        this.useOpenSLES = useOpenSLES;
        this.enableBuiltInAEC = enableBuiltInAEC;
        this.enableBuiltInAGC = enableBuiltInAGC;
        this.enableBuiltInNS = enableBuiltInNS;
        this.levelControlEnabled = levelControlEnabled;
    }
}
