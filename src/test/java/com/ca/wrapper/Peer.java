package com.ca.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbelia.protocol.CommonProto;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;
import com.calbelia.stubserver.Framing;
import com.calbelia.stubserver.StubServer;
import com.calbelia.sync.CertTrustManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * A second user for tests: an activated account on the server stand-in, spoken for over its own
 * TLS socket with the server's framing and the generated messages. Everything the server sends it
 * is kept, in order, by a reader thread.
 */
public class Peer implements AutoCloseable {

	/** One received message. */
	public static final class Received {
		public final MessageType type;
		public final MessagingProto.Envelope envelope;

		Received(MessageType type, MessagingProto.Envelope envelope) {
			this.type = type;
			this.envelope = envelope;
		}
	}

	public final String userId;
	private final String password;
	private final SSLSocket socket;
	private final List<Received> received = new CopyOnWriteArrayList<>();
	private final AtomicLong transactionIds = new AtomicLong();

	/** Adds userId as an activated user with the password and connects to the server; not logged in yet. */
	public Peer(StubServer server, String userId, String password) throws Exception {
		this.userId = userId;
		this.password = password;
		server.accounts().addActivated(userId, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only CertTrustManager decides whether the server's certificate is accepted; no default
		// trust managers are consulted.
		tls.init(null, new TrustManager[] {new CertTrustManager()}, null);
		socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", server.getPort());
		// The reader starts before login, so the login response is kept. It is a daemon thread so
		// an unclosed peer does not keep the test JVM alive.
		Thread reader = new Thread(this::read, "peer-" + userId);
		reader.setDaemon(true);
		reader.start();
	}

	/** Logs in and waits for the server's success. */
	public Peer login() throws Exception {
		send(MessageType.E_LOGIN_RQT, MessagingProto.Envelope.newBuilder()
				.setLoginRequest(MessagingProto.LoginRequest.newBuilder().setHeader(header()).setPassword(password)));
		assertEquals(CommonProto.StatusCode.E_200_OK, next(MessageType.E_LOGIN_RSP).getLoginResponse().getStatusCode());
		return this;
	}

	/** A request header from this user with a new transaction id. */
	public CommonProto.Header header() {
		// Ids count from 1 for each peer: the first header gets 1, the next 2.
		return CommonProto.Header.newBuilder().setUserId(userId).setClientName("peer")
				.setTransactionId(transactionIds.incrementAndGet()).build();
	}

	public void send(MessageType type, MessagingProto.Envelope.Builder envelope) throws IOException {
		// setAppType changes the caller's builder too, and every envelope sent carries app type 1.
		byte[] payload = envelope.setAppType(1).build().toByteArray();
		// Locked on the socket so frames written from two threads never interleave.
		synchronized (socket) {
			Framing.write(socket.getOutputStream(), Framing.MESSAGING, type.getNumber(), payload);
		}
	}

	/** The messages of that type received so far. */
	public List<MessagingProto.Envelope> received(MessageType type) {
		// A snapshot: messages already taken by next are absent, and later arrivals are not added.
		List<MessagingProto.Envelope> list = new CopyOnWriteArrayList<>();
		for (Received message : received)
			if (message.type == type)
				list.add(message.envelope);
		return list;
	}

	/** Waits for the first message of that type not taken yet, and takes it. */
	public MessagingProto.Envelope next(MessageType type) throws InterruptedException {
		assertTrue("no " + type + " for " + userId, Await.poll(() -> find(type) != null));
		Received message = find(type);
		// Removed by identity, so a later next of the same type returns the following message.
		received.remove(message);
		return message.envelope;
	}

	private Received find(MessageType type) {
		for (Received message : received)
			if (message.type == type)
				return message;
		return null;
	}

	private void read() {
		try {
			Framing.Packet packet;
			// A null packet ends the stream, and packets with another marker are dropped. Closing
			// the socket ends the loop through IOException.
			while ((packet = Framing.read(socket.getInputStream())) != null)
				if (packet.marker == Framing.MESSAGING)
					received.add(new Received(MessageType.forNumber(packet.type), MessagingProto.Envelope.parseFrom(packet.payload)));
		} catch (IOException e) {
			// closed
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
