/*
 * Plays one looped call sound at a time, ringback or incoming tone, keeping the only MediaPlayer
 * in static state. All entry points are synchronized on the class, so switching sounds stops and
 * releases the previous player before a new one is prepared. Start failures are logged and leave
 * no stored player.
 */
package com.jalnevo.plugin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;

import vip.ehomecare.yjh.phone.R;

/**
 * 回铃音 {@code R.raw.ringback} 与来电铃声 {@code R.raw.c} 的小播放器，循环播放；
 * 播放失败静默。
 */
public final class RingPlayer {

    private static final String TAG = "YjhRing";
    private static MediaPlayer sPlayer;
    private static boolean sIncoming;

    private RingPlayer() {
    }

    /** 开始回铃（幂等：已在播放则不重启）。 */
    public static synchronized void start(Context ctx) {
        start(ctx, false);
    }

    /** Starts the looped incoming-call ringtone. */
    public static synchronized void startIncoming(Context ctx) {
        start(ctx, true);
    }

    private static synchronized void start(Context ctx, boolean incoming) {
        if (ctx == null) return;
        if (sPlayer != null) {
            try {
                // The same kind already playing returns untouched; a different kind, a stopped
                // player or an isPlaying exception falls through to stop and a fresh start.
                if (sPlayer.isPlaying() && sIncoming == incoming) return;
            } catch (Throwable ignore) {}
            stop();
        }
        try {
            MediaPlayer mp = new MediaPlayer();
            // When the speakerphone preference is on the ringtone usage is set, otherwise media
            // usage.
            boolean speakerOn = SdkPreferenceUtil.getInstance().getBoolean("SpeakerphoneOn", false);
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(speakerOn ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setLooping(true);
            int res = incoming ? R.raw.c : R.raw.ringback;
            mp.setDataSource(ctx, Uri.parse("android.resource://" + ctx.getPackageName() + "/" + res));
            mp.prepare();
            mp.start();
            // Stored only after prepare and start succeed, so a failed start never leaves a
            // half-built player in sPlayer.
            sPlayer = mp;
            sIncoming = incoming;
            Log.i(TAG, (incoming ? "incoming" : "ringback") + " start");
        } catch (Throwable t) {
            Log.e(TAG, (incoming ? "incoming" : "ringback") + " start failed", t);
            stop();
        }
    }

    /** 停止回铃并释放（幂等）。 */
    public static synchronized void stop() {
        if (sPlayer == null) return;
        // The kind is captured before the reset below, only so the log line names the sound that
        // stopped.
        boolean incoming = sIncoming;
        try {
            if (sPlayer.isPlaying()) sPlayer.stop();
        } catch (Throwable ignore) {}
        try {
            sPlayer.release();
        } catch (Throwable ignore) {}
        sPlayer = null;
        sIncoming = false;
        Log.i(TAG, (incoming ? "incoming" : "ringback") + " stop");
    }
}
