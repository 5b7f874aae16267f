// Stand-in for WebRTC's IceCandidate (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

/**
 * Stand-in for WebRTC's ICE candidate: the media line it belongs to, its SDP line and the URL of
 * the server it was gathered from ("" here: no STUN or TURN server is asked).
 */
public class IceCandidate {

	public final String sdpMid;
	public final int sdpMLineIndex;
	public final String sdp;
	public final String serverUrl;

	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
		this.serverUrl = "";
	}

	/** The fields joined with ':', sdpMid first, then the m-line index, then the SDP line. */
	@Override
	public String toString() {
		// WebRTC also appends serverUrl and adapter type.
		return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
	}
}
