package com.calbelia.core;

import android.database.Cursor;

import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.BaseTypes;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.RequestEncoder;
import com.calbelia.sync.ServerConnection;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Sends the account, client and chat requests to the signalling server: each is built by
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
		if (password != null && !password.equals(""))
			CallDatabase.setSetting("setings_randomid", password);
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
		if (password == null || !password.equals(confirmPassword) || !connected())
			return false;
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
		String sender = "";
		Cursor cursor = CallDatabase.queryChats("chat_id", chatId);
		try {
			if (cursor.moveToFirst())
				sender = cursor.getString(cursor.getColumnIndexOrThrow("destination_number"));
		} finally {
			cursor.close();
		}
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
		if (destinationGroup.equals(""))
			return send(new RequestEncoder().buildIsTypingRequest("", number, isTyping));
		return send(new RequestEncoder().buildIsTypingRequest(destinationGroup, destinationGroup, isTyping));
	}

	/**
	 * Hands an SMS to the server's SMS gateway: msisdn is the number it goes to, destination is
	 * carried along as the sender id, and requestId is the SMS's message id. Text outside ASCII is
	 * marked unicode.
	 */
	public boolean sendSMS(String msisdn, String destination, String text, String requestId) {
		if (!connected())
			return false;
		boolean unicode = !text.chars().allMatch(c -> c < 128);
		return send(new RequestEncoder().buildSmsRequest(requestId, msisdn, text, CallHelper.getClientTime(),
				BaseTypes.SmsType.SMS_TYPE_PLACEHOLDER, destination, unicode, ""));
	}

	private static boolean connected() {
		return AppConstants.tlsConnected;
	}

	private static boolean send(ByteArrayOutputStream packet) {
		return new ServerConnection().sendRequest(packet);
	}

	/**
	 * Stores the account the requests go out for. Signup registers hash(user + password), so a
	 * login that has no hashing chosen yet hashes the same way.
	 */
	private static void storeAccount(String userName, String password) {
		AppConstants.currentUserId = userName;
		AppConstants.selfUser = userName;
		AppConstants.phoneNumber = userName;
		CallDatabase.setSetting("setings_phoneNumber", userName);
		CallDatabase.setSetting("setings_randomid", password);
		if (CallDatabase.getIntSetting(PASSWORD_HASHING) == 0)
			CallDatabase.setIntSetting(PASSWORD_HASHING, 2);
	}
}
