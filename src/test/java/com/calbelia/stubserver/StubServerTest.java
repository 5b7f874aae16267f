/*
 * Runs StubServer on the port its start returns and talks to it over one TLS socket, checking that
 * signup yields an activation code, that login is refused before activation and accepted after it,
 * and which passwords are accepted. exchange writes a request framed as marker 0, type, length, CR
 * LF and the envelope, then reads the reply in the same framing from the same socket, so requests
 * go strictly one at a time. The server is stopped in finally so a failed assertion does not leave
 * it running.
 */
package com.calbelia.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.calbelia.common.Init;
import com.calbelia.protocol.CommonProto;
import com.calbelia.protocol.CommonProto.StatusCode;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;
import com.calbelia.sync.CertTrustManager;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/** The stand-in server answers signup, activate and login over TLS, spoken to with a plain SSLSocket. */
public class StubServerTest {

	private static final String USER = "+15550002";

	private static CommonProto.Header header(long transactionId) {
		return CommonProto.Header.newBuilder().setUserId(USER).setClientName("test").setTransactionId(transactionId).build();
	}

	/** Sends one framed request and reads the framed reply, checking its type. */
	private static MessagingProto.Envelope exchange(SSLSocket socket, MessageType type, MessagingProto.Envelope.Builder request,
			MessageType replyType) throws Exception {
		// Every request carries app type 1; the 10 bytes before the payload are two shorts, an int
		// length and CR LF, big-endian.
		byte[] payload = request.setAppType(1).build().toByteArray();
		OutputStream out = socket.getOutputStream();
		out.write(ByteBuffer.allocate(10 + payload.length).putShort((short) 0).putShort((short) type.getNumber())
				.putInt(payload.length).put((byte) '\r').put((byte) '\n').put(payload).array());
		out.flush();
		// DataInputStream adds no buffer of its own, so a new one per exchange loses no bytes of
		// later replies.
		DataInputStream in = new DataInputStream(socket.getInputStream());
		assertEquals(0, in.readShort());
		assertEquals(replyType.getNumber(), in.readShort());
		// The length field sizes the payload array, and readFully blocks until all of it has come
		// even if TLS splits it.
		byte[] reply = new byte[in.readInt()];
		assertEquals('\r', in.readByte());
		assertEquals('\n', in.readByte());
		in.readFully(reply);
		return MessagingProto.Envelope.parseFrom(reply);
	}

	@Test
	public void signupActivateLoginOverTls() throws Exception {
		StubServer server = new StubServer(0);
		int port = server.start();
		SSLContext tls = SSLContext.getInstance("TLS");
		// Trust is decided by CertTrustManager; the null key managers and random source fall back
		// to the JDK defaults.
		tls.init(null, new TrustManager[] {new CertTrustManager()}, null);
		try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port)) {
			// signup sends Init.hash(user + password), as RequestEncoder does
			String credential = Init.hash(USER + "pw");
			MessagingProto.SignupResponse signup = exchange(socket, MessageType.E_SIGNUP_RQT, MessagingProto.Envelope.newBuilder()
					.setSignupRequest(MessagingProto.SignupRequest.newBuilder().setHeader(header(1)).setPassword(credential)),
					MessageType.E_SIGNUP_RSP).getSignupResponse();
			assertEquals(StatusCode.E_200_OK, signup.getStatusCode());
			assertEquals(1, signup.getTransactionId());
			// The code the server made at signup, read back so the test can activate with it.
			String code = server.activationCode(USER);
			assertNotNull(code);

			// One builder serves every login: the transaction id stays 2 while only the password
			// is changed below.
			MessagingProto.Envelope.Builder loginRequest = MessagingProto.Envelope.newBuilder().setLoginRequest(
					MessagingProto.LoginRequest.newBuilder().setHeader(header(2)).setPassword(credential));
			// Before activation the right credential still gets 404.
			assertEquals(StatusCode.E_404_NOTFOUND, exchange(socket, MessageType.E_LOGIN_RQT, loginRequest, MessageType.E_LOGIN_RSP)
					.getLoginResponse().getStatusCode());

			MessagingProto.ActivateResponse activate = exchange(socket, MessageType.E_ACTIVATE_RQT, MessagingProto.Envelope.newBuilder()
					.setActivateRequest(MessagingProto.ActivateRequest.newBuilder().setHeader(header(3)).setActivationCode(code)
							.setPhoneNumber(USER)), MessageType.E_ACTIVATE_RSP).getActivateResponse();
			assertEquals(StatusCode.E_200_OK, activate.getStatusCode());

			MessagingProto.LoginResponse login = exchange(socket, MessageType.E_LOGIN_RQT, loginRequest, MessageType.E_LOGIN_RSP)
					.getLoginResponse();
			// After activation the same request succeeds and the reply names the user.
			assertEquals(StatusCode.E_200_OK, login.getStatusCode());
			assertEquals(USER, login.getUserId());
			// the plain password is checked the same way; a wrong one is refused
			loginRequest.getLoginRequestBuilder().setPassword("pw");
			assertEquals(StatusCode.E_200_OK, exchange(socket, MessageType.E_LOGIN_RQT, loginRequest, MessageType.E_LOGIN_RSP)
					.getLoginResponse().getStatusCode());
			// Any password other than the two accepted forms gets 401.
			loginRequest.getLoginRequestBuilder().setPassword("wrong");
			assertEquals(StatusCode.E_401_UNAUTHORIZED, exchange(socket, MessageType.E_LOGIN_RQT, loginRequest, MessageType.E_LOGIN_RSP)
					.getLoginResponse().getStatusCode());
		} finally {
			// Stopped even when an assertion fails, so the listening port is released.
			server.stop();
		}
	}
}
