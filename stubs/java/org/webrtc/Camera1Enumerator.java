// Stand-in for WebRTC's Camera1Enumerator (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WebRTC's camera enumerator over the old camera API. It lists the device's cameras
 * as android.hardware.Camera reports them; a capturer it makes only names its camera, since no
 * camera is opened here.
 */
public class Camera1Enumerator {

	public Camera1Enumerator(boolean captureToTexture) {
	}

	/** One name per camera, in the camera API's order: "Camera &lt;index&gt;, Facing front|back". */
	public String[] getDeviceNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			// WebRTC's names also end with ", Orientation <degrees>"; this stub omits it.
			names.add("Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back"));
		}
		return names.toArray(new String[0]);
	}

	/** A capturer for the named camera, or null when there is no such camera. */
	public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
		for (String name : getDeviceNames()) {
			if (name.equals(deviceName)) {
				return new CameraVideoCapturer() {
					@Override
					public String toString() {
						return deviceName;
					}
				};
			}
		}
		return null;
	}
}
