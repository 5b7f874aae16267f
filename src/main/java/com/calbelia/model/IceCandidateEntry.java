package com.calbelia.model;

/**
 * A remote ICE candidate received for a call: the call's id and the candidate as the peer sent
 * it, JSON {"ice": {"candidate", "sdpMid", "sdpMLineIndex", "serverUrl"}}.
 */
public class IceCandidateEntry {

	private final String callId;
	/**
	 * This is the JSON text as the peer sent it; nothing here parses or checks it.
	 */
	private final String candidate;

	public IceCandidateEntry(String callId, String candidate) {
		this.callId = callId;
		this.candidate = candidate;
	}

	public String getCallId() {
		return callId;
	}

	public String getCandidate() {
		return candidate;
	}
}
