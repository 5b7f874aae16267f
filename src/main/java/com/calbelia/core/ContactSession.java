package com.calbelia.core;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.CommonProto;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.services.CACommonService;
import com.google.protobuf.InvalidProtocolBufferException;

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
 * CSEvents.CSCLIENT_LOGIN_RESPONSE with "RESULT" "success" or "failure".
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
}
