// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import static com.calbelia.stubserver.ClientConnection.envelope;

import com.calbelia.protocol.CommonProto.StatusCode;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * The contact requests of the user logged in on the connection: add numbers (kept as the user's
 * contacts), is-app-contact (which numbers are activated users; the profile id is the user id),
 * delete a number, block and unblock a number (the block list is only kept). Each answers with
 * its XxxResponse; a connection with no logged-in user gets E_401_UNAUTHORIZED.
 */
final class ContactHandlers {

	private ContactHandlers() {
	}

	static void register(StubServer server) {
		Accounts accounts = server.accounts();
		server.handle(MessageType.E_ADD_NUM_RQT, (client, envelope) -> addNum(accounts, client, envelope.getAddNumRequest()));
		server.handle(MessageType.E_IS_APP_CONTACT_RQT,
				(client, envelope) -> isAppContact(accounts, client, envelope.getIsAppContactRequest()));
		server.handle(MessageType.E_DELETE_NUM_RQT, (client, envelope) -> deleteNum(accounts, client, envelope.getDeleteNumRequest()));
		server.handle(MessageType.E_BLOCK_NUM_RQT, (client, envelope) -> block(accounts, client, envelope.getBlockNumRequest()));
		server.handle(MessageType.E_UNBLOCK_NUM_RQT, (client, envelope) -> unblock(accounts, client, envelope.getUnblockNumRequest()));
	}

	/** Changes the logged-in user's account: E_200_OK, or E_401_UNAUTHORIZED when no user is logged in. */
	private static StatusCode change(Accounts accounts, ClientConnection client, Consumer<Accounts.Account> change) {
		Accounts.Account account = accounts.get(client.userId());
		if (account == null)
			return StatusCode.E_401_UNAUTHORIZED;
		synchronized (account) {
			change.accept(account);
		}
		return StatusCode.E_200_OK;
	}

	private static void addNum(Accounts accounts, ClientConnection client, MessagingProto.AddNumRequest request)
			throws IOException {
		StatusCode status = change(accounts, client, account -> account.contacts.addAll(request.getNumbersList()));
		client.send(MessageType.E_ADD_NUM_RSP, envelope().setAddNumResponse(MessagingProto.AddNumResponse.newBuilder()
				.setTransactionId(request.getHeader().getTransactionId()).setStatusCode(status)
				.setUserId(request.getHeader().getUserId())).build());
	}

	private static void isAppContact(Accounts accounts, ClientConnection client, MessagingProto.IsAppContactRequest request)
			throws IOException {
		MessagingProto.IsAppContactResponse.Builder response = MessagingProto.IsAppContactResponse.newBuilder()
				.setTransactionId(request.getHeader().getTransactionId()).setUserId(request.getHeader().getUserId());
		if (accounts.get(client.userId()) == null) {
			response.setStatusCode(StatusCode.E_401_UNAUTHORIZED);
		} else {
			response.setStatusCode(StatusCode.E_200_OK);
			for (String number : request.getNumbersList()) {
				Accounts.Account user = accounts.get(number);
				boolean appUser = user != null && user.isActivated();
				response.addContacts(MessagingProto.AppContact.newBuilder().setNumber(number).setIsAppContact(appUser)
						.setProfileId(appUser ? user.userId : ""));
			}
		}
		client.send(MessageType.E_IS_APP_CONTACT_RSP, envelope().setIsAppContactResponse(response).build());
	}

	private static void deleteNum(Accounts accounts, ClientConnection client, MessagingProto.DeleteNumRequest request)
			throws IOException {
		Accounts.Account account = accounts.get(client.userId());
		StatusCode status = StatusCode.E_401_UNAUTHORIZED;
		if (account != null) {
			synchronized (account) {
				status = account.contacts.remove(request.getNumber()) ? StatusCode.E_200_OK : StatusCode.E_404_NOTFOUND;
			}
		}
		client.send(MessageType.E_DELETE_NUM_RSP, envelope().setDeleteNumResponse(MessagingProto.DeleteNumResponse.newBuilder()
				.setTransactionId(request.getHeader().getTransactionId()).setStatusCode(status)
				.setUserId(request.getHeader().getUserId()).setNumber(request.getNumber())).build());
	}

	private static void block(Accounts accounts, ClientConnection client, MessagingProto.BlockNumRequest request)
			throws IOException {
		StatusCode status = change(accounts, client, account -> account.blocked.add(request.getNumber()));
		client.send(MessageType.E_BLOCK_NUM_RSP, envelope().setBlockNumResponse(MessagingProto.BlockNumResponse.newBuilder()
				.setTransactionId(request.getHeader().getTransactionId()).setStatusCode(status)
				.setUserId(request.getHeader().getUserId()).setNumber(request.getNumber())).build());
	}

	private static void unblock(Accounts accounts, ClientConnection client, MessagingProto.UnblockNumRequest request)
			throws IOException {
		StatusCode status = change(accounts, client, account -> account.blocked.remove(request.getNumber()));
		client.send(MessageType.E_UNBLOCK_NUM_RSP, envelope().setUnblockNumResponse(MessagingProto.UnblockNumResponse.newBuilder()
				.setTransactionId(request.getHeader().getTransactionId()).setStatusCode(status)
				.setUserId(request.getHeader().getUserId()).setNumber(request.getNumber())).build());
	}
}
