// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import com.calbelia.protocol.MessagingProto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One client of the stand-in server: reads packets on its own thread, hands each Envelope to the
 * handler of its message type, and sends replies. Stream packets (marker 3) have no handlers
 * and are ignored.
 */
public class ClientConnection {

	private final StubServer server;
	private final Socket socket;
	private final Thread thread;
	/** The user logged in on this connection, or null. */
	private volatile String userId;
	private volatile boolean closed;

	ClientConnection(StubServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
		thread = new Thread(this::readLoop, "stubserver-client");
		thread.setDaemon(true);
	}

	void start() {
		thread.start();
	}

	/** A new envelope for a reply or a forwarded message: app type 1, the rest left to the caller. */
	static MessagingProto.Envelope.Builder envelope() {
		return MessagingProto.Envelope.newBuilder().setAppType(1);
	}

	/** The user logged in on this connection, or null. */
	public String userId() {
		return userId;
	}

	void setUserId(String userId) {
		this.userId = userId;
	}

	/** Sends one Envelope with its message type. */
	public void send(MessagingProto.MessageType type, MessagingProto.Envelope envelope) throws IOException {
		OutputStream out = socket.getOutputStream();
		synchronized (this) {
			Framing.write(out, Framing.MESSAGING, type.getNumber(), envelope.toByteArray());
		}
	}

	/** Closes the connection; its thread ends. */
	public void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	private void dispatch(StubServer.Handler handler, MessagingProto.MessageType type, byte[] payload) throws IOException {
		try {
			handler.handle(this, MessagingProto.Envelope.parseFrom(payload));
		} catch (RuntimeException e) {
			// a failing handler does not end the connection
			System.out.println("stubserver: handler of " + type + " failed: " + e);
		}
	}

	private void readLoop() {
		try {
			InputStream in = socket.getInputStream();
			Framing.Packet packet;
			while ((packet = Framing.read(in)) != null) {
				if (packet.marker != Framing.MESSAGING) {
					System.out.println("stubserver: stream message " + packet.type + " ignored");
					continue;
				}
				MessagingProto.MessageType type = MessagingProto.MessageType.forNumber(packet.type);
				StubServer.Handler handler = server.handlerFor(type);
				if (handler == null)
					System.out.println("stubserver: no handler for message " + packet.type);
				else
					dispatch(handler, type, packet.payload);
			}
		} catch (IOException e) {
			if (!closed)
				System.out.println("stubserver: connection ended: " + e);
		} finally {
			close();
			server.removed(this);
		}
	}
}
