// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging is not served here):
// not part of the library.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging is
 * not served by the registries this build uses). It has only what the library calls: the sender,
 * the message id and the data payload, and a constructor for whoever delivers a push. As in FCM,
 * the sender and message id travel in the same map as the data, under "from" and
 * "google.message_id", and getData() leaves them out.
 */
public class RemoteMessage {

	private final Map<String, String> data;
	private final String from;
	private final String messageId;

	/** A message as delivered: the data payload, with the optional "from" and "google.message_id". */
	public RemoteMessage(Map<String, String> data) {
		Map<String, String> payload = new HashMap<String, String>(data);
		from = payload.remove("from");
		// Only these two keys are dropped; FCM's getData also drops other "google." keys.
		messageId = payload.remove("google.message_id");
		this.data = Collections.unmodifiableMap(payload);
	}

	/** The sender, or null. */
	public String getFrom() {
		return from;
	}

	/** The message id, or null. */
	public String getMessageId() {
		return messageId;
	}

	/** The data payload. */
	public Map<String, String> getData() {
		return data;
	}
}
