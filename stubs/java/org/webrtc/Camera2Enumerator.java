// Stand-in for WebRTC's Camera2Enumerator (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

/**
 * Stand-in for WebRTC's camera enumerator over the camera2 API: the calls use it only to count
 * the device's cameras, which it takes from CameraManager.
 */
public class Camera2Enumerator {

	private final Context context;

	public Camera2Enumerator(Context context) {
		this.context = context;
	}

	/** The camera ids CameraManager lists; none when it can't be asked. */
	public String[] getDeviceNames() {
		try {
			CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			return cameraManager.getCameraIdList();
		} catch (CameraAccessException e) {
			return new String[0];
		}
	}
}
