/*
 * Audio routing for a call over Android's AudioManager: takes audio focus and communication mode
 * when the call starts, routes to the wired headset when one is plugged in and otherwise to the
 * loudspeaker, lets the call switch the loudspeaker, and gives the previous settings back on stop.
 */
package org.appspot.apprtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice {SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, NONE}

    public interface AudioManagerEvents {
        // Called when the selected device or the set of available devices changes.
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private boolean running;
    // 开始前的系统设置, stop 时恢复
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private final Set<AudioDevice> audioDevices = new HashSet<>();

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange: " + focusChange);
        }
    };

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) {
            Log.w(TAG, "AudioManager is already active");
            return;
        }
        running = true;
        events = audioManagerEvents;
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Log.d(TAG, "audio focus " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "granted" : "failed"));
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        audioDevices.clear();
        audioDevices.add(AudioDevice.SPEAKER_PHONE);
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            audioDevices.add(AudioDevice.EARPIECE);
        if (audioManager.isWiredHeadsetOn()) {
            audioDevices.add(AudioDevice.WIRED_HEADSET);
            selectDevice(AudioDevice.WIRED_HEADSET);
        } else {
            // 视频通话默认外放
            selectDevice(AudioDevice.SPEAKER_PHONE);
        }
    }

    public void stop() {
        if (!running)
            return;
        running = false;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(focusListener);
        selectedAudioDevice = AudioDevice.NONE;
        events = null;
        Log.d(TAG, "AudioManager stopped");
    }

    public void setSpeakerphoneOn(boolean on) {
        if (on)
            selectDevice(AudioDevice.SPEAKER_PHONE);
        else
            selectDevice(audioDevices.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET : AudioDevice.EARPIECE);
    }

    private void selectDevice(AudioDevice device) {
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (device == selectedAudioDevice)
            return;
        selectedAudioDevice = device;
        Log.d(TAG, "audio device: " + device + ", available: " + audioDevices);
        if (events != null)
            events.onAudioDeviceChanged(selectedAudioDevice, new HashSet<>(audioDevices));
    }
}
