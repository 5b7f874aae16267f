package com.calbelia.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSConstants;
import com.ca.Utils.CSEvents;
import com.ca.Utils.CSExplicitEvents;
import com.ca.wrapper.CSChat;
import com.calbelia.call.CallState;
import com.calbelia.common.AppConstants;
import com.calbelia.common.CallActions;
import com.calbelia.db.CallDatabase;
import com.calbelia.model.GroupChangeInfo;
import com.calbelia.model.GroupStatusUpdate;
import com.calbelia.model.IceCandidateEntry;
import com.calbelia.protocol.BaseTypes;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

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
 * answered with their RequestEncoder responses. The group replies and notifications write the
 * groups and group contacts tables. The direct and PSTN call messages become the broadcasts the
 * call engines read (the PSTN ones as the push handler's PSTN branches send them).
 * One instance belongs to one reader thread; it is not shared between threads.
 */
public class ContactSession {

	/** Image id of a profile photo upload whose profile request is still to be sent. */
	public static String pendingImageId = "";
	/** Name that goes with {@link #pendingImageId}. */
	public static String pendingName = "";
	/** Second text (status) that goes with {@link #pendingImageId}. */
	public static String pendingStatus = "";

	/**
	 * The header is a 2-byte marker, a 2-byte type, a 4-byte length and CR LF: 2 + 2 + 4 + 2 = 10.
	 */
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
		HANDLERS.put(MessagingProto.MessageType.E_GET_BRAND_PIN_URLS_RSP, ContactSession::onGetBrandPinUrlsResponse);
		HANDLERS.put(MessagingProto.MessageType.E_LOGIN_ELSE_WHERE_NOTIFICATION_RQT, ContactSession::onLoginElseWhereNotification);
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
		HANDLERS.put(MessagingProto.MessageType.E_SMS_RQT, ContactSession::onSmsRequest);
		HANDLERS.put(MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RQT, ContactSession::onCallStartRequest);
		HANDLERS.put(MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RSP, ContactSession::onCallStartResponse);
		HANDLERS.put(MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RQT, ContactSession::onCallAnswerRequest);
		HANDLERS.put(MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RSP, ContactSession::onCallAnswerResponse);
		HANDLERS.put(MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RQT, ContactSession::onCallEndRequest);
		HANDLERS.put(MessagingProto.MessageType.E_SEND_ICE_CANDIDATES_IN_DIRECT_AV_CALL_RQT, ContactSession::onCallCandidatesRequest);
		HANDLERS.put(MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_180_RINGING_RQT, ContactSession::onCallRingingRequest);
		HANDLERS.put(MessagingProto.MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_RQT, ContactSession::onCallHoldRequest);
		HANDLERS.put(MessagingProto.MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_ACK_RQT, ContactSession::onCallHoldAckRequest);
		HANDLERS.put(MessagingProto.MessageType.E_DIRECT_AV_CALL_MEDIA_ON_OFF_RQT, ContactSession::onCallMediaRequest);
		HANDLERS.put(MessagingProto.MessageType.E_REGISTER_SIP_USER_RSP, ContactSession::onRegisterSipUserResponse);
		HANDLERS.put(MessagingProto.MessageType.E_CALL_ANSWER_RQT, ContactSession::onPstnCallAnswerRequest);
		HANDLERS.put(MessagingProto.MessageType.E_SEND_ICE_CANDIDATES_IN_CALL_RQT, ContactSession::onPstnCandidatesRequest);
		HANDLERS.put(MessagingProto.MessageType.E_SEND_ICE_CANDIDATES_IN_INCOMING_CALL_RQT,
				ContactSession::onIncomingPstnCandidatesRequest);
		HANDLERS.put(MessagingProto.MessageType.E_CALL_ENDED_RQT, ContactSession::onPstnCallEndedRequest);
		HANDLERS.put(MessagingProto.MessageType.E_INCOMING_CALL_START_RQT, ContactSession::onIncomingPstnCallRequest);
		HANDLERS.put(MessagingProto.MessageType.E_INCOMING_CALL_ENDED_RQT, ContactSession::onIncomingPstnCallEndedRequest);
		// All group replies share onGroupResponse. Each lambda keeps its own type because the
		// enhanced-for variable is a new binding on every pass.
		for (MessagingProto.MessageType type : new MessagingProto.MessageType[] {MessagingProto.MessageType.E_CREATE_GROUP_RSP,
				MessagingProto.MessageType.E_UPDATE_GROUP_INFO_RSP, MessagingProto.MessageType.E_ADD_USERS_TO_GROUP_RSP,
				MessagingProto.MessageType.E_DEL_USERS_TO_GROUP_RSP, MessagingProto.MessageType.E_DELETE_GROUP_RSP,
				MessagingProto.MessageType.E_EXIT_FROM_GROUP_RSP, MessagingProto.MessageType.E_ADD_ADMINS_TO_GROUP_RSP,
				MessagingProto.MessageType.E_DEL_ADMINS_TO_GROUP_RSP, MessagingProto.MessageType.E_BLOCK_GROUP_RSP,
				MessagingProto.MessageType.E_UNBLOCK_GROUP_RSP, MessagingProto.MessageType.E_PULL_MY_GROUP_DETAILS_RSP,
				MessagingProto.MessageType.E_PULL_MY_GROUP_LIST_RSP})
			HANDLERS.put(type, envelope -> onGroupResponse(type, envelope));
		// Each group notification maps to the RequestEncoder builder of its own answer. The group
		// id is the only input the answer takes.
		Map<MessagingProto.MessageType, Function<String, ByteArrayOutputStream>> notices = new EnumMap<>(MessagingProto.MessageType.class);
		notices.put(MessagingProto.MessageType.E_USER_ADDED_TO_GROUP_RQT, id -> new RequestEncoder().buildUserAddedToGroupResponse(id));
		notices.put(MessagingProto.MessageType.E_USER_DELETED_TO_GROUP_RQT, id -> new RequestEncoder().buildUserDeletedFromGroupResponse(id));
		notices.put(MessagingProto.MessageType.E_GROUP_DELETED_TO_GROUP_RQT, id -> new RequestEncoder().buildGroupDeletedToGroupResponse(id));
		notices.put(MessagingProto.MessageType.E_USER_EXITED_TO_GROUP_RQT, id -> new RequestEncoder().buildUserExitedToGroupResponse(id));
		notices.put(MessagingProto.MessageType.E_ADMIN_ADDED_TO_GROUP_RQT, id -> new RequestEncoder().buildAdminAddedToGroupResponse(id));
		notices.put(MessagingProto.MessageType.E_ADMIN_DELETED_TO_GROUP_RQT, id -> new RequestEncoder().buildAdminDeletedToGroupResponse(id));
		notices.put(MessagingProto.MessageType.E_UPDATED_INFO_TO_GROUP_RQT, id -> new RequestEncoder().buildUpdatedInfoToGroupResponse(id));
		// The handlers are registered once the map is complete. The temporary map itself is not
		// kept.
		notices.forEach((type, answer) -> HANDLERS.put(type, envelope -> onGroupNotification(envelope, answer)));
	}

	/** Bytes received and not yet handled: buffer[0..buffered). */
	private byte[] buffer = new byte[16384];
	/**
	 * Invariant: 0 <= buffered <= buffer.length. Bytes past buffered are stale.
	 */
	private int buffered = 0;

	/**
	 * Takes the bytes of one read from the server connection and handles every packet that is
	 * complete.
	 *
	 * @param data the read buffer
	 * @param length the number of valid bytes at the start of data
	 */
	public void handleIncomingData(byte[] data, int length) {
		// A null or empty read changes nothing. The bytes already buffered stay.
		if (data == null || length <= 0)
			return;
		// A length larger than the array is cut to data.length, so an overstated count never reads
		// past data.
		append(data, Math.min(length, data.length));

		int offset = 0;
		// Each pass handles one packet and runs only while a whole header is buffered. Example: 25
		// bytes buffered hold a 10-byte header with length 10, its payload and 5 bytes of the next
		// header. One packet is handled, offset ends at 20, and those 5 bytes wait for the next
		// read.
		while (buffered - offset >= HEADER_LENGTH) {
			ByteBuffer header = ByteBuffer.wrap(buffer, offset, HEADER_LENGTH);
			// The marker is read as a signed short. Only 0 and 3 pass, so the sign never matters
			// for an accepted packet.
			int marker = header.getShort();
			// The type is masked to 0..65535, so a value above 32767 is looked up as itself and
			// not as a negative number.
			int type = header.getShort() & 0xFFFF;
			int payloadLength = header.getInt();
			// A bad marker, a missing CR LF or a length outside 0..MAX_PAYLOAD leaves no byte that
			// can be taken as the start of a header. The link cannot get back in step from here.
			if ((marker != MESSAGING_MARKER && marker != STREAM_MARKER) || header.get() != '\r' || header.get() != '\n'
					|| payloadLength < 0 || payloadLength > MAX_PAYLOAD) {
				framingError(marker, type, payloadLength);
				// Returning here also skips the compaction below. framingError has already set
				// buffered to 0, so buffered - offset would be negative for any offset past 0.
				return;
			}
			// When only part of the payload is here, the header is left in place and read again
			// once more bytes arrive.
			if (buffered - offset - HEADER_LENGTH < payloadLength)
				break;
			int start = offset + HEADER_LENGTH;
			offset = start + payloadLength;
			// The payload is copied out of the shared buffer, which is compacted below and may be
			// replaced by append. A zero length gives an empty array, which protobuf parses as a
			// default envelope.
			handlePacket(marker, type, Arrays.copyOfRange(buffer, start, offset));
		}
		// The unhandled tail, the start of the next packet, moves to index 0. With offset 0 this
		// copies onto itself and buffered stays the same.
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
		// Everything buffered is dropped, including whole packets after the bad header. The next
		// read starts with a fresh header.
		buffered = 0;
		broadcast(new Intent(CSEvents.CSCLIENT_NETWORKERROR));
	}

	/** Parses one packet's payload and hands it to the handler of its type. */
	private void handlePacket(int marker, int type, byte[] payload) {
		// Stream packets are framed and consumed like the others, so the stream stays in step.
		// Their payload is not parsed.
		if (marker == STREAM_MARKER) {
			AppConstants.logger.info("stream message " + type + " not handled");
			return;
		}
		// forNumber gives null for a number the enum does not know. That number is logged like a
		// known type with no handler.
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
		// Before the service has its context, an event is dropped, not queued.
		if (CACommonService.appContext != null)
			LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);
	}

	/** Records userId as this device's account: the number the library logs in and is known by. */
	static void storeUser(String userId) {
		// An empty user id leaves the stored number and the current user as they are, so a reply
		// without an id does not clear them.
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
		// Both the stored setting and the in-memory flag are set, so later reads agree.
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
	 * it with "setings_username"), the contact changes made while logged out are sent, the
	 * reconnect is over and the brand pin's URLs are asked for. Either way CSCLIENT_LOGIN_RESPONSE
	 * tells the app.
	 */
	static void onLoginResponse(MessagingProto.Envelope envelope) {
		MessagingProto.LoginResponse response = envelope.getLoginResponse();
		AppConstants.logger.info("login response:" + response.getStatusCode());
		boolean success = isOk(response.getStatusCode());
		if (success) {
			String userId = response.getUserId();
			storeUser(userId);
			// Same rule as storeUser: an empty id leaves "setings_username" as it was.
			if (!userId.isEmpty())
				CallDatabase.setSetting("setings_username", userId);
			// This copies whatever "setings_randomid" holds when the reply arrives.
			CallDatabase.setSetting("setings_password", CallDatabase.getSetting("setings_randomid"));
			CallDatabase.setSetting("setings_isalreadysignedup", "1");
			CallDatabase.setSetting("setings_loginstatus", "1");
			// Contact changes made while logged out are sent only after a successful login.
			new CallSignaling().sendPendingContacts();
			AppConstants.signedUp = true;
			AppConstants.forceLogout = false;
			AppConstants.reconnecting = false;
			// The brand pin URLs are asked for on every successful login, using the brand pin
			// stored at that time.
			send(new RequestEncoder().buildGetBrandPinUrlsRequest(CallDatabase.getSetting("setings_brandpin")));
		} else {
			CallDatabase.setSetting("setings_loginstatus", "0");
		}
		// The broadcast comes after all the settings are written, so a receiver already reads the
		// new login status.
		Intent intent = new Intent(CSEvents.CSCLIENT_LOGIN_RESPONSE);
		intent.putExtra("RESULT", success ? "success" : "failure");
		broadcast(intent);
	}

	/** The URLs of the brand pin replace the stored ones (CSCustomApis.getallurls). */
	static void onGetBrandPinUrlsResponse(MessagingProto.Envelope envelope) {
		MessagingProto.GetBrandPinUrlsResponse response = envelope.getGetBrandPinUrlsResponse();
		AppConstants.logger.info("brand pin urls response:" + response.getStatusCode() + " " + response.getUrlsCount());
		if (!isOk(response.getStatusCode()))
			return;
		Map<String, String> urls = new LinkedHashMap<>();
		for (MessagingProto.BrandPinUrl url : response.getUrlsList())
			urls.put(url.getName(), url.getUrl());
		CallDatabase.setUrls(urls);
	}

	/**
	 * The same user logged in on another connection, which the server serves instead: a forced
	 * logout is pending (the login status reads false and the connection logs in again only at the
	 * app's next login) and the app's CSLoginElseWhereNotification is told, as the push does.
	 */
	static void onLoginElseWhereNotification(MessagingProto.Envelope envelope) {
		AppConstants.logger.info("logged in elsewhere");
		// Only the flag is set here. This handler does not close the connection.
		AppConstants.forceLogout = true;
		announce(CSExplicitEvents.CSLoginElseWhereNotification, new Intent());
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

	/**
	 * The server removed the number from this user's contacts; the local row is already gone, or,
	 * deleted while logged out, goes now.
	 */
	static void onDeleteNumResponse(MessagingProto.Envelope envelope) {
		AppConstants.logger.info("delete num response:" + envelope.getDeleteNumResponse().getStatusCode());
		// The number is removed whatever the status code.
		CallDatabase.removeDeletedContact(envelope.getDeleteNumResponse().getNumber());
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
	 * request ({@link #pendingName}, {@link #pendingStatus}, {@link #pendingImageId}) become the
	 * own profile row.
	 */
	static void onSetProfileResponse(MessagingProto.Envelope envelope) {
		MessagingProto.SetProfileResponse response = envelope.getSetProfileResponse();
		AppConstants.logger.info("set profile response:" + response.getStatusCode());
		// The pending values are read as they stand when the reply arrives. They are not cleared
		// here.
		if (isOk(response.getStatusCode()))
			CallDatabase.saveProfile(AppConstants.currentUserId, pendingName, pendingStatus, pendingImageId, true);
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
		// The profile's last name goes where onSetProfileResponse puts the status text.
		CallDatabase.saveProfile(userId, profile.getFirstName(), profile.getLastName(), picId,
				userId.equals(AppConstants.currentUserId));
		// CSCONTACTS_CONTACTSUPDATED is sent only when at least one contact row changed.
		if (CallDatabase.setContactProfile(userId, profile.getFirstName(), picId) > 0)
			broadcast(new Intent(CSEvents.CSCONTACTS_CONTACTSUPDATED));
		// The picture check runs whether or not any contact matched.
		fetchPicture(picId);
	}

	/** Queues the download of a picture whose image is not stored yet. */
	private static void fetchPicture(String picId) {
		String stored = CallDatabase.getImageFilePath(picId);
		// An empty id is never fetched. A stored path whose file is gone is fetched again.
		if (!picId.equals("") && (stored.equals("") || !new File(stored).isFile())) {
			// The transfer service is set up before the first enqueue.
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
		Intent intent = new Intent();
		intent.putExtra("chatid", chatId);
		intent.putExtra("number", sender);
		intent.putExtra("groupid", groupId);
		announce(CSExplicitEvents.CSChatReceiver, intent);
	}

	/**
	 * A user's chat message to this user: stored as received (status 2, the sender as its number,
	 * its time the body's transaction id, which CallSignaling fills with the send time), answered
	 * with E_CHAT_RSP, reported delivered to the sender and announced to the app's CSChatReceiver.
	 */
	static void onChatRequest(MessagingProto.Envelope envelope) {
		MessagingProto.ChatRequest chat = envelope.getChatRequest();
		String sender = chat.getHeader().getUserId();
		// The message is stored before the replies and the announcement, so the app's
		// CSChatReceiver finds the row by its chat id.
		CallDatabase.insertChatMessage(chat.getChatId(), chat.getContent(), chat.getTransactionId(), DELIVERED, 0, 0, sender, "",
				chat.getMessageType().getNumber(), "", "", "", "", chat.getFileSize(), false);
		autoDownload(chat.getChatId(), chat.getMessageType());
		RequestEncoder encoder = new RequestEncoder();
		send(encoder.buildChatResponse(sender, chat.getChatId()));
		// The delivery report carries this device's clock, not the sender's time.
		send(encoder.buildChatDeliveryRequest(sender, chat.getChatId(), CallHelper.getClientTime()));
		announceChat(chat.getChatId(), sender, "");
	}

	/**
	 * A received photo, video, document or audio is fetched at once, as CSChat.downloadFile fetches
	 * it, while automatic download is on and the current network is the preferred one.
	 */
	private static void autoDownload(String chatId, MessagingProto.ChatMessageType type) {
		// Files download here only when the setting is exactly 1 and the type is one of the four
		// file kinds. Text and other kinds never download here.
		if (CallDatabase.getAutoDownloadFiles() != 1 || !EnumSet.of(MessagingProto.ChatMessageType.E_IMAGE,
				MessagingProto.ChatMessageType.E_VIDEO, MessagingProto.ChatMessageType.E_DOCUMENT,
				MessagingProto.ChatMessageType.E_AUDIO).contains(type))
			return;
		CSConstants.CHATFTDOWNLOADPREFNW preferred = CallDatabase.getChatDownloadPreferredNetwork();
		NetworkInfo network = ((ConnectivityManager) CACommonService.appContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// wanted matters only when the preference is not ANY. Any preference other than WIFI means
		// mobile.
		int wanted = preferred == CSConstants.CHATFTDOWNLOADPREFNW.WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		// With no active network, or one that is not connected, nothing is downloaded.
		if (network != null && network.isConnected() && (preferred == CSConstants.CHATFTDOWNLOADPREFNW.ANY || network.getType() == wanted))
			new CSChat().downloadFile(chatId);
	}

	/** A group message, handled as a user's message; the delivery report goes to its sender. */
	static void onGroupChatRequest(MessagingProto.Envelope envelope) {
		MessagingProto.GroupChatRequest chat = envelope.getGroupChatRequest();
		String sender = chat.getHeader().getUserId();
		CallDatabase.insertChatMessage(chat.getChatId(), chat.getContent(), chat.getTransactionId(), DELIVERED, 0, 1, sender,
				chat.getGroupId(), chat.getMessageType().getNumber(), "", "", "", "", chat.getFileSize(), false);
		autoDownload(chat.getChatId(), chat.getMessageType());
		RequestEncoder encoder = new RequestEncoder();
		send(encoder.buildGroupChatResponse(chat.getGroupId(), chat.getChatId(), sender));
		send(encoder.buildGroupChatDeliveryRequest(sender, chat.getGroupId(), CallHelper.getClientTime(), chat.getChatId()));
		// The group message is announced last, after it is stored and answered.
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

	/**
	 * A group member got a group message this user sent (its id is the report's message_bid); the
	 * member's report is also kept in the group message info.
	 */
	static void onGroupChatDeliveryRequest(MessagingProto.Envelope envelope) {
		MessagingProto.GroupChatDeliveryRequest report = envelope.getGroupChatDeliveryRequest();
		CallDatabase.raiseSentChatStatus(report.getMessageBid(), DELIVERED);
		CallDatabase.saveGroupChatMessageInfo(report.getMessageBid(), report.getGroupId(), report.getHeader().getUserId(),
				DELIVERED, report.getTransactionId());
		send(new RequestEncoder().buildGroupChatDeliveryResponse(report.getGroupId(), report.getHeader().getUserId(),
				report.getMessageBid()));
	}

	/** A group member read a group message this user sent. */
	static void onGroupChatReadRequest(MessagingProto.Envelope envelope) {
		MessagingProto.GroupChatReadRequest report = envelope.getGroupChatReadRequest();
		CallDatabase.raiseSentChatStatus(report.getMessageBid(), READ);
		CallDatabase.saveGroupChatMessageInfo(report.getMessageBid(), report.getGroupId(), report.getHeader().getUserId(), READ,
				report.getTransactionId());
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

	/**
	 * The SMS gateway's status of an SMS this user sent: logged, answered and sent to the app's
	 * CSSmsReceiver (sSmsId, status the status code's number: 200 sent).
	 */
	static void onSmsStatusRequest(MessagingProto.Envelope envelope) {
		MessagingProto.SmsStatusRequest status = envelope.getSmsStatusRequest();
		AppConstants.logger.info("sms " + status.getMessageId() + " status:" + status.getStatusCode() + " " + status.getDescription());
		send(new RequestEncoder().buildSmsStatusResponse(status.getUserId(), status.getMessageId()));
		Intent intent = new Intent();
		intent.putExtra("sSmsId", status.getMessageId());
		intent.putExtra("status", status.getStatusCode().getNumber());
		announce(CSExplicitEvents.CSSmsReceiver, intent);
	}

	/**
	 * An SMS from a number (the header's user id) to this user: answered and sent to the app's
	 * CSSmsReceiver with the SMS push's extras (sSmsId, sMessage, sFromNumber, sDstMobNu, ullSentTime).
	 */
	static void onSmsRequest(MessagingProto.Envelope envelope) {
		MessagingProto.SmsRequest sms = envelope.getSmsRequest();
		send(new RequestEncoder().buildSmsResponse(sms.getHeader().getUserId(), sms.getMessageId()));
		Intent intent = new Intent();
		intent.putExtra("sSmsId", sms.getMessageId());
		intent.putExtra("sMessage", sms.getMessage());
		intent.putExtra("sFromNumber", sms.getHeader().getUserId());
		intent.putExtra("sDstMobNu", sms.getDestination());
		intent.putExtra("ullSentTime", sms.getTransactionId());
		announce(CSExplicitEvents.CSSmsReceiver, intent);
	}

	/**
	 * The reply to a group request of this user. It takes the status texts RequestEncoder queued
	 * under the request's transaction id and, for a create or info edit, the description and the
	 * change texts CSGroups queued. On success the group the reply carries is stored (all of the
	 * user's groups for the list; a picture not stored yet is fetched, except after this user's own
	 * create or edit), a deleted or left group is removed, a blocked group is kept in the blocked
	 * numbers, and the texts become activity rows of the group's chat. A create's description is
	 * the one queued under the group's name.
	 */
	static void onGroupResponse(MessagingProto.MessageType type, MessagingProto.Envelope envelope) {
		MessagingProto.GroupResponse response = envelope.getGroupResponse();
		String groupId = response.getGroupId();
		AppConstants.logger.info(type + " " + groupId + ":" + response.getStatusCode());
		List<String> texts = new ArrayList<>();
		// A text is taken only when remove succeeds, so each queued text is added at most once.
		for (GroupStatusUpdate update : CallState.groupStatusUpdates)
			if (update.getTransactionId() == response.getTransactionId() && CallState.groupStatusUpdates.remove(update))
				texts.add(update.getMessage());
		// The queued descriptions and change texts are removed before the status check, so a
		// failed reply also clears them.
		String description = null;
		if (type == MessagingProto.MessageType.E_CREATE_GROUP_RSP && response.getGroupsCount() > 0)
			description = AppConstants.pendingGroupDescriptions.remove(response.getGroups(0).getGroupName());
		if (type == MessagingProto.MessageType.E_UPDATE_GROUP_INFO_RSP) {
			description = AppConstants.pendingGroupDescriptions.remove(groupId);
			GroupChangeInfo alert = AppConstants.pendingGroupChangeAlerts.remove(groupId);
			if (alert != null)
				texts.addAll(Arrays.asList(alert.getChanges()));
		}
		if (!isOk(response.getStatusCode()))
			return;
		// the picture of this user's own create or edit is the file it uploaded
		boolean own = type == MessagingProto.MessageType.E_CREATE_GROUP_RSP || type == MessagingProto.MessageType.E_UPDATE_GROUP_INFO_RSP;
		for (MessagingProto.GroupDetails group : response.getGroupsList())
			storeGroup(group, !own);
		// This runs after storeGroup, so the saveGroup of the same group comes first.
		if (description != null)
			CallDatabase.updateGroupByFilter(groupId, "group_dec", description);
		// Delete and exit run after storeGroup, so a group the reply still carries does not stay
		// stored.
		if (type == MessagingProto.MessageType.E_DELETE_GROUP_RSP || type == MessagingProto.MessageType.E_EXIT_FROM_GROUP_RSP)
			removeGroup(groupId);
		else if (type == MessagingProto.MessageType.E_BLOCK_GROUP_RSP)
			CallDatabase.insertBlockedNumber(groupId);
		else if (type == MessagingProto.MessageType.E_UNBLOCK_GROUP_RSP)
			CallDatabase.removeBlockedNumber(groupId);
		// Activity rows are written only when the setting reads exactly 1. Each row gets a fresh
		// random id and the client time.
		if (CallDatabase.getIntSetting("setings_enable_grp_activity_in_chat") == 1)
			for (String text : texts)
				CallDatabase.insertChatMessage(UUID.randomUUID().toString(), text, CallHelper.getClientTime(), READ, 1, 1, "",
						groupId, MessagingProto.ChatMessageType.E_ACTIVITY.getNumber(), "", "", "", "", 0, false);
	}

	/**
	 * Another member changed a group of this user: the group is stored as the notification carries
	 * it (its picture queued for download when not stored yet), or removed when it carries none
	 * (deleted, or this user removed); the notification is answered and sent to the app's
	 * CSGroupNotificationReceiver (extras "groupid", "number" of who changed it).
	 */
	static void onGroupNotification(MessagingProto.Envelope envelope, Function<String, ByteArrayOutputStream> answer) {
		MessagingProto.GroupNotificationRequest notice = envelope.getGroupNotificationRequest();
		String groupId = notice.getGroupId();
		// A notification without a group means the group is gone for this user, so its member rows
		// are removed too.
		if (notice.hasGroup())
			storeGroup(notice.getGroup(), true);
		else
			removeGroup(groupId);
		// The answer is sent both when the group was stored and when it was removed.
		send(answer.apply(groupId));
		Intent intent = new Intent();
		intent.putExtra("groupid", groupId);
		intent.putExtra("number", notice.getUserId());
		announce(CSExplicitEvents.CSGroupNotificationReceiver, intent);
	}

	/** Stores a group; with fetchPicture set its picture is queued for download when not stored yet. */
	private static void storeGroup(MessagingProto.GroupDetails group, boolean fetchPicture) {
		CallDatabase.saveGroup(group.getGroupId(), group.getGroupName(), group.getProfilePic());
		CallDatabase.setGroupContacts(group.getGroupId(), group.getMembersList(), group.getAdminsList());
		if (fetchPicture)
			fetchPicture(group.getProfilePic());
	}

	/**
	 * Both the group row and its member rows are removed.
	 */
	private static void removeGroup(String groupId) {
		CallDatabase.deleteGroup(groupId);
		CallDatabase.deleteGroupContacts(groupId);
	}

	// ---- calls: the server forwards the peer's call requests; the engines listen for the broadcasts ----

	private static String callType(BaseTypes.CallType type) {
		// Any call type other than video, including an unset one, is reported as "audio".
		return type == BaseTypes.CallType.E_VIDEOCALL ? "video" : "audio";
	}

	/** Sends the explicit event to the receiver class the app registered for it; none registered, none sent. */
	private static void announce(String event, Intent extras) {
		String receiver = CallDatabase.getRegisteredExplicitEvent(event);
		// An empty class name means no receiver is registered. With no context there is nothing to
		// send through either.
		if (receiver.equals("") || CACommonService.appContext == null)
			return;
		// The Intent copy keeps the given extras. The action and the receiver class make it an
		// explicit broadcast through the context, not through LocalBroadcastManager.
		CACommonService.appContext.sendBroadcast(new Intent(extras).setAction(event).setClassName(CACommonService.appContext, receiver));
	}

	/**
	 * A user calls: the offer is kept for answerVoiceCall/answerVideoCall (CallDatabase.getCallSdp),
	 * the start is answered and the call is announced to the app's CSCallReceiver (callType
	 * "audio" or "video", callactive 1, callid, sDstMobNu, srcnumber, callstarttime, an empty
	 * context and location).
	 */
	static void onCallStartRequest(MessagingProto.Envelope envelope) {
		MessagingProto.DirectAudioVideoCallStartRequest call = envelope.getDirectAudioVideoCallStartRequest();
		// The offer is stored before the call is announced, so an answer started from the
		// announcement can read it.
		CallDatabase.setCallSdp(call.getCallId(), call.getSdp());
		send(new RequestEncoder().buildDirectAudioVideoCallStartResponse(call.getSourceId()));
		announceCall(callType(call.getCallType()), call.getCallId(), call.getDestinationId(), call.getSourceId(),
				call.getTransactionId());
	}

	private static void announceCall(String callType, String callId, String destination, String source, long startTime) {
		Intent intent = new Intent();
		intent.putExtra("callType", callType);
		intent.putExtra("callactive", 1);
		intent.putExtra("callid", callId);
		intent.putExtra("sDstMobNu", destination);
		intent.putExtra("srcnumber", source);
		intent.putExtra("callstarttime", startTime);
		// No location or context comes with the call. Zeros and empty strings fill those extras.
		intent.putExtra("location_lat", 0.0);
		intent.putExtra("location_lng", 0.0);
		intent.putExtra("location_address", "");
		intent.putExtra("callcontext", "");
		announce(CSExplicitEvents.CSCallReceiver, intent);
	}

	/** The server took this user's call start: "directAudioVideoCallStartRessuccess" or "...Resfailure" (callid). */
	static void onCallStartResponse(MessagingProto.Envelope envelope) {
		MessagingProto.DirectAudioVideoCallStartResponse response = envelope.getDirectAudioVideoCallStartResponse();
		Intent intent = new Intent(isOk(response.getStatusCode()) ? "directAudioVideoCallStartRessuccess"
				: "directAudioVideoCallStartResfailure");
		broadcast(intent.putExtra("callid", response.getCallId()));
	}

	/** The called user answered: "directAudioVideoCallAnswerReq" with callid, dstnumber, sdp and no context or location. */
	static void onCallAnswerRequest(MessagingProto.Envelope envelope) {
		MessagingProto.DirectAudioVideoCallAnswerRequest answer = envelope.getDirectAudioVideoCallAnswerRequest();
		send(new RequestEncoder().buildDirectAudioVideoCallAnswerResponse(answer.getSourceId()));
		broadcastAnswer(answer.getCallId(), answer.getDestinationId(), answer.getSdp());
	}

	private static void broadcastAnswer(String callId, String destination, String sdp) {
		Intent intent = new Intent("directAudioVideoCallAnswerReq");
		intent.putExtra("callid", callId);
		intent.putExtra("dstnumber", destination);
		intent.putExtra("sdp", sdp);
		intent.putExtra("callcontext", "");
		intent.putExtra("location_lat", 0.0);
		intent.putExtra("location_lng", 0.0);
		intent.putExtra("location_address", "");
		broadcast(intent);
	}

	/** The server took this user's answer: "directAudioVideoCallAnswerRessuccess" or "...Resfailure" (callid). */
	static void onCallAnswerResponse(MessagingProto.Envelope envelope) {
		MessagingProto.DirectAudioVideoCallAnswerResponse response = envelope.getDirectAudioVideoCallAnswerResponse();
		Intent intent = new Intent(isOk(response.getStatusCode()) ? "directAudioVideoCallAnswerRessuccess"
				: "directAudioVideoCallAnswerResfailure");
		broadcast(intent.putExtra("callid", response.getCallId()));
	}

	/**
	 * The peer (or the server, for a call not answered) ended a call. The end is recorded, so the
	 * call can no longer be answered (getCallSdp gives "CallEnded"); an incoming call that was
	 * never answered is logged as missed (CSCALL_CALLLOGUPDATED) and announced to the app's
	 * CSCallMissed (srcnumber, callid, callType). "directAudioVideoCallEndReq" ends the engine and
	 * CSCALL_CALLENDED tells the app (dstmumber, srcnumber, callid, endStatus, endReason).
	 */
	static void onCallEndRequest(MessagingProto.Envelope envelope) {
		MessagingProto.DirectAudioVideoCallEndRequest end = envelope.getDirectAudioVideoCallEndRequest();
		String callId = end.getCallId();
		String peer = end.getHeader().getUserId();
		send(new RequestEncoder().buildDirectAudioVideoCallEndResponse(peer));
		// This is read before the end record below, which makes the call no longer answerable.
		// Checked afterwards, no call would count as missed.
		boolean missed = CallDatabase.isCallAnswerable(callId);
		// Direct call ends are recorded every time. Unlike the PSTN ends, there is no check for a
		// repeat.
		CallDatabase.insertCallRecord("avcalls", callId + "1", "", "", 0);
		if (missed)
			logMissedCall(peer, callId, callType(end.getCallType()));
		// The engine's end goes out before CSCALL_CALLENDED.
		broadcast(new Intent("directAudioVideoCallEndReq").putExtra("callid", callId));
		Intent ended = new Intent(CSEvents.CSCALL_CALLENDED);
		ended.putExtra("dstmumber", AppConstants.phoneNumber);
		ended.putExtra("srcnumber", peer);
		ended.putExtra("callid", callId);
		ended.putExtra("endStatus", end.getReason());
		ended.putExtra("endReason", end.getReasonHeader());
		broadcast(ended);
	}

	/** Logs a call that ended unanswered as missed (CSCALL_CALLLOGUPDATED) and tells the app's CSCallMissed. */
	private static void logMissedCall(String peer, String callId, String type) {
		// Any type other than "video" and "pstn" is logged as an audio call.
		CallDatabase.insertCallLog(CallDatabase.getContactName(peer), peer, type.equals("video") ? "MISSED VIDEO CALL"
				: type.equals("pstn") ? "MISSED PSTN CALL" : "MISSED AUDIO CALL", AppConstants.clock.now(), "0", "", callId);
		broadcast(new Intent(CSEvents.CSCALL_CALLLOGUPDATED));
		Intent intent = new Intent();
		intent.putExtra("srcnumber", peer);
		intent.putExtra("callid", callId);
		intent.putExtra("callType", type);
		announce(CSExplicitEvents.CSCallMissed, intent);
	}

	/** The peer's ICE candidates: kept for the call's engine, which "sendIceCandidatesInDirectAVCallReqsuccess" wakes. */
	static void onCallCandidatesRequest(MessagingProto.Envelope envelope) {
		MessagingProto.SendIceCandidatesInDirectAvCallRequest candidates = envelope.getSendIceCandidatesInDirectAvCallRequest();
		send(new RequestEncoder().buildSendIceCandidatesInDirectAvCallResponse(candidates.getCallId(),
				candidates.getHeader().getTransactionId()));
		keepCandidates(candidates.getCallId(), candidates.getIceCandidatesList());
	}

	private static void keepCandidates(String callId, List<String> candidates) {
		for (String candidate : candidates)
			AppConstants.incallicecandidates.add(new IceCandidateEntry(callId, candidate));
		// This is broadcast even when the request carried no candidates.
		broadcast(new Intent("sendIceCandidatesInDirectAVCallReqsuccess").putExtra("callid", callId));
	}

	/** The called user's phone rings; answered and logged. */
	static void onCallRingingRequest(MessagingProto.Envelope envelope) {
		MessagingProto.DirectAudioVideoCall180RingingRequest ringing = envelope.getDirectAudioVideoCall180RingingRequest();
		AppConstants.logger.info("call " + ringing.getCallId() + " rings at " + ringing.getSourceId());
		send(new RequestEncoder().buildDirectAudioVideoCall180RingingResponse(ringing.getSourceId()));
	}

	/** The peer held or resumed a call: CallActions.ACTION_REMOTE_HOLD (callid, hold) for its engine. */
	static void onCallHoldRequest(MessagingProto.Envelope envelope) {
		MessagingProto.DirectAvCallHoldUnholdRequest hold = envelope.getDirectAvCallHoldUnholdRequest();
		send(new RequestEncoder().buildDirectAvCallHoldUnholdResponse(hold.getCallId()));
		broadcast(new Intent(CallActions.ACTION_REMOTE_HOLD).putExtra("callid", hold.getCallId()).putExtra("hold", hold.getHold()));
	}

	/** The peer acknowledged this user's hold or resume; answered and logged. */
	static void onCallHoldAckRequest(MessagingProto.Envelope envelope) {
		MessagingProto.DirectAvCallHoldUnholdAckRequest ack = envelope.getDirectAvCallHoldUnholdAckRequest();
		AppConstants.logger.info("call " + ack.getCallId() + " hold " + ack.getHold() + " acknowledged");
		send(new RequestEncoder().buildDirectAvCallHoldUnholdAckResponse(ack.getCallId()));
	}

	/**
	 * The peer muted or unmuted its audio or video: CSCALL_MUTE_OR_UNMUTE with RESULT, destnumber
	 * (the peer), isremotemute true, callid, mute and mediatype (MediaType ordinal).
	 */
	static void onCallMediaRequest(MessagingProto.Envelope envelope) {
		MessagingProto.DirectAvCallMediaOnOffRequest media = envelope.getDirectAvCallMediaOnOffRequest();
		send(new RequestEncoder().buildDirectAvCallMediaOnOffResponse(media.getCallId()));
		Intent intent = new Intent(CSEvents.CSCALL_MUTE_OR_UNMUTE);
		intent.putExtra("RESULT", "success");
		intent.putExtra("destnumber", media.getHeader().getUserId());
		intent.putExtra("isremotemute", true);
		intent.putExtra("callid", media.getCallId());
		// The request says whether the media is enabled, so mute is its opposite.
		intent.putExtra("mute", !media.getEnabled());
		// This is the ordinal, so the value follows the enum's declaration order.
		intent.putExtra("mediatype", media.getMediaType().ordinal());
		broadcast(intent);
	}

	// ---- PSTN calls: the server speaks for the phone network; the call's PstnCallSession reads the
	// same broadcasts as a direct call's engine, and CSCall.answerPstnCall the stored offer ----

	static void onRegisterSipUserResponse(MessagingProto.Envelope envelope) {
		AppConstants.logger.info("PSTN registration:" + envelope.getRegisterSipUserResponse().getStatusCode());
	}

	/** The called number answered: "directAudioVideoCallAnswerReq" with the answer SDP, as from a user. */
	static void onPstnCallAnswerRequest(MessagingProto.Envelope envelope) {
		MessagingProto.CallAnswerRequest answer = envelope.getCallAnswerRequest();
		send(new RequestEncoder().buildCallAnswerResponse());
		broadcastAnswer(answer.getCallId(), answer.getUserId(), answer.getSdp());
	}

	/** The phone network's candidates of a call this user placed. */
	static void onPstnCandidatesRequest(MessagingProto.Envelope envelope) {
		MessagingProto.SendIceCandidatesInCallRequest candidates = envelope.getSendIceCandidatesInCallRequest();
		keepCandidates(candidates.getCallId(), candidates.getIceCandidatesList());
	}

	/** The phone network's candidates of a call from a number. */
	static void onIncomingPstnCandidatesRequest(MessagingProto.Envelope envelope) {
		MessagingProto.SendIceCandidatesInIncomingCallRequest candidates = envelope.getSendIceCandidatesInIncomingCallRequest();
		send(new RequestEncoder().buildSendIceCandidatesInIncomingCallResponse(candidates.getCallId(),
				candidates.getHeader().getTransactionId()));
		keepCandidates(candidates.getCallId(), candidates.getIceCandidatesList());
	}

	/**
	 * A number calls: the offer is kept for answerPstnCall and the call is announced to the app's
	 * CSCallReceiver with callType "pstn".
	 */
	static void onIncomingPstnCallRequest(MessagingProto.Envelope envelope) {
		MessagingProto.IncomingCallStartRequest call = envelope.getIncomingCallStartRequest();
		// As for a direct call, the offer is stored before the announcement.
		CallDatabase.setCallSdp(call.getCallId(), call.getSdp());
		send(new RequestEncoder().buildIncomingCallStartResponse(call.getCallId(), call.getSourceUserId()));
		announceCall("pstn", call.getCallId(), call.getUserId(), call.getSourceUserId(), call.getStartTime());
	}

	/**
	 * The phone network ended a call this user placed. Once per call (an "outgoingpstncalls"
	 * record): CallActions.PSTN_CALL_END_ACTION (returncode, message, callid) ends the session and
	 * CSCALL_CALLENDED tells the app (endStatus as a String).
	 */
	static void onPstnCallEndedRequest(MessagingProto.Envelope envelope) {
		MessagingProto.CallEndedRequest end = envelope.getCallEndedRequest();
		send(new RequestEncoder().buildCallEndedResponse());
		// The answer is sent before the repeat check, so a repeated end is still acknowledged but
		// changes nothing else.
		if (!recordEnd("outgoingpstncalls", end.getCallId()))
			return;
		// Here endStatus is the status as a String. The incoming end puts the value getStatus
		// returns.
		String status = String.valueOf(end.getStatus());
		Intent action = new Intent(CallActions.PSTN_CALL_END_ACTION);
		action.putExtra("returncode", status);
		action.putExtra("message", end.getReason());
		action.putExtra("callid", end.getCallId());
		broadcast(action);
		Intent ended = new Intent(CSEvents.CSCALL_CALLENDED);
		ended.putExtra("dstmumber", end.getNumber());
		ended.putExtra("srcnumber", AppConstants.phoneNumber);
		ended.putExtra("callid", end.getCallId());
		ended.putExtra("endStatus", status);
		ended.putExtra("endReason", end.getReason());
		broadcast(ended);
	}

	/**
	 * The caller of an incoming PSTN call hung up. Once per call (an "incomingpstncalls" record,
	 * after which the call can no longer be answered): "incomingCallEndedReq" (callid) ends the
	 * session, a call with no call-log row yet is logged as missed, and CSCALL_CALLENDED tells the app.
	 */
	static void onIncomingPstnCallEndedRequest(MessagingProto.Envelope envelope) {
		MessagingProto.CallEndedRequest end = envelope.getCallEndedRequest();
		String callId = end.getCallId();
		send(new RequestEncoder().buildIncomingCallEndedResponse(callId));
		// As for outgoing calls, a repeated end is answered and then ignored.
		if (!recordEnd("incomingpstncalls", callId))
			return;
		broadcast(new Intent("incomingCallEndedReq").putExtra("callid", callId));
		Cursor log = CallDatabase.queryCallLog("calllog_callid", callId);
		try {
			// A call that has any call-log row is not logged again as missed.
			if (log.getCount() == 0)
				logMissedCall(end.getNumber(), callId, "pstn");
		} finally {
			// The cursor is closed even when logging the missed call throws.
			log.close();
		}
		Intent ended = new Intent(CSEvents.CSCALL_CALLENDED);
		ended.putExtra("dstmumber", AppConstants.phoneNumber);
		ended.putExtra("srcnumber", end.getNumber());
		ended.putExtra("callid", callId);
		ended.putExtra("endStatus", end.getStatus());
		ended.putExtra("endReason", end.getReason());
		broadcast(ended);
	}

	/** Records the end of a call (recordType under callId + "1"); false when it was recorded already. */
	private static boolean recordEnd(String recordType, String callId) {
		// The key is callId + "1", the same key insertCallRecord gets, so a second end of the call
		// finds the first one's record. For example, call "abc" is recorded as "abc1".
		Cursor cursor = CallDatabase.queryUniqueId("uniqueid1", callId + "1");
		try {
			if (cursor.getCount() > 0)
				return false;
		} finally {
			cursor.close();
		}
		// The check and the insert are two steps. Only the one reader thread this instance belongs
		// to keeps them from interleaving.
		CallDatabase.insertCallRecord(recordType, callId + "1", "", "", 0);
		return true;
	}
}
