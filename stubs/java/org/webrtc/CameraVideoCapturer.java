// Stand-in for WebRTC's CameraVideoCapturer (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

/**
 * Stand-in for WebRTC's camera capturer, as the camera enumerators make it.
 */
public interface CameraVideoCapturer extends VideoCapturer {

	/** Camera events; the calls pass none. */
	interface CameraEventsHandler {
	}
}
