// Stand-in for AppRTCAudioManager from WebRTC's demo app (demo code no registry serves; WebRTC's native media
// engine can't run here): not part of the library.
package org.webrtc.app;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the demo app's audio router, on Android's AudioManager. The calls never call a
 * start method, so construction does the set-up: it puts the audio in communication mode, and
 * stop() puts back the speakerphone state and mode that it found.
 */
public class AppRTCAudioManager {

	/**
	 * Lacks the demo app's NONE.
	 */
	public enum AudioDevice {
		SPEAKER_PHONE,
		WIRED_HEADSET,
		EARPIECE,
		BLUETOOTH
	}

	private final AudioManager audioManager;
	private final int savedMode;
	private final boolean savedSpeakerphoneOn;

	public AppRTCAudioManager(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		savedMode = audioManager.getMode();
		savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	/**
	 * The outputs there are now: the speakerphone always, and the earpiece, a wired headset or a
	 * Bluetooth headset when AudioManager lists one.
	 */
	public Set<AudioDevice> getAudioDevices() {
		Set<AudioDevice> devices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
		for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			switch (info.getType()) {
				case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
					devices.add(AudioDevice.EARPIECE);
					break;
				case AudioDeviceInfo.TYPE_WIRED_HEADSET:
				case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
					devices.add(AudioDevice.WIRED_HEADSET);
					break;
				case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
					devices.add(AudioDevice.BLUETOOTH);
					break;
				default:
					break;
			}
		}
		return devices;
	}

	/** Routes the call's audio to the device: the speakerphone on or off, Bluetooth SCO on or off. */
	public void selectAudioDevice(AudioDevice device) {
		boolean bluetooth = device == AudioDevice.BLUETOOTH;
		if (bluetooth != audioManager.isBluetoothScoOn()) {
			if (bluetooth) {
				audioManager.startBluetoothSco();
			} else {
				audioManager.stopBluetoothSco();
			}
			audioManager.setBluetoothScoOn(bluetooth);
		}
		audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
	}

	public void setAudioMode(int mode) {
		audioManager.setMode(mode);
	}

	/** Ends the routing: Bluetooth SCO off, and the speakerphone state and mode found at construction. */
	public void stop() {
		if (audioManager.isBluetoothScoOn()) {
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
		}
		audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
		audioManager.setMode(savedMode);
	}
}
