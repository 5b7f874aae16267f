// Stand-in for WebRTC's IceCandidate (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

/**
 * Stand-in for WebRTC's ICE candidate: the media line it belongs to and its SDP line.
 */
public class IceCandidate {

	public final String sdpMid;
	public final int sdpMLineIndex;
	public final String sdp;

	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
	}

	/** The fields joined with ':', sdpMid first, then the m-line index, then the SDP line. */
	@Override
	public String toString() {
		return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
	}
}
