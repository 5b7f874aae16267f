// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import com.calbelia.protocol.CommonProto;
import com.calbelia.protocol.MessagingProto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * A small signalling server for tests: TLS on 127.0.0.1, the client's packet framing
 * ({@link Framing}) and the project's generated messages. Users live in memory
 * ({@link Accounts}). Each message type has one {@link Handler}; the account handlers are in
 * {@link AccountHandlers}, and the other kinds (contacts, chat, groups, calls) add theirs the same
 * way through {@link #handle}. Messages for users go through the {@link Relay}, which holds them
 * for users who are not logged in. A message type with no handler is logged and ignored.
 * <p>
 * The key comes from the PKCS12 keystore named by the system property "stubserver.keystore"
 * (password "stubserver", alias "stubserver"), which the build makes.
 */
public class StubServer {

	/** Handles one kind of message a client sends. */
	public interface Handler {
		void handle(ClientConnection client, MessagingProto.Envelope envelope) throws IOException;
	}

	static final String KEYSTORE_PASSWORD = "stubserver";

	private final int requestedPort;
	private final Map<MessagingProto.MessageType, Handler> handlers = new EnumMap<>(MessagingProto.MessageType.class);
	private final Accounts accounts = new Accounts();
	private final Groups groups = new Groups();
	private final Relay relay = new Relay(this);
	private final Calls calls;
	private final PhoneNetwork pstn;
	private final List<MessagingProto.SmsRequest> sms = new CopyOnWriteArrayList<>();
	private final Map<String, Map<String, String>> brandPinUrls = new ConcurrentHashMap<>();
	private final Set<ClientConnection> clients = ConcurrentHashMap.newKeySet();
	private volatile SSLServerSocket serverSocket;
	private Thread acceptThread;

	/** A server for the given port; 0 takes any free port. Nothing listens before {@link #start}. */
	public StubServer(int port) {
		requestedPort = port;
		AccountHandlers.register(this);
		ContactHandlers.register(this);
		ProfileHandlers.register(this);
		ChatHandlers.register(this);
		calls = new Calls(this);
		pstn = new PhoneNetwork(this);
		GroupHandlers.register(this);
	}

	/** Sets the handler of a message type, replacing any earlier one. */
	public synchronized void handle(MessagingProto.MessageType type, Handler handler) {
		handlers.put(type, handler);
	}

	synchronized Handler handlerFor(MessagingProto.MessageType type) {
		return type == null ? null : handlers.get(type);
	}

	/** Starts listening on 127.0.0.1 and accepting clients; returns the port. */
	public synchronized int start() throws IOException, GeneralSecurityException {
		if (serverSocket != null)
			return serverSocket.getLocalPort();
		SSLServerSocket socket = (SSLServerSocket) sslContext().getServerSocketFactory()
				.createServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
		serverSocket = socket;
		acceptThread = new Thread(() -> acceptLoop(socket), "stubserver-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		System.out.println("stubserver: listening on 127.0.0.1:" + socket.getLocalPort());
		return socket.getLocalPort();
	}

	/** The port listened on, or -1 when not started. */
	public int getPort() {
		SSLServerSocket socket = serverSocket;
		return socket == null ? -1 : socket.getLocalPort();
	}

	/** Stops listening and closes every client connection. */
	public void stop() {
		Thread thread;
		synchronized (this) {
			if (serverSocket == null)
				return;
			try {
				serverSocket.close();
			} catch (IOException e) {
				// closing anyway
			}
			serverSocket = null;
			thread = acceptThread;
			acceptThread = null;
		}
		for (ClientConnection client : clients)
			client.close();
		try {
			thread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The users this server keeps. */
	public Accounts accounts() {
		return accounts;
	}

	/** The groups this server keeps. */
	public Groups groups() {
		return groups;
	}

	/** Delivers messages to users, holding them for users who are not logged in. */
	public Relay relay() {
		return relay;
	}

	/** The direct calls between users. */
	public Calls calls() {
		return calls;
	}

	/** The phone network of the PSTN calls. */
	public PhoneNetwork pstn() {
		return pstn;
	}

	/** The SMS requests the stand-in SMS gateway took, oldest first. */
	public List<MessagingProto.SmsRequest> sms() {
		return sms;
	}

	/** The SMS gateway sends an SMS from a number to a user (E_SMS_RQT, held while not logged in); returns its id. */
	public String deliverSms(String number, String userId, String text) {
		String smsId = UUID.randomUUID().toString();
		relay.deliver(userId, MessagingProto.MessageType.E_SMS_RQT, ClientConnection.envelope().setSmsRequest(
				MessagingProto.SmsRequest.newBuilder().setHeader(CommonProto.Header.newBuilder().setUserId(number)).setDestination(userId)
						.setMessageId(smsId).setMessage(text).setTransactionId(System.currentTimeMillis())).build());
		return smsId;
	}

	/** The URLs kept per brand pin, each name to its URL in the map's order; a test puts them. */
	public Map<String, Map<String, String>> brandPinUrls() {
		return brandPinUrls;
	}

	/** The connections the user is logged in on. */
	List<ClientConnection> connections(String userId) {
		List<ClientConnection> connections = new ArrayList<>();
		for (ClientConnection client : clients)
			if (userId != null && userId.equals(client.userId()))
				connections.add(client);
		return connections;
	}

	/** The activation code last made for a user (by signup or resend), or null for no such user. */
	public String activationCode(String userId) {
		Accounts.Account account = accounts.get(userId);
		return account == null ? null : account.activationCode();
	}

	void removed(ClientConnection client) {
		clients.remove(client);
	}

	private void acceptLoop(SSLServerSocket socket) {
		while (!socket.isClosed()) {
			try {
				Socket accepted = socket.accept();
				ClientConnection client = new ClientConnection(this, accepted);
				clients.add(client);
				client.start();
			} catch (SocketException e) {
				break; // closed by stop()
			} catch (IOException e) {
				System.out.println("stubserver: accept failed: " + e);
			}
		}
	}

	private static SSLContext sslContext() throws IOException, GeneralSecurityException {
		String path = System.getProperty("stubserver.keystore");
		if (path == null || path.isEmpty())
			throw new IllegalStateException("system property stubserver.keystore is not set");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}
}
