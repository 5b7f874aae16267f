package com.calbelia.core;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.ca.Utils.CSExplicitEvents;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.CommonProto;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.RequestEncoder;
import com.calbelia.services.CACommonService;
import com.calbelia.sync.ProfileImageTransfer;
import com.calbelia.sync.ServerConnection;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reassembles the packets that arrive from the signalling server and handles each message.
 * <p>
 * The server writes the framing of RequestEncoder.encodePacket: a 10-byte big-endian header
 * (2-byte protocol marker, 0 for a MessagingProto.Envelope and 3 for a StreamingProto.StreamEnvelope,
 * 2-byte message type, 4-byte payload length, CR LF) and then the payload. A read from the socket
 * may hold part of a packet or several, so the bytes are kept until a whole packet is there.
 * A header that breaks the framing means the link is out of step: the buffer is dropped and
 * CSEvents.CSCLIENT_NETWORKERROR is broadcast.
 * <p>
 * Each message type has one handler in {@link #HANDLERS}; a type with none is logged and skipped.
 * The account replies write the settings that the rest of the library reads (login status,
 * signed-up flag, number, user name and password); the login reply is also broadcast as
 * CSEvents.CSCLIENT_LOGIN_RESPONSE with "RESULT" "success" or "failure". The chat messages, their
 * delivery and read reports, typing and presence write the chats and contacts tables and are
 * answered with their RequestEncoder responses.
 * One instance belongs to one reader thread; it is not shared between threads.
 */
public class ContactSession {

	/** Image id of a profile photo upload whose profile request is still to be sent. */
	public static String pendingImageId = "";
	/** Name that goes with {@link #pendingImageId}. */
	public static String pendingName = "";
	/** Second text (status) that goes with {@link #pendingImageId}. */
	public static String pendingPhone = "";

	static final int HEADER_LENGTH = 10;
	static final int MESSAGING_MARKER = 0;
	static final int STREAM_MARKER = 3;
	/** Longest payload accepted; a longer length field means the framing is broken. */
	static final int MAX_PAYLOAD = 1 << 20;

	/** Handles one kind of message from the server. */
	interface Handler {
		void handle(MessagingProto.Envelope envelope);
	}

	/** One handler per message type the server sends. */
	private static final Map<MessagingProto.MessageType, Handler> HANDLERS =
			new EnumMap<>(MessagingProto.MessageType.class);

	static {
		HANDLERS.put(MessagingProto.MessageType.E_SIGNUP_RSP, ContactSession::onSignupResponse);
		HANDLERS.put(MessagingProto.MessageType.E_ACTIVATE_RSP, ContactSession::onActivateResponse);
		HANDLERS.put(MessagingProto.MessageType.E_RESEND_ACTIVATION_CODE_RSP, ContactSession::onResendActivationCodeResponse);
		HANDLERS.put(MessagingProto.MessageType.E_LOGIN_RSP, ContactSession::onLoginResponse);
		HANDLERS.put(MessagingProto.MessageType.E_UPDATE_PASSWORD_RSP, ContactSession::onUpdatePasswordResponse);
		HANDLERS.put(MessagingProto.MessageType.E_ADD_NUM_RSP, ContactSession::onAddNumResponse);
		HANDLERS.put(MessagingProto.MessageType.E_IS_APP_CONTACT_RSP, ContactSession::onIsAppContactResponse);
		HANDLERS.put(MessagingProto.MessageType.E_DELETE_NUM_RSP, ContactSession::onDeleteNumResponse);
		HANDLERS.put(MessagingProto.MessageType.E_BLOCK_NUM_RSP, ContactSession::onBlockNumResponse);
		HANDLERS.put(MessagingProto.MessageType.E_UNBLOCK_NUM_RSP, ContactSession::onUnblockNumResponse);
		HANDLERS.put(MessagingProto.MessageType.E_SET_PROFILE_RSP, ContactSession::onSetProfileResponse);
		HANDLERS.put(MessagingProto.MessageType.E_GET_PROFILE_RSP, ContactSession::onGetProfileResponse);
		HANDLERS.put(MessagingProto.MessageType.E_CHAT_RQT, ContactSession::onChatRequest);
		HANDLERS.put(MessagingProto.MessageType.E_GROUP_CHAT_RQT, ContactSession::onGroupChatRequest);
		HANDLERS.put(MessagingProto.MessageType.E_CHAT_DELIVERY_RQT, ContactSession::onChatDeliveryRequest);
		HANDLERS.put(MessagingProto.MessageType.E_CHAT_READ_RQT, ContactSession::onChatReadRequest);
		HANDLERS.put(MessagingProto.MessageType.E_GROUP_CHAT_DELIVERY_RQT, ContactSession::onGroupChatDeliveryRequest);
		HANDLERS.put(MessagingProto.MessageType.E_GROUP_CHAT_READ_RQT, ContactSession::onGroupChatReadRequest);
		HANDLERS.put(MessagingProto.MessageType.E_IS_TYPING_RQT, ContactSession::onIsTypingRequest);
		HANDLERS.put(MessagingProto.MessageType.E_USER_PRESENCE_CHANGED_RQT, ContactSession::onUserPresenceChangedRequest);
		HANDLERS.put(MessagingProto.MessageType.E_SMS_STATUS_RQT, ContactSession::onSmsStatusRequest);
	}

	/** Bytes received and not yet handled: buffer[0..buffered). */
	private byte[] buffer = new byte[16384];
	private int buffered = 0;

	/**
	 * Takes the bytes of one read from the server connection and handles every packet that is
	 * complete.
	 *
	 * @param data the read buffer
	 * @param length the number of valid bytes at the start of data
	 */
	public void handleIncomingData(byte[] data, int length) {
		if (data == null || length <= 0)
			return;
		append(data, Math.min(length, data.length));

		int offset = 0;
		while (buffered - offset >= HEADER_LENGTH) {
			ByteBuffer header = ByteBuffer.wrap(buffer, offset, HEADER_LENGTH);
			int marker = header.getShort();
			int type = header.getShort() & 0xFFFF;
			int payloadLength = header.getInt();
			if ((marker != MESSAGING_MARKER && marker != STREAM_MARKER) || header.get() != '\r' || header.get() != '\n'
					|| payloadLength < 0 || payloadLength > MAX_PAYLOAD) {
				framingError(marker, type, payloadLength);
				return;
			}
			if (buffered - offset - HEADER_LENGTH < payloadLength)
				break;
			int start = offset + HEADER_LENGTH;
			offset = start + payloadLength;
			handlePacket(marker, type, Arrays.copyOfRange(buffer, start, offset));
		}
		System.arraycopy(buffer, offset, buffer, 0, buffered - offset);
		buffered -= offset;
	}

	private void append(byte[] data, int length) {
		if (buffered + length > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, buffered + length));
		System.arraycopy(data, 0, buffer, buffered, length);
		buffered += length;
	}

	private void framingError(int marker, int type, int payloadLength) {
		AppConstants.logger.info("incoming data out of step (marker " + marker + ", type " + type + ", length "
				+ payloadLength + "); dropping " + buffered + " bytes");
		buffered = 0;
		broadcast(new Intent(CSEvents.CSCLIENT_NETWORKERROR));
	}

	/** Parses one packet's payload and hands it to the handler of its type. */
	private void handlePacket(int marker, int type, byte[] payload) {
		if (marker == STREAM_MARKER) {
			AppConstants.logger.info("stream message " + type + " not handled");
			return;
		}
		MessagingProto.MessageType messageType = MessagingProto.MessageType.forNumber(type);
		Handler handler = messageType == null ? null : HANDLERS.get(messageType);
		if (handler == null) {
			AppConstants.logger.info("message " + type + " not handled");
			return;
		}
		try {
			handler.handle(MessagingProto.Envelope.parseFrom(payload));
		} catch (InvalidProtocolBufferException e) {
			AppConstants.logger.info("message " + messageType + " could not be parsed: " + e.getMessage());
		} catch (RuntimeException e) {
			// one failing message must not end the reader thread
			AppConstants.logger.info("message " + messageType + " failed: " + e);
		}
	}

	private static boolean isOk(CommonProto.StatusCode statusCode) {
		return statusCode == CommonProto.StatusCode.E_200_OK;
	}

	private static void broadcast(Intent intent) {
		if (CACommonService.appContext != null)
			LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);
	}

	/** Records userId as this device's account: the number the library logs in and is known by. */
	private static void storeUser(String userId) {
		if (userId.isEmpty())
			return;
		CallDatabase.setSetting("setings_phoneNumber", userId);
		AppConstants.currentUserId = userId;
		AppConstants.phoneNumber = userId;
	}

	/**
	 * Signup accepted: an activation code is on its way. The number is the one resend-activation
	 * and activation go on from (the sender stored the password with it).
	 */
	static void onSignupResponse(MessagingProto.Envelope envelope) {
		MessagingProto.SignupResponse response = envelope.getSignupResponse();
		AppConstants.logger.info("signup response:" + response.getStatusCode());
		if (isOk(response.getStatusCode()))
			storeUser(response.getUserId());
	}

	/** Activation accepted: the account is signed up ("setings_isalreadysignedup" "1"). */
	static void onActivateResponse(MessagingProto.Envelope envelope) {
		MessagingProto.ActivateResponse response = envelope.getActivateResponse();
		AppConstants.logger.info("activate response:" + response.getStatusCode());
		if (!isOk(response.getStatusCode()))
			return;
		storeUser(response.getUserId());
		CallDatabase.setSetting("setings_isalreadysignedup", "1");
		AppConstants.signedUp = true;
	}

	/** A new activation code was sent; nothing is stored. */
	static void onResendActivationCodeResponse(MessagingProto.Envelope envelope) {
		AppConstants.logger.info("resend activation code response:"
				+ envelope.getResendActivationCodeResponse().getStatusCode());
	}

	/**
	 * Login reply: on success the login status and the account are stored, the password that the
	 * sender stored as "setings_randomid" becomes "setings_password" too (PSTN registration reads
	 * it with "setings_username"), and the reconnect is over. Either way CSCLIENT_LOGIN_RESPONSE
	 * tells the app.
	 */
	static void onLoginResponse(MessagingProto.Envelope envelope) {
		MessagingProto.LoginResponse response = envelope.getLoginResponse();
		AppConstants.logger.info("login response:" + response.getStatusCode());
		boolean success = isOk(response.getStatusCode());
		if (success) {
			String userId = response.getUserId();
			storeUser(userId);
			if (!userId.isEmpty()) {
				CallDatabase.setSetting("setings_username", userId);
				AppConstants.selfUser = userId;
			}
			CallDatabase.setSetting("setings_password", CallDatabase.getSetting("setings_randomid"));
			CallDatabase.setSetting("setings_isalreadysignedup", "1");
			CallDatabase.setSetting("setings_loginstatus", "1");
			AppConstants.signedUp = true;
			AppConstants.forceLogout = false;
			AppConstants.reconnecting = false;
		} else {
			CallDatabase.setSetting("setings_loginstatus", "0");
		}
		Intent intent = new Intent(CSEvents.CSCLIENT_LOGIN_RESPONSE);
		intent.putExtra("RESULT", success ? "success" : "failure");
		broadcast(intent);
	}

	/**
	 * Password update accepted: the new password, which the sender stored as "setings_randomid",
	 * is "setings_password" too.
	 */
	static void onUpdatePasswordResponse(MessagingProto.Envelope envelope) {
		MessagingProto.UpdatePasswordResponse response = envelope.getUpdatePasswordResponse();
		AppConstants.logger.info("update password response:" + response.getStatusCode());
		if (isOk(response.getStatusCode()))
			CallDatabase.setSetting("setings_password", CallDatabase.getSetting("setings_randomid"));
	}

	/** The server keeps the numbers as this user's contacts; nothing is stored. */
	static void onAddNumResponse(MessagingProto.Envelope envelope) {
		AppConstants.logger.info("add num response:" + envelope.getAddNumResponse().getStatusCode());
	}

	/**
	 * Which of the numbers asked about are app users: each contact is marked (isAppContact, the
	 * profile id as contactsuserid) and CSCONTACTS_CONTACTSUPDATED tells the app.
	 */
	static void onIsAppContactResponse(MessagingProto.Envelope envelope) {
		MessagingProto.IsAppContactResponse response = envelope.getIsAppContactResponse();
		AppConstants.logger.info("is app contact response:" + response.getStatusCode() + " " + response.getContactsCount());
		if (!isOk(response.getStatusCode()))
			return;
		for (MessagingProto.AppContact contact : response.getContactsList())
			CallDatabase.setAppContact(contact.getNumber(), contact.getIsAppContact(), contact.getProfileId());
		broadcast(new Intent(CSEvents.CSCONTACTS_CONTACTSUPDATED));
	}

	/** The server removed the number from this user's contacts; the local row is already gone. */
	static void onDeleteNumResponse(MessagingProto.Envelope envelope) {
		AppConstants.logger.info("delete num response:" + envelope.getDeleteNumResponse().getStatusCode());
	}

	/** The number is blocked: it is kept in the blocked numbers. */
	static void onBlockNumResponse(MessagingProto.Envelope envelope) {
		MessagingProto.BlockNumResponse response = envelope.getBlockNumResponse();
		AppConstants.logger.info("block num response:" + response.getStatusCode());
		if (isOk(response.getStatusCode()))
			CallDatabase.insertBlockedNumber(response.getNumber());
	}

	/** The number is no longer blocked. */
	static void onUnblockNumResponse(MessagingProto.Envelope envelope) {
		MessagingProto.UnblockNumResponse response = envelope.getUnblockNumResponse();
		AppConstants.logger.info("unblock num response:" + response.getStatusCode());
		if (isOk(response.getStatusCode()))
			CallDatabase.removeBlockedNumber(response.getNumber());
	}

	/**
	 * The server keeps this user's profile: the name, status and photo id that went with the
	 * request ({@link #pendingName}, {@link #pendingPhone}, {@link #pendingImageId}) become the
	 * own profile row.
	 */
	static void onSetProfileResponse(MessagingProto.Envelope envelope) {
		MessagingProto.SetProfileResponse response = envelope.getSetProfileResponse();
		AppConstants.logger.info("set profile response:" + response.getStatusCode());
		if (isOk(response.getStatusCode()))
			CallDatabase.saveProfile(AppConstants.currentUserId, pendingName, pendingPhone, pendingImageId, true);
	}

	/**
	 * A user's profile: kept as that user's profile row (the own row for this user); a contact
	 * with that number gets the name and photo id (CSCONTACTS_CONTACTSUPDATED). A photo whose
	 * image is not stored yet is queued for download.
	 */
	static void onGetProfileResponse(MessagingProto.Envelope envelope) {
		MessagingProto.GetProfileResponse response = envelope.getGetProfileResponse();
		AppConstants.logger.info("get profile response:" + response.getStatusCode() + " " + response.getProfileUserId());
		if (!isOk(response.getStatusCode()))
			return;
		String userId = response.getProfileUserId();
		CommonProto.UserProfile profile = response.getProfile();
		String picId = profile.getProfilePic();
		CallDatabase.saveProfile(userId, profile.getFirstName(), profile.getLastName(), picId,
				userId.equals(AppConstants.currentUserId));
		if (CallDatabase.setContactProfile(userId, profile.getFirstName(), picId) > 0)
			broadcast(new Intent(CSEvents.CSCONTACTS_CONTACTSUPDATED));
		String stored = CallDatabase.getImageFilePath(picId);
		if (!picId.equals("") && (stored.equals("") || !new File(stored).isFile())) {
			ProfileImageTransfer.initTransferService();
			new ProfileImageTransfer().enqueue(picId);
		}
	}

	/** Chat row status: delivered, and read (see CallDatabase's chats table). */
	static final int DELIVERED = 2;
	static final int READ = 5;

	private static void send(ByteArrayOutputStream packet) {
		new ServerConnection().sendRequest(packet);
	}

	/**
	 * Sends the explicit CSChatReceiver event (extras "chatid", "number" of the sender, "groupid",
	 * "" for a user's message) to the receiver class the app registered; none registered, none sent.
	 */
	private static void announceChat(String chatId, String sender, String groupId) {
		String receiver = CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSChatReceiver);
		if (receiver.equals("") || CACommonService.appContext == null)
			return;
		Intent intent = new Intent(CSExplicitEvents.CSChatReceiver).setClassName(CACommonService.appContext, receiver);
		intent.putExtra("chatid", chatId);
		intent.putExtra("number", sender);
		intent.putExtra("groupid", groupId);
		CACommonService.appContext.sendBroadcast(intent);
	}

	/**
	 * A user's chat message to this user: stored as received (status 2, the sender as its number,
	 * its time the body's transaction id, which CallSignaling fills with the send time), answered
	 * with E_CHAT_RSP, reported delivered to the sender and announced to the app's CSChatReceiver.
	 */
	static void onChatRequest(MessagingProto.Envelope envelope) {
		MessagingProto.ChatRequest chat = envelope.getChatRequest();
		String sender = chat.getHeader().getUserId();
		CallDatabase.insertChatMessage(chat.getChatId(), chat.getContent(), chat.getTransactionId(), DELIVERED, 0, 0, sender, "",
				chat.getMessageType().getNumber(), "", "", "", "", chat.getFileSize(), false);
		RequestEncoder encoder = new RequestEncoder();
		send(encoder.buildChatResponse(sender, chat.getChatId()));
		send(encoder.buildChatDeliveryRequest(sender, chat.getChatId(), CallHelper.getClientTime()));
		announceChat(chat.getChatId(), sender, "");
	}

	/** A group message, handled as a user's message; the delivery report goes to its sender. */
	static void onGroupChatRequest(MessagingProto.Envelope envelope) {
		MessagingProto.GroupChatRequest chat = envelope.getGroupChatRequest();
		String sender = chat.getHeader().getUserId();
		CallDatabase.insertChatMessage(chat.getChatId(), chat.getContent(), chat.getTransactionId(), DELIVERED, 0, 1, sender,
				chat.getGroupId(), chat.getMessageType().getNumber(), "", "", "", "", chat.getFileSize(), false);
		RequestEncoder encoder = new RequestEncoder();
		send(encoder.buildGroupChatResponse(chat.getGroupId(), chat.getChatId(), sender));
		send(encoder.buildGroupChatDeliveryRequest(sender, chat.getGroupId(), CallHelper.getClientTime(), chat.getChatId()));
		announceChat(chat.getChatId(), sender, chat.getGroupId());
	}

	/** A message this user sent reached its receiver: the row reads delivered unless already read. */
	static void onChatDeliveryRequest(MessagingProto.Envelope envelope) {
		MessagingProto.ChatDeliveryRequest report = envelope.getChatDeliveryRequest();
		CallDatabase.raiseSentChatStatus(report.getMessageId(), DELIVERED);
		send(new RequestEncoder().buildChatDeliveryResponse(report.getHeader().getUserId(), report.getMessageId()));
	}

	/** A message this user sent was read. */
	static void onChatReadRequest(MessagingProto.Envelope envelope) {
		MessagingProto.ChatReadRequest report = envelope.getChatReadRequest();
		CallDatabase.raiseSentChatStatus(report.getMessageId(), READ);
		send(new RequestEncoder().buildChatReadResponse(report.getHeader().getUserId(), report.getMessageId()));
	}

	/** A group member got a group message this user sent (its id is the report's message_bid). */
	static void onGroupChatDeliveryRequest(MessagingProto.Envelope envelope) {
		MessagingProto.GroupChatDeliveryRequest report = envelope.getGroupChatDeliveryRequest();
		CallDatabase.raiseSentChatStatus(report.getMessageBid(), DELIVERED);
		send(new RequestEncoder().buildGroupChatDeliveryResponse(report.getGroupId(), report.getHeader().getUserId(),
				report.getMessageBid()));
	}

	/** A group member read a group message this user sent. */
	static void onGroupChatReadRequest(MessagingProto.Envelope envelope) {
		MessagingProto.GroupChatReadRequest report = envelope.getGroupChatReadRequest();
		CallDatabase.raiseSentChatStatus(report.getMessageBid(), READ);
		send(new RequestEncoder().buildGroupChatReadResponse(report.getGroupId(), report.getMessageBid(),
				report.getHeader().getUserId()));
	}

	/** The sender is typing ("typing") or has stopped ("online"), kept in the sender's contact row. */
	static void onIsTypingRequest(MessagingProto.Envelope envelope) {
		MessagingProto.IsTypingRequest typing = envelope.getIsTypingRequest();
		CallDatabase.setContactPresence(typing.getHeader().getUserId(), typing.getIsTyping() ? "typing" : "online");
		send(new RequestEncoder().buildIsTypingResponse());
	}

	/** A user's presence ("online" or "offline"), kept in the user's contact row. */
	static void onUserPresenceChangedRequest(MessagingProto.Envelope envelope) {
		MessagingProto.UserPresenceChangedRequest presence = envelope.getUserPresenceChangedRequest();
		CallDatabase.setContactPresence(presence.getUserId(), presence.getIsOnline() ? "online" : "offline");
		send(new RequestEncoder().buildUserPresenceChangedResponse());
	}

	/** The SMS gateway's status of an SMS this user sent: logged and answered. */
	static void onSmsStatusRequest(MessagingProto.Envelope envelope) {
		MessagingProto.SmsStatusRequest status = envelope.getSmsStatusRequest();
		AppConstants.logger.info("sms " + status.getMessageId() + " status:" + status.getStatusCode() + " " + status.getDescription());
		send(new RequestEncoder().buildSmsStatusResponse(status.getUserId(), status.getMessageId()));
	}
}
