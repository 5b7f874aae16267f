// Stand-in for WebRTC's PeerConnectionFactory (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

/**
 * Stand-in for WebRTC's factory. The calls only make its options, which they pass on unchanged.
 */
public class PeerConnectionFactory {

	/** Factory options; the calls set none. */
	public static class Options {
	}
}
