// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import static com.calbelia.stubserver.ClientConnection.envelope;

import com.calbelia.common.Init;
import com.calbelia.protocol.CommonProto;
import com.calbelia.protocol.CommonProto.StatusCode;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;

import java.io.IOException;

/**
 * The account requests: signup (makes an activation code), activate (signs the user up), resend
 * activation code (makes a new code), login and password update. Each answers with its
 * XxxResponse, carrying the request's transaction id, a status code and the user id.
 */
final class AccountHandlers {

	private AccountHandlers() {
	}

	static void register(StubServer server) {
		Accounts accounts = server.accounts();
		server.handle(MessageType.E_SIGNUP_RQT, (client, envelope) -> signup(accounts, client, envelope.getSignupRequest()));
		server.handle(MessageType.E_ACTIVATE_RQT, (client, envelope) -> activate(accounts, client, envelope.getActivateRequest()));
		server.handle(MessageType.E_RESEND_ACTIVATION_CODE_RQT,
				(client, envelope) -> resend(accounts, client, envelope.getResendActivationCodeRequest()));
		server.handle(MessageType.E_LOGIN_RQT, (client, envelope) -> login(accounts, server.relay(), client, envelope.getLoginRequest()));
		server.handle(MessageType.E_UPDATE_PASSWORD_RQT,
				(client, envelope) -> updatePassword(accounts, client, envelope.getUpdatePasswordRequest()));
	}

	private static void signup(Accounts accounts, ClientConnection client, MessagingProto.SignupRequest request)
			throws IOException {
		CommonProto.Header header = request.getHeader();
		String userId = header.getUserId();
		StatusCode status = StatusCode.E_400_BADREQUEST;
		if (!userId.isEmpty() && !request.getPassword().isEmpty()) {
			Accounts.Account account = accounts.getOrCreate(userId);
			synchronized (account) {
				account.credential = request.getPassword();
				account.activated = false;
				account.mobile = request.getIsMobile();
				account.keepAppDetails(request.hasAppDetails(), request.getAppDetails());
				account.newActivationCode();
			}
			status = StatusCode.E_200_OK;
		}
		client.send(MessageType.E_SIGNUP_RSP, envelope().setSignupResponse(MessagingProto.SignupResponse.newBuilder()
				.setTransactionId(header.getTransactionId()).setStatusCode(status).setUserId(userId)).build());
	}

	private static void activate(Accounts accounts, ClientConnection client, MessagingProto.ActivateRequest request)
			throws IOException {
		CommonProto.Header header = request.getHeader();
		Accounts.Account account = accounts.get(header.getUserId());
		StatusCode status = StatusCode.E_404_NOTFOUND;
		if (account != null) {
			synchronized (account) {
				if (account.activationCode.isEmpty() || !account.activationCode.equals(request.getActivationCode())) {
					status = StatusCode.E_401_UNAUTHORIZED;
				} else {
					account.activated = true;
					account.activationCode = "";
					account.phoneNumber = request.getPhoneNumber();
					account.keepAppDetails(request.hasAppDetails(), request.getAppDetails());
					status = StatusCode.E_200_OK;
				}
			}
		}
		client.send(MessageType.E_ACTIVATE_RSP, envelope().setActivateResponse(MessagingProto.ActivateResponse.newBuilder()
				.setTransactionId(header.getTransactionId()).setStatusCode(status).setUserId(header.getUserId())).build());
	}

	private static void resend(Accounts accounts, ClientConnection client, MessagingProto.ResendActivationCodeRequest request)
			throws IOException {
		CommonProto.Header header = request.getHeader();
		Accounts.Account account = accounts.get(header.getUserId());
		StatusCode status = StatusCode.E_404_NOTFOUND;
		if (account != null) {
			if (account.passwordMatches(request.getPassword())) {
				account.newActivationCode();
				status = StatusCode.E_200_OK;
			} else {
				status = StatusCode.E_401_UNAUTHORIZED;
			}
		}
		client.send(MessageType.E_RESEND_ACTIVATION_CODE_RSP, envelope().setResendActivationCodeResponse(
				MessagingProto.ResendActivationCodeResponse.newBuilder().setTransactionId(header.getTransactionId())
						.setStatusCode(status).setUserId(header.getUserId())).build());
	}

	/** A successful login is followed by the messages held for the user. */
	private static void login(Accounts accounts, Relay relay, ClientConnection client, MessagingProto.LoginRequest request)
			throws IOException {
		CommonProto.Header header = request.getHeader();
		Accounts.Account account = accounts.get(header.getUserId());
		StatusCode status = StatusCode.E_404_NOTFOUND;
		if (account != null && account.isActivated()) {
			if (account.passwordMatches(request.getPassword())) {
				account.keepAppDetails(request.hasAppDetails(), request.getAppDetails());
				client.setUserId(account.userId);
				status = StatusCode.E_200_OK;
			} else {
				status = StatusCode.E_401_UNAUTHORIZED;
			}
		}
		client.send(MessageType.E_LOGIN_RSP, envelope().setLoginResponse(MessagingProto.LoginResponse.newBuilder()
				.setTransactionId(header.getTransactionId()).setStatusCode(status).setUserId(header.getUserId())).build());
		if (status == StatusCode.E_200_OK)
			relay.loggedIn(client);
	}

	/** The new password is taken as sent; only the user logged in on this connection may change it. */
	private static void updatePassword(Accounts accounts, ClientConnection client, MessagingProto.UpdatePasswordRequest request)
			throws IOException {
		CommonProto.Header header = request.getHeader();
		Accounts.Account account = accounts.get(client.userId());
		StatusCode status = StatusCode.E_401_UNAUTHORIZED;
		if (account != null && account.userId.equals(header.getUserId())) {
			if (request.getPassword().isEmpty()) {
				status = StatusCode.E_400_BADREQUEST;
			} else {
				synchronized (account) {
					account.credential = Init.hash(account.userId + request.getPassword());
				}
				status = StatusCode.E_200_OK;
			}
		}
		client.send(MessageType.E_UPDATE_PASSWORD_RSP, envelope().setUpdatePasswordResponse(
				MessagingProto.UpdatePasswordResponse.newBuilder().setTransactionId(header.getTransactionId())
						.setStatusCode(status).setUserId(header.getUserId())).build());
	}
}
