// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import static com.calbelia.stubserver.ClientConnection.envelope;

import com.calbelia.common.Init;
import com.calbelia.protocol.CommonProto;
import com.calbelia.protocol.CommonProto.StatusCode;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;

import java.io.IOException;
import java.util.Collections;

/**
 * The account requests: signup (makes an activation code), activate (signs the user up), resend
 * activation code (makes a new code), login, password update and the URLs of a brand pin (see
 * {@link StubServer#brandPinUrls}). Each answers with its XxxResponse, carrying the request's
 * transaction id, a status code and the user id.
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
		server.handle(MessageType.E_LOGIN_RQT, (client, envelope) -> login(server, client, envelope.getLoginRequest()));
		server.handle(MessageType.E_UPDATE_PASSWORD_RQT,
				(client, envelope) -> updatePassword(accounts, client, envelope.getUpdatePasswordRequest()));
		server.handle(MessageType.E_GET_BRAND_PIN_URLS_RQT,
				(client, envelope) -> brandPinUrls(server, client, envelope.getGetBrandPinUrlsRequest()));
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

	/**
	 * A successful login is followed by the messages held for the user. The user's other
	 * connections are told (E_LOGIN_ELSE_WHERE_NOTIFICATION_RQT) and no longer serve the user.
	 */
	private static void login(StubServer server, ClientConnection client, MessagingProto.LoginRequest request)
			throws IOException {
		CommonProto.Header header = request.getHeader();
		Accounts.Account account = server.accounts().get(header.getUserId());
		StatusCode status = StatusCode.E_404_NOTFOUND;
		if (account != null && account.isActivated()) {
			if (account.passwordMatches(request.getPassword())) {
				account.keepAppDetails(request.hasAppDetails(), request.getAppDetails());
				for (ClientConnection other : server.connections(account.userId))
					if (other != client) {
						other.setUserId(null);
						Relay.send(other, MessageType.E_LOGIN_ELSE_WHERE_NOTIFICATION_RQT, envelope().setLoginElseWhereNotificationRequest(
								MessagingProto.LoginElseWhereNotificationRequest.newBuilder()
										.setTransactionId(header.getTransactionId()).setUserId(account.userId)).build());
					}
				client.setUserId(account.userId);
				status = StatusCode.E_200_OK;
			} else {
				status = StatusCode.E_401_UNAUTHORIZED;
			}
		}
		client.send(MessageType.E_LOGIN_RSP, envelope().setLoginResponse(MessagingProto.LoginResponse.newBuilder()
				.setTransactionId(header.getTransactionId()).setStatusCode(status).setUserId(header.getUserId())).build());
		if (status == StatusCode.E_200_OK)
			server.relay().loggedIn(client);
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

	/** The URLs kept for the brand pin sent as the request's profile id; none for a brand pin with none. */
	private static void brandPinUrls(StubServer server, ClientConnection client, MessagingProto.GetBrandPinUrlsRequest request)
			throws IOException {
		CommonProto.Header header = request.getHeader();
		MessagingProto.GetBrandPinUrlsResponse.Builder response = MessagingProto.GetBrandPinUrlsResponse.newBuilder()
				.setTransactionId(header.getTransactionId()).setStatusCode(StatusCode.E_200_OK).setUserId(header.getUserId());
		server.brandPinUrls().getOrDefault(request.getProfileId(), Collections.emptyMap())
				.forEach((name, url) -> response.addUrls(MessagingProto.BrandPinUrl.newBuilder().setName(name).setUrl(url)));
		client.send(MessageType.E_GET_BRAND_PIN_URLS_RSP, envelope().setGetBrandPinUrlsResponse(response).build());
	}
}
