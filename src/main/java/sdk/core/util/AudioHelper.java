/*
 * Routes call audio between the speakerphone, the earpiece and a wired headset through the Android
 * AudioManager. start saves the current mode and speakerphone setting, takes transient voice-call
 * focus and switches to communication mode, and stop restores the saved values, so start must come
 * first. Each device choice is reported to the listener together with the two devices available at
 * that moment.
 */
package sdk.core.util;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

public class AudioHelper {
    public enum Device {
        SPEAKER_PHONE,
        EARPIECE,
        WIRED_HEADSET
    }

    public interface Listener {
        void onAudioDeviceChanged(Device selectedAudioDevice, Set<Device> availableAudioDevices);
    }

    public final AudioManager audioManager;
    public final Device defaultDevice;
    public Device selectedDevice;
    public Listener listener;
    public AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Captured by start and restored by stop; both hold defaults until start runs.
     */
    public int savedMode;
    public boolean savedSpeakerphoneOn;

    public AudioHelper(Context context, Device defaultDevice) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.defaultDevice = defaultDevice;
    }

    /**
     * Video calls start on the speakerphone, voice calls on the earpiece
     */
    public static AudioHelper create(Context context, boolean video) {
        return new AudioHelper(context, video ? Device.SPEAKER_PHONE : Device.EARPIECE);
    }

    public void start(Listener listener, AudioManager.OnAudioFocusChangeListener focusListener) {
        this.listener = listener;
        this.focusListener = focusListener;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // A wired headset that is already plugged in overrides the default device when the call
        // starts.
        selectDevice(audioManager.isWiredHeadsetOn() ? Device.WIRED_HEADSET : defaultDevice);
    }

    public void selectDevice(Device device) {
        selectedDevice = device;
        // Only the speakerphone flag is set here; earpiece and wired headset both just mean the
        // speaker is off and differ only in what is reported.
        audioManager.setSpeakerphoneOn(device == Device.SPEAKER_PHONE);
        if (listener != null) {
            Set<Device> available = new HashSet<>();
            available.add(Device.SPEAKER_PHONE);
            // The set always holds the speakerphone plus either the headset or the earpiece, never
            // all three; with a headset plugged in it is {SPEAKER_PHONE, WIRED_HEADSET}.
            available.add(audioManager.isWiredHeadsetOn() ? Device.WIRED_HEADSET : Device.EARPIECE);
            listener.onAudioDeviceChanged(selectedDevice, available);
        }
    }

    public void setSpeakerphoneOn(boolean on) {
        // Turning the speaker off picks the wired headset when one is plugged in, otherwise the
        // earpiece.
        selectDevice(on ? Device.SPEAKER_PHONE : audioManager.isWiredHeadsetOn() ? Device.WIRED_HEADSET : Device.EARPIECE);
    }

    public void stop() {
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusListener);
        // Clearing the listener stops later selectDevice calls from reporting.
        listener = null;
    }
}
