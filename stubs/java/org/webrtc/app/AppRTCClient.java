// Stand-in for AppRTCClient from WebRTC's demo app (demo code no registry serves; WebRTC's native media engine
// can't run here): not part of the library.
package org.webrtc.app;

/**
 * Stand-in for the demo app's signalling client. The calls signal through the library's own
 * server, so only the parameters type is named, and they pass null for it.
 */
public interface AppRTCClient {

	/** Signalling parameters (ICE servers and the like); the calls pass none. */
	class SignalingParameters {
	}
}
