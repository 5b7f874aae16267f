// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import static com.calbelia.stubserver.ClientConnection.envelope;

import com.calbelia.protocol.CommonProto.StatusCode;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;

import java.io.IOException;

/**
 * The chat requests of the user logged in on the connection, forwarded unchanged through the
 * {@link Relay} (held for users who are not logged in): a chat message to its destination, a
 * group message to the group's other members (only from a member), delivery and read reports to
 * the user they address (the message's sender), typing to its destination or, when its call id
 * names a group, to that group's other members. A presence request is answered with one
 * E_USER_PRESENCE_CHANGED_RQT per user asked about, online while logged in. Requests on a
 * connection with no logged-in user are dropped.
 * <p>
 * It also stands in for the SMS gateway: each SMS request of a logged-in user is kept (see
 * {@link StubServer#sms()}) and answered with E_SMS_STATUS_RQT, E_200_OK (E_401_UNAUTHORIZED, and
 * not kept, without a login); {@link StubServer#deliverSms} sends one from a number to a user.
 * The clients' answers to what is forwarded (the XxxResponse messages) are taken and dropped.
 */
final class ChatHandlers {

	private ChatHandlers() {
	}

	static void register(StubServer server) {
		server.handle(MessageType.E_CHAT_RQT,
				(client, envelope) -> toUser(server, client, envelope.getChatRequest().getDestination(), MessageType.E_CHAT_RQT, envelope));
		server.handle(MessageType.E_GROUP_CHAT_RQT, (client, envelope) -> toGroup(server, client,
				envelope.getGroupChatRequest().getGroupId(), MessageType.E_GROUP_CHAT_RQT, envelope));
		server.handle(MessageType.E_CHAT_DELIVERY_RQT, (client, envelope) -> toUser(server, client,
				envelope.getChatDeliveryRequest().getPhoneNumber(), MessageType.E_CHAT_DELIVERY_RQT, envelope));
		server.handle(MessageType.E_CHAT_READ_RQT, (client, envelope) -> toUser(server, client,
				envelope.getChatReadRequest().getPhoneNumber(), MessageType.E_CHAT_READ_RQT, envelope));
		server.handle(MessageType.E_GROUP_CHAT_DELIVERY_RQT, (client, envelope) -> toUser(server, client,
				envelope.getGroupChatDeliveryRequest().getUserId(), MessageType.E_GROUP_CHAT_DELIVERY_RQT, envelope));
		server.handle(MessageType.E_GROUP_CHAT_READ_RQT, (client, envelope) -> toUser(server, client,
				envelope.getGroupChatReadRequest().getUserId(), MessageType.E_GROUP_CHAT_READ_RQT, envelope));
		server.handle(MessageType.E_IS_TYPING_RQT, (client, envelope) -> {
			MessagingProto.IsTypingRequest typing = envelope.getIsTypingRequest();
			if (typing.getCallId().isEmpty())
				toUser(server, client, typing.getDestination(), MessageType.E_IS_TYPING_RQT, envelope);
			else
				toGroup(server, client, typing.getCallId(), MessageType.E_IS_TYPING_RQT, envelope);
		});
		server.handle(MessageType.E_GET_PRESENCE_RQT, (client, envelope) -> presence(server, client, envelope.getGetPresenceRequest()));
		server.handle(MessageType.E_SMS_RQT, (client, envelope) -> sms(server, client, envelope.getSmsRequest()));
		for (MessageType answer : new MessageType[] {MessageType.E_CHAT_RSP, MessageType.E_GROUP_CHAT_RSP,
				MessageType.E_CHAT_DELIVERY_RSP, MessageType.E_CHAT_READ_RSP, MessageType.E_GROUP_CHAT_DELIVERY_RSP,
				MessageType.E_GROUP_CHAT_READ_RSP, MessageType.E_IS_TYPING_RSP, MessageType.E_USER_PRESENCE_CHANGED_RSP,
				MessageType.E_SMS_STATUS_RSP, MessageType.E_SMS_RSP})
			server.handle(answer, (client, envelope) -> {
			});
	}

	private static void toUser(StubServer server, ClientConnection client, String userId, MessageType type,
			MessagingProto.Envelope envelope) {
		if (client.userId() != null)
			server.relay().deliver(userId, type, envelope);
	}

	private static void toGroup(StubServer server, ClientConnection client, String groupId, MessageType type,
			MessagingProto.Envelope envelope) {
		String sender = client.userId();
		if (sender == null || !server.groups().members(groupId).contains(sender))
			return;
		for (String member : server.groups().members(groupId))
			if (!member.equals(sender))
				server.relay().deliver(member, type, envelope);
	}

	private static void presence(StubServer server, ClientConnection client, MessagingProto.GetPresenceRequest request)
			throws IOException {
		if (client.userId() == null)
			return;
		for (String user : request.getUsersList())
			client.send(MessageType.E_USER_PRESENCE_CHANGED_RQT, envelope().setUserPresenceChangedRequest(
					MessagingProto.UserPresenceChangedRequest.newBuilder().setTransactionId(request.getHeader().getTransactionId())
							.setUserId(user).setIsOnline(server.relay().isOnline(user))).build());
	}

	private static void sms(StubServer server, ClientConnection client, MessagingProto.SmsRequest request) throws IOException {
		StatusCode status = StatusCode.E_401_UNAUTHORIZED;
		if (client.userId() != null) {
			server.sms().add(request);
			status = StatusCode.E_200_OK;
		}
		client.send(MessageType.E_SMS_STATUS_RQT, envelope().setSmsStatusRequest(MessagingProto.SmsStatusRequest.newBuilder()
				.setTransactionId(request.getHeader().getTransactionId()).setUserId(request.getHeader().getUserId())
				.setMessageId(request.getMessageId()).setStatusCode(status).setDescription(status == StatusCode.E_200_OK ? "sent" : ""))
				.build());
	}
}
