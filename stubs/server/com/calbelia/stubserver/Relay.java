// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers messages to users: at once on every connection the user is logged in on, or, while
 * there is none, held for the user and delivered in order right after the user's next login.
 */
public final class Relay {

	private static final class Held {
		final MessageType type;
		final MessagingProto.Envelope envelope;

		Held(MessageType type, MessagingProto.Envelope envelope) {
			this.type = type;
			this.envelope = envelope;
		}
	}

	private final StubServer server;
	/** Messages held per user, oldest first. Guarded by this. */
	private final Map<String, List<Held>> held = new HashMap<>();

	Relay(StubServer server) {
		this.server = server;
	}

	/** Whether the user is logged in on some connection. */
	public boolean isOnline(String userId) {
		return !server.connections(userId).isEmpty();
	}

	/** Delivers a message to the user now, or holds it while the user is not logged in (or still has held ones). */
	public synchronized void deliver(String userId, MessageType type, MessagingProto.Envelope envelope) {
		List<ClientConnection> connections = server.connections(userId);
		if (connections.isEmpty() || held.containsKey(userId)) {
			held.computeIfAbsent(userId, user -> new ArrayList<>()).add(new Held(type, envelope));
			return;
		}
		for (ClientConnection connection : connections)
			send(connection, type, envelope);
	}

	/** Delivers what is held for the user just logged in on this connection. */
	public synchronized void loggedIn(ClientConnection client) {
		List<Held> pending = held.remove(client.userId());
		if (pending != null)
			for (Held message : pending)
				send(client, message.type, message.envelope);
	}

	static void send(ClientConnection connection, MessageType type, MessagingProto.Envelope envelope) {
		try {
			connection.send(type, envelope);
		} catch (IOException e) {
			System.out.println("stubserver: " + type + " to " + connection.userId() + " lost: " + e);
		}
	}
}
