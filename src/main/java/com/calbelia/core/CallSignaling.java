package com.calbelia.core;

import android.database.Cursor;

import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.BaseTypes;
import com.calbelia.protocol.CommonProto;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.RequestEncoder;
import com.calbelia.sync.ServerConnection;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sends the account, client, chat and group requests to the signalling server: each is built by
 * RequestEncoder and written on the one server connection. A method returns false, without
 * sending, while the connection is down; true means the request was handed to the connection,
 * and the server's answer arrives later as a broadcast or in the database.
 */
public class CallSignaling {

	/** The setting that selects how login hashes the password: 1 hash(password), 2 hash(user + password). */
	private static final String PASSWORD_HASHING = "setings_needupdatedpassword";

	/** How long a PSTN registration lasts, in seconds. */
	private static final int PSTN_REGISTRATION_EXPIRY = 3600;

	/**
	 * Signs a new user up. The user name (the user's phone number) and password are stored as the
	 * account's login id and password; activate and resendActivationCode go on from them.
	 *
	 * @param isDoUriProvided sent as the request's is_mobile flag
	 */
	public boolean signUp(String userName, String password, String brandPin, boolean isDoUriProvided) {
		if (!connected())
			return false;
		// The account is stored before sending, so the stored credentials are replaced even if the
		// request then fails.
		storeAccount(userName, password);
		return send(new RequestEncoder().buildSignUpRequest(password, userName, CallDatabase.getSetting("setings_fcmid"), isDoUriProvided));
	}

	/**
	 * Logs a user in with the stored push token. The credentials are stored, so the connection
	 * logs in with them again whenever it is reopened.
	 */
	public boolean login(String userName, String password, String brandPin) {
		if (!connected())
			return false;
		storeAccount(userName, password);
		return send(new RequestEncoder().buildLoginRequest(password, userName, CallDatabase.getSetting("setings_fcmid"), ""));
	}

	/**
	 * Sends the activation code the signed-up user received. A non-empty password replaces the
	 * stored one.
	 */
	public boolean activate(String password, String activationCode, String brandPin) {
		if (!connected())
			return false;
		String userName = CallDatabase.getSetting("setings_phoneNumber");
		// Both null and "" leave the stored password as it is.
		if (password != null && !password.equals(""))
			CallDatabase.setSetting("setings_randomid", password);
		// The stored phone number is passed as both the first and the third argument.
		return send(new RequestEncoder().buildActivateRequest(userName, activationCode, userName));
	}

	/**
	 * Asks the server to send the activation code again, by SMS or otherwise.
	 */
	public boolean resendActivationCode(boolean isSms) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildResendActivationCodeRequest(isSms));
	}

	/**
	 * Changes the password to one confirmed by a second entry. The request carries the password
	 * itself (the server keeps hash(user + password), as signup registers it); it is stored for the
	 * next logins.
	 */
	public boolean updatePassword(String password, String confirmPassword) {
		// A null password or a mismatch returns false before the connection is checked. The stored
		// password is not changed in that case.
		if (password == null || !password.equals(confirmPassword) || !connected())
			return false;
		// The new password is stored before sending. It stays stored even if send returns false.
		CallDatabase.setSetting("setings_randomid", password);
		return send(new RequestEncoder().buildUpdatePasswordRequest(password));
	}

	/**
	 * Sends this user's profile: name, status text and the id of the profile picture ("" for
	 * none).
	 */
	public boolean updateProfile(String name, String status, String imageId) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildSetProfileRequest(name, status, imageId));
	}

	/**
	 * Asks for a user's profile. For the own profile an empty number means the logged-in user.
	 */
	public boolean requestProfile(String number, boolean isSelf) {
		if (!connected())
			return false;
		String userId = number;
		// The current user is filled in only for the own profile. For another user, an empty or
		// null number is sent as it is.
		if (isSelf && (userId == null || userId.equals("")))
			userId = AppConstants.currentUserId;
		return send(new RequestEncoder().buildGetProfileRequest(userId, CallHelper.getTransactionId()));
	}

	/**
	 * Adds numbers to this user's contacts on the server; contact type 0 marks them as phone
	 * contacts, any other type as custom contacts.
	 */
	public boolean syncContacts(List<String> numbers, int contactType) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildAddNumRequest(numbers, contactType));
	}

	/**
	 * Asks which of the numbers belong to users of the app.
	 */
	public boolean sendContactNumbers(List<String> numbers) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildIsAppContactRequest(numbers));
	}

	/**
	 * Removes a number from this user's contacts on the server.
	 */
	public boolean deleteContact(String number) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildDeleteNumRequest(number));
	}

	/**
	 * Sends the contact changes made while logged out: the numbers added (isacinquired 0) as
	 * CSClient.addContacts sends them, in batches of 100 of one contact type, unless deleted since,
	 * and the numbers deleted (syncstatus 1). Their replies clear the marks.
	 */
	public void sendPendingContacts() {
		// The LinkedHashMap keeps the contact types in the order they first appear. Each type's
		// numbers are then sent in cursor order.
		Map<Integer, List<String>> added = new LinkedHashMap<>();
		Cursor c = CallDatabase.getContactsByFilter("isacinquired", "0");
		try {
			while (c.moveToNext())
				if (c.getInt(c.getColumnIndexOrThrow("syncstatus")) == 0) {
					int contactType = c.getInt(c.getColumnIndexOrThrow("contacttype"));
					// A new list is created on the first row of each contact type.
					if (!added.containsKey(contactType))
						added.put(contactType, new ArrayList<String>());
					added.get(contactType).add(c.getString(c.getColumnIndexOrThrow("contact_number")));
				}
		} finally {
			// The cursor is closed even if reading a column throws, for example when
			// getColumnIndexOrThrow cannot find a column.
			c.close();
		}
		// Each batch is sent as both an add request and an app-contact query. Both go out before
		// the next batch.
		for (Map.Entry<Integer, List<String>> typed : added.entrySet())
			for (int i = 0; i < typed.getValue().size(); i += 100) {
				// subList is a view of the type's list. That is fine here because the list is not
				// changed while the batches are sent.
				List<String> batch = typed.getValue().subList(i, Math.min(i + 100, typed.getValue().size()));
				// The boolean results are ignored. While the connection is down, nothing in this
				// method is sent.
				syncContacts(batch, typed.getKey());
				sendContactNumbers(batch);
			}
		// The deletions go out after all the additions. The first cursor is already closed before
		// this one is opened.
		c = CallDatabase.getContactsByFilter("syncstatus", "1");
		try {
			while (c.moveToNext())
				deleteContact(c.getString(c.getColumnIndexOrThrow("contact_number")));
		} finally {
			c.close();
		}
	}

	public boolean blockUser(String number) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildBlockNumRequest(number, CallHelper.getTransactionId()));
	}

	public boolean unBlockUser(String number) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildUnblockNumRequest(number, CallHelper.getTransactionId()));
	}

	/**
	 * Registers this user for incoming PSTN calls. The client time stamp is the request's
	 * transaction id; email and brand pin are not part of the request.
	 */
	public boolean registerForPSTN(String userName, String password, String email, String mobileNumber, String brandPin,
			long clientTime) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildRegisterSipUserRequest(userName, password, mobileNumber, PSTN_REGISTRATION_EXPIRY,
				"", clientTime));
	}

	/**
	 * Sends a chat message to a user under a new chat id; RequestEncoder stores it as a sent row
	 * (status 0) with the client time as its time.
	 *
	 * @param messageType the chat type code (MessagingProto.ChatMessageType: 1 text, 2 location, 6 contact, ...)
	 */
	public boolean sendContactMessage(String number, String text, int messageType) {
		// An unknown type number returns false without sending, the same result as a dropped
		// connection.
		MessagingProto.ChatMessageType type = MessagingProto.ChatMessageType.forNumber(messageType);
		if (type == null || !connected())
			return false;
		return send(new RequestEncoder().buildChatRequest(UUID.randomUUID().toString(), number, text,
				CallHelper.getClientTime(), type, "", "", "", ""));
	}

	/** Sends a chat message to a group, as sendContactMessage does to a user. */
	public boolean sendGroupMessage(String groupId, String text, int messageType) {
		MessagingProto.ChatMessageType type = MessagingProto.ChatMessageType.forNumber(messageType);
		if (type == null || !connected())
			return false;
		return send(new RequestEncoder().buildGroupChatRequest(UUID.randomUUID().toString(), groupId, text,
				CallHelper.getClientTime(), type, "", "", "", ""));
	}

	/** Tells the sender of a received message that it was read. */
	public boolean sendContactReadReceipt(String number, String chatId) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildChatReadRequest(number, chatId, CallHelper.getClientTime()));
	}

	/**
	 * Tells the sender of a received group message that it was read; the report is addressed to the
	 * sender the message was stored with.
	 */
	public boolean sendGroupReadReceipt(String groupId, String chatId) {
		if (!connected())
			return false;
		// The receipt goes to the sender stored on the chat row with this chat id, not to the
		// group.
		String sender = CallHelper.firstString(CallDatabase.queryChats("chat_id", chatId), "destination_number");
		return send(new RequestEncoder().buildGroupChatReadRequest(sender, groupId, CallHelper.getClientTime(), chatId));
	}

	/** Asks for the users' presence; the answers update their contact rows. */
	public boolean requestPresence(List<String> numbers) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildGetPresenceRequest(numbers));
	}

	/**
	 * Tells a user or a group that this user is typing or has stopped. A group typing notice
	 * carries the group id as its call id and destination, a user's has an empty call id.
	 *
	 * @param number the user, when destinationGroup is ""
	 * @param destinationGroup the group, or "" for a user
	 */
	public boolean sendIsTyping(String number, String destinationGroup, boolean isTyping) {
		if (!connected())
			return false;
		// destinationGroup must not be null, since equals is called on it.
		if (destinationGroup.equals(""))
			return send(new RequestEncoder().buildIsTypingRequest("", number, isTyping));
		return send(new RequestEncoder().buildIsTypingRequest(destinationGroup, destinationGroup, isTyping));
	}

	/**
	 * Hands an SMS to the server's SMS gateway: msisdn is the number it goes to, senderId is
	 * carried along as the sender id, and requestId is the SMS's message id. Text outside ASCII is
	 * marked unicode.
	 */
	public boolean sendSMS(String msisdn, String senderId, String text, String requestId) {
		if (!connected())
			return false;
		// This checks UTF-16 code units. Any unit of 128 or above, including each half of a
		// surrogate pair, marks the text as unicode. An empty text counts as ASCII. A null text
		// throws.
		boolean unicode = !text.chars().allMatch(c -> c < 128);
		return send(new RequestEncoder().buildSmsRequest(requestId, msisdn, text, CallHelper.getClientTime(),
				BaseTypes.SmsType.SMS_TYPE_PLACEHOLDER, senderId, unicode, ""));
	}

	/**
	 * Creates a group named name whose picture is the S3 object imageId ("" for none); the server's
	 * reply carries the new group's id.
	 */
	public boolean createGroup(String name, String imageId) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildCreateGroupRequest(name, "", imageId));
	}

	/** Sets a group's name and picture (the S3 object imageId, "" for none). */
	public boolean updateGroupInfo(String groupId, String name, String imageId) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildUpdateGroupInfoRequest(groupId, AppConstants.currentUserId, name, imageId));
	}

	/** Adds users to a group; RequestEncoder queues their status texts for the reply. */
	public boolean addGroupMembers(String groupId, List<String> numbers) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildAddUsersToGroupRequest(groupId, numbers));
	}

	public boolean removeGroupMember(String groupId, String number) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildDelUsersFromGroupRequest(groupId, number));
	}

	/** Makes members of a group its admins. */
	public boolean addGroupAdmins(String groupId, List<String> numbers) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildAddAdminsToGroupRequest(groupId, numbers));
	}

	public boolean removeGroupAdmin(String groupId, String number) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildDelAdminsFromGroupRequest(groupId, number));
	}

	public boolean deleteGroup(String groupId) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildDeleteGroupRequest(groupId));
	}

	/** Leaves a group. */
	public boolean exitGroup(String groupId) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildExitFromGroupRequest(groupId));
	}

	public boolean blockGroup(String groupId) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildBlockGroupRequest(groupId));
	}

	public boolean unblockGroup(String groupId) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildUnblockGroupRequest(groupId));
	}

	/** Asks for a group's name, picture, members and admins; the reply refills its rows. */
	public boolean pullGroupDetails(String groupId) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildPullMyGroupDetailsRequest(groupId));
	}

	/** Asks for every group of this user; the reply refills the groups and their members. */
	public boolean pullMyGroupsList() {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildPullMyGroupListRequest());
	}

	// ---- calls (callType: 1 voice, 2 video) ----

	/**
	 * Offers a call to a user: the direct call start request with the offer SDP. The time goes as
	 * the body's transaction id. The engines' third flag, the recording state and the caller's
	 * context and location are not part of the request.
	 */
	public boolean sendCallStart(String to, int callType, String callId, String sdp, boolean flag, long time,
			boolean recording, String callContext, String callLocation) {
		if (!connected())
			return false;
		// The time is passed as the transaction id. The boolean flag is true only for call type 2.
		MessagingProto.Envelope.Builder envelope = envelope(new RequestEncoder().buildDirectAudioVideoCallStartRequest(callId,
				callType(callType), AppConstants.currentUserId, to, callType == 2, time, false, "", ""));
		// The SDP is set on the decoded envelope because the encoder's builder takes no SDP
		// argument. The message type passed to send must match this body, because send writes it
		// into the header.
		envelope.getDirectAudioVideoCallStartRequestBuilder().setSdp(sdp);
		return send(envelope, MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RQT);
	}

	/** Answers a user's call with the answer SDP; recording, context and location are not sent. */
	public boolean sendCallAnswer(String to, int callType, String callId, String sdp, long answerTime, boolean recording,
			String callContext, String callLocation) {
		if (!connected())
			return false;
		MessagingProto.Envelope.Builder envelope = envelope(new RequestEncoder().buildDirectAudioVideoCallAnswerRequest(callId,
				callType(callType), AppConstants.currentUserId, to, answerTime, false, "", ""));
		envelope.getDirectAudioVideoCallAnswerRequestBuilder().setSdp(sdp);
		return send(envelope, MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RQT);
	}

	/** Ends a call: the status code as the reason, the reason text (e.g. "NoAnswer") as its reason header. */
	public boolean sendCallEnd(String to, int callType, String callId, long time, int code, String reason,
			String callContext, String callLocation) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildDirectAudioVideoCallEndRequest(callId, callType(callType), to, time, code, "", "",
				reason));
	}

	/**
	 * Sends this user's ICE candidates of a call (the JSON form the engines read back); the server
	 * knows the call's other user. The plain candidate lines are not sent.
	 */
	public boolean sendIceCandidates(String to, List<String> candidates, int candidateType, String callId,
			List<String> candidateJsons) {
		// An unknown candidate type returns false without sending.
		CommonProto.IceCandidateType type = CommonProto.IceCandidateType.forNumber(candidateType);
		if (type == null || !connected())
			return false;
		return send(new RequestEncoder().buildSendIceCandidatesInDirectAvCallRequest(callId, candidateJsons, type,
				AppConstants.currentUserId, new ArrayList<String>()));
	}

	/** Tells the caller that the call rings here (180 Ringing); there is nothing to send for false. */
	public boolean sendRinging(String to, int callType, String callId, boolean isRinging) {
		// false is returned both for isRinging false and for a dropped connection, so callers
		// cannot tell the two apart.
		if (!isRinging || !connected())
			return false;
		return send(new RequestEncoder().buildDirectAudioVideoCall180RingingRequest(callId, callType(callType),
				AppConstants.currentUserId, true));
	}

	/** Holds or resumes a call; the call then reads as held by this user. */
	public boolean sendHold(String to, BaseTypes.CallType callType, String callId, boolean hold) {
		if (!connected())
			return false;
		// The local hold state is set before sending. It stays set even if send returns false.
		CallHelper.setLocalHold(callId, hold);
		return send(new RequestEncoder().buildDirectAvCallHoldUnholdRequest(to, callType, callId, hold));
	}

	/** Acknowledges the peer's hold or resume. */
	public boolean sendHoldState(String to, BaseTypes.CallType callType, String callId, boolean hold) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildDirectAvCallHoldUnholdAckRequest(to, callType, callId, hold));
	}

	/** Tells the peer that this user muted or unmuted the call's audio or video. */
	public boolean sendMute(String to, MessagingProto.MediaType mediaType, String callId, boolean mute) {
		if (!connected())
			return false;
		// The request takes an "on" flag, so muting sends false and unmuting sends true.
		return send(new RequestEncoder().buildDirectAvCallMediaOnOffRequest(to, mediaType, callId, !mute));
	}

	// ---- PSTN calls: the server stands between this user and the phone network ----

	/** Calls a phone number with the offer SDP; the call id is the request's message and session id. */
	public boolean sendPstnCallStart(String number, String callId, String sdp) {
		if (!connected())
			return false;
		MessagingProto.Envelope.Builder envelope = envelope(new RequestEncoder().buildCallStartRequest(callId,
				BaseTypes.CallType.E_PSTNCALL, number, AppConstants.currentUserId, callId, false, "", "", ""));
		envelope.getCallStartRequestBuilder().setSdp(sdp);
		return send(envelope, MessagingProto.MessageType.E_CALL_START_RQT);
	}

	/** Answers a number's call with the answer SDP. */
	public boolean sendPstnCallAnswer(String number, String callId, String sdp, long answerTime) {
		if (!connected())
			return false;
		MessagingProto.Envelope.Builder envelope = envelope(new RequestEncoder().buildIncomingCallAnswerRequest(callId,
				BaseTypes.CallType.E_PSTNCALL, number, AppConstants.currentUserId, answerTime, false, "", ""));
		envelope.getIncomingCallAnswerRequestBuilder().setSdp(sdp);
		return send(envelope, MessagingProto.MessageType.E_INCOMING_CALL_ANSWER_RQT);
	}

	/** Ends (or, not yet answered, refuses) a PSTN call: an incoming call with IncomingCallEnd, an outgoing one with CallEnd. */
	public boolean sendPstnCallEnd(String number, String callId, boolean incoming) {
		if (!connected())
			return false;
		// The incoming end request is sent with both numeric fields 0 and empty strings.
		if (incoming)
			return send(new RequestEncoder().buildIncomingCallEndRequest(number, BaseTypes.CallType.E_PSTNCALL, callId, 0, 0, "",
					"", ""));
		return send(new RequestEncoder().buildCallEndRequest(callId, number, AppConstants.currentUserId));
	}

	/** Sends this user's ICE candidates (the JSON form) of a PSTN call. */
	public boolean sendPstnCandidates(String number, String callId, List<String> candidateJsons, int candidateType,
			boolean incoming) {
		CommonProto.IceCandidateType type = CommonProto.IceCandidateType.forNumber(candidateType);
		if (type == null || !connected())
			return false;
		if (incoming)
			return send(new RequestEncoder().buildSendIceCandidatesInIncomingCallRequest(callId, number, candidateJsons, type,
					new ArrayList<String>()));
		return send(new RequestEncoder().buildSendIceCandidatesInCallRequest(callId, candidateJsons, type));
	}

	/** Holds or resumes a PSTN call. */
	public boolean sendPstnHold(String number, String callId, boolean hold) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildCallHoldUnholdRequest(callId, number, hold));
	}

	/** Sends DTMF tones in a PSTN call. */
	public boolean sendDtmf(String number, String callId, String tone) {
		if (!connected())
			return false;
		return send(new RequestEncoder().buildSendDtmfToneInCallRequest(callId, number, tone));
	}

	/**
	 * Any value other than 2, including 0 or an unknown code, maps to a voice call.
	 */
	private static BaseTypes.CallType callType(int callType) {
		return callType == 2 ? BaseTypes.CallType.E_VIDEOCALL : BaseTypes.CallType.E_VOICECALL;
	}

	/** The envelope of a packet RequestEncoder built, to add what its builder has no argument for. */
	private static MessagingProto.Envelope.Builder envelope(ByteArrayOutputStream packet) {
		// The packet holds a header of HEADER_LENGTH bytes followed by the serialized envelope, so
		// the envelope starts right after the header and runs to the end of the packet.
		byte[] bytes = packet.toByteArray();
		try {
			// Arrays.copyOfRange copies the payload bytes. The packet stream itself is not
			// changed.
			return MessagingProto.Envelope.parseFrom(Arrays.copyOfRange(bytes, ContactSession.HEADER_LENGTH, bytes.length))
					.toBuilder();
		} catch (InvalidProtocolBufferException e) {
			// A packet RequestEncoder just built should always parse, so a parse failure is raised
			// unchecked rather than reported through the boolean result.
			throw new IllegalStateException(e);
		}
	}

	/** Sends an envelope in the framing of RequestEncoder.encodePacket. */
	private static boolean send(MessagingProto.Envelope.Builder envelope, MessagingProto.MessageType type) {
		// build() is called on the changed builder, so the added fields are part of the payload.
		byte[] payload = envelope.build().toByteArray();
		// The header is, in ByteBuffer's default big-endian order, a short marker, a short message
		// type, an int payload length, then CR LF, which is 10 bytes. HEADER_LENGTH must be at
		// least that, or the puts throw BufferOverflowException. Any bytes past them stay zero.
		ByteBuffer header = ByteBuffer.allocate(ContactSession.HEADER_LENGTH);
		// The length field counts only the payload, not the header. For example, a 300-byte
		// envelope gives a length of 300 and a packet of HEADER_LENGTH + 300 bytes. The type
		// number is cast to short, so it must fit in 16 bits.
		header.putShort((short) ContactSession.MESSAGING_MARKER).putShort((short) type.getNumber()).putInt(payload.length)
				.put((byte) '\r').put((byte) '\n');
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		// The whole capacity is written, not just the bytes that were put, so the header is always
		// exactly HEADER_LENGTH bytes.
		packet.write(header.array(), 0, header.capacity());
		packet.write(payload, 0, payload.length);
		return send(packet);
	}

	/**
	 * This only reads the flag. The connection can still drop between this check and the send.
	 */
	private static boolean connected() {
		return AppConstants.tlsConnected;
	}

	private static boolean send(ByteArrayOutputStream packet) {
		// A new ServerConnection is created for every packet. The boolean it returns is what every
		// public method returns.
		return new ServerConnection().sendRequest(packet);
	}

	/**
	 * Stores the account the requests go out for. Signup registers hash(user + password), so a
	 * login that has no hashing chosen yet hashes the same way.
	 */
	private static void storeAccount(String userName, String password) {
		ContactSession.storeUser(userName);
		CallDatabase.setSetting("setings_randomid", password);
		// 0 means no hashing has been chosen yet. A stored choice of 1 is kept, and only an unset
		// value becomes 2.
		if (CallDatabase.getIntSetting(PASSWORD_HASHING) == 0)
			CallDatabase.setIntSetting(PASSWORD_HASHING, 2);
	}
}
