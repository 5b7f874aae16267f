// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import static com.calbelia.stubserver.ClientConnection.envelope;

import com.calbelia.protocol.CommonProto.StatusCode;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;

import java.io.IOException;

/**
 * The profile requests of the user logged in on the connection: set profile (kept as the user's
 * profile: name, status text, photo id) and get profile (any user's kept profile; E_404_NOTFOUND
 * for no such user). Each answers with its XxxResponse; a connection with no logged-in user gets
 * E_401_UNAUTHORIZED.
 */
final class ProfileHandlers {

	private ProfileHandlers() {
	}

	static void register(StubServer server) {
		Accounts accounts = server.accounts();
		server.handle(MessageType.E_SET_PROFILE_RQT,
				(client, envelope) -> setProfile(accounts, client, envelope.getSetProfileRequest()));
		server.handle(MessageType.E_GET_PROFILE_RQT,
				(client, envelope) -> getProfile(accounts, client, envelope.getGetProfileRequest()));
	}

	private static void setProfile(Accounts accounts, ClientConnection client, MessagingProto.SetProfileRequest request)
			throws IOException {
		Accounts.Account account = accounts.get(client.userId());
		StatusCode status = StatusCode.E_401_UNAUTHORIZED;
		if (account != null) {
			account.setProfile(request.getProfile());
			status = StatusCode.E_200_OK;
		}
		client.send(MessageType.E_SET_PROFILE_RSP, envelope().setSetProfileResponse(MessagingProto.SetProfileResponse.newBuilder()
				.setTransactionId(request.getHeader().getTransactionId()).setStatusCode(status)
				.setUserId(request.getHeader().getUserId())).build());
	}

	private static void getProfile(Accounts accounts, ClientConnection client, MessagingProto.GetProfileRequest request)
			throws IOException {
		MessagingProto.GetProfileResponse.Builder response = MessagingProto.GetProfileResponse.newBuilder()
				.setTransactionId(request.getHeader().getTransactionId()).setUserId(request.getHeader().getUserId())
				.setProfileUserId(request.getUserId());
		Accounts.Account user = accounts.get(request.getUserId());
		if (accounts.get(client.userId()) == null) {
			response.setStatusCode(StatusCode.E_401_UNAUTHORIZED);
		} else if (user == null) {
			response.setStatusCode(StatusCode.E_404_NOTFOUND);
		} else {
			response.setStatusCode(StatusCode.E_200_OK).setProfile(user.profile());
		}
		client.send(MessageType.E_GET_PROFILE_RSP, envelope().setGetProfileResponse(response).build());
	}
}
