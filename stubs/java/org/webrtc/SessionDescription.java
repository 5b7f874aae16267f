// Stand-in for WebRTC's SessionDescription (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

/**
 * Stand-in for WebRTC's session description: an offer or an answer and its SDP text.
 */
public class SessionDescription {

	/**
	 * Lacks the library's PRANSWER.
	 */
	public enum Type {
		OFFER,
		ANSWER
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
