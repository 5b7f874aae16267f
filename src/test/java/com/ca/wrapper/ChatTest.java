/*
 * Drives CSChat end to end. Each test starts a StubServer with USER activated and logs a CSClient
 * in through Session. When a second party is needed, FRIEND logs in as a Peer that sends and reads
 * raw MessagingProto envelopes. Results are checked three ways: envelopes the peer or server
 * receives, chat and contact rows read through CallDatabase, and intents caught by ChatReceiver.
 * Server traffic arrives on other threads, so state changes are polled with await rather than
 * asserted at once.
 */
package com.ca.wrapper;

import static com.ca.wrapper.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import com.ca.Utils.CSExplicitEvents;
import com.ca.dao.CSChatContact;
import com.ca.dao.CSExplicitEventReceivers;
import com.ca.dao.CSLocation;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.ChatMessageType;
import com.calbelia.protocol.MessagingProto.MessageType;
import com.calbelia.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Chat and SMS through CSChat against the server stand-in, with a second user as a {@link Peer}. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * The logged-in account; every Session.login here uses it, and incoming messages are addressed
	 * to it.
	 */
	private static final String USER = "+15550001";
	private static final String FRIEND = "+15550002";
	/**
	 * Unknown to the client until storeGroup writes its row, and unknown to the server until
	 * server.groups() lists its members.
	 */
	private static final String GROUP = "group-1";

	private StubServer server;
	/**
	 * Chosen by the server because it is built with port 0; Session.connect dials it.
	 */
	private int port;
	/**
	 * Null in tests that need no second user, so tearDown closes it only when set.
	 */
	private Peer peer;
	private final CSClient client = new CSClient();
	/**
	 * Holds no reference to client, yet its sends succeed only after client has connected and
	 * logged in (see refusalsAndLimits), so the two act on shared session state.
	 */
	private final CSChat chat = new CSChat();

	/** The app's receiver of the CSChatReceiver event. */
	public static class ChatReceiver extends BroadcastReceiver {
		/**
		 * Static so every ChatReceiver instance appends to one list. It is copy-on-write so the
		 * test can poll it while deliveries append. setUp clears it so each test counts from zero.
		 */
		static final List<Intent> RECEIVED = new CopyOnWriteArrayList<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			RECEIVED.add(intent);
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new StubServer(0);
		// start returns the port actually bound, which loggedIn and Peer need.
		port = server.start();
		server.accounts().addActivated(USER, "secret");
		ChatReceiver.RECEIVED.clear();
		// One filter takes both the chat and the SMS actions, so a single list sees both kinds of
		// event; the SMS test tells them apart by arrival order.
		IntentFilter filter = new IntentFilter(CSExplicitEvents.CSChatReceiver);
		filter.addAction(CSExplicitEvents.CSSmsReceiver);
		RuntimeEnvironment.getApplication().registerReceiver(new ChatReceiver(), filter);
	}

	@After
	public void tearDown() throws Exception {
		if (peer != null)
			peer.close();
		// Runs even when peer.close throws nothing, after the peer, so the server outlives every
		// connection to it.
		Session.close(server);
	}

	/**
	 * Connect must come first because login runs over the open connection.
	 */
	private void loggedIn() throws Exception {
		Session.connect(client, port);
		Session.login(client, USER);
	}

	private void registerChatReceiver() {
		// Names ChatReceiver in the third slot, which ClientSettingsTest shows is the chat
		// receiver, and leaves the other slots empty. answersReceiptsAndStatusRules skips this
		// call and sees no announcement.
		assertTrue(client.registerExplicitEventReceivers(new CSExplicitEventReceivers("", "", ChatReceiver.class.getName(), "", "")));
	}

	/** A group row as the group requests store it. */
	private static void storeGroup(String groupId) {
		// Writes straight into the client's database file instead of going through CallDatabase.
		// The handle is closed in finally so it never stays open beside the client's own. A group
		// read receipt is refused until such a row exists.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("calldatabase.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			ContentValues row = new ContentValues();
			row.put("group_id", groupId);
			row.put("group_name", "friends");
			db.insert("chatgroups", null, row);
		} finally {
			db.close();
		}
	}

	/**
	 * Gives getPresence and incoming typing a row to update; contactStatus reads null for a number
	 * never stored.
	 */
	private static void storeContact(String number) {
		ContentValues row = new ContentValues();
		row.put("contact_name", "name " + number);
		row.put("contact_number", number);
		CallDatabase.insertContact(row);
	}

	/**
	 * Returns the first matching row's column as text, or null when no chat has that id, so a
	 * deleted or never-stored message reads null.
	 */
	private static String chatColumn(String chatId, String column) {
		Cursor c = CallDatabase.queryChats("chat_id", chatId);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		} finally {
			c.close();
		}
	}

	private static int status(String chatId) {
		String status = chatColumn(chatId, "status");
		// -1 marks a missing row, kept apart from the stored values 0, 2 and 5 the tests expect; a
		// stored "2" parses to 2.
		return status == null ? -1 : Integer.parseInt(status);
	}

	private static String contactStatus(String number) {
		Cursor c = CallDatabase.getContactByNumber(number);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("contactstatus")) : null;
		} finally {
			c.close();
		}
	}

	/** A chat message from the peer to this user. */
	private MessagingProto.Envelope.Builder chatFromPeer(String chatId, String content, ChatMessageType type) {
		// Uses the peer's own header so the client sees FRIEND as sender. Every such message
		// reuses transaction id 1000, so only chatId tells the stored rows apart.
		return MessagingProto.Envelope.newBuilder().setChatRequest(MessagingProto.ChatRequest.newBuilder().setHeader(peer.header())
				.setDestination(USER).setChatId(chatId).setTransactionId(1000).setMessageType(type).setContent(content));
	}

	@Test
	public void chatWithAUserAndAGroup() throws Exception {
		loggedIn();
		peer = new Peer(server, FRIEND, "other").login();
		// Registered before the peer sends anything, so the first incoming chat is announced.
		registerChatReceiver();

		// to a user: the peer gets it; its delivery report marks the stored row delivered
		assertTrue(chat.sendMessage(FRIEND, "hello", false));
		// The client makes up the chat id. The test takes it from the peer's copy and uses it to
		// find the sender's row, which starts at 0.
		MessagingProto.ChatRequest sent = peer.next(MessageType.E_CHAT_RQT).getChatRequest();
		assertEquals(USER, sent.getHeader().getUserId());
		assertEquals("hello", sent.getContent());
		assertEquals(0, status(sent.getChatId()));
		// The peer acknowledges with the client's chat id as message id. The polling waits for the
		// row to move from 0 to 2.
		peer.send(MessageType.E_CHAT_DELIVERY_RQT, MessagingProto.Envelope.newBuilder().setChatDeliveryRequest(
				MessagingProto.ChatDeliveryRequest.newBuilder().setHeader(peer.header()).setPhoneNumber(USER).setMessageId(sent.getChatId())));
		await(() -> status(sent.getChatId()) == 2);

		// to a group: only a group this user has
		assertFalse(chat.sendMessage(GROUP, "hi all", true));
		storeGroup(GROUP);
		// FRIEND must be a listed member for the peer to receive the group message below.
		server.groups().put(GROUP, Arrays.asList(USER, FRIEND));
		assertTrue(chat.sendMessage(GROUP, "hi all", true));
		MessagingProto.GroupChatRequest groupSent = peer.next(MessageType.E_GROUP_CHAT_RQT).getGroupChatRequest();
		assertEquals(GROUP, groupSent.getGroupId());
		assertEquals("hi all", groupSent.getContent());

		// from the peer: stored, reported delivered and announced to the registered receiver
		peer.send(MessageType.E_CHAT_RQT, chatFromPeer("c-1", "hi back", ChatMessageType.E_TEXT));
		// The client answers an incoming chat with a delivery report carrying the same chat id and
		// its own user id in the header.
		MessagingProto.ChatDeliveryRequest delivered = peer.next(MessageType.E_CHAT_DELIVERY_RQT).getChatDeliveryRequest();
		assertEquals("c-1", delivered.getMessageId());
		assertEquals(USER, delivered.getHeader().getUserId());
		assertEquals("hi back", chatColumn("c-1", "message"));
		assertEquals(FRIEND, chatColumn("c-1", "destination_number"));
		// Stored as text; "0" marks a received message, as opposed to one this user sent.
		assertEquals("0", chatColumn("c-1", "isSender"));
		// The announcement comes later than storage, so it is polled. The intent carries the chat
		// id under chatid and the sender under number.
		await(() -> ChatReceiver.RECEIVED.size() == 1);
		assertEquals("c-1", ChatReceiver.RECEIVED.get(0).getStringExtra("chatid"));
		assertEquals(FRIEND, ChatReceiver.RECEIVED.get(0).getStringExtra("number"));
		// a message longer than one 16384-byte read of the link arrives whole
		String longText = "x".repeat(20000);
		peer.send(MessageType.E_CHAT_RQT, chatFromPeer("c-long", longText, ChatMessageType.E_TEXT));
		// The delivery report for c-long shows the envelope was parsed once its pieces were
		// joined.
		assertEquals("c-long", peer.next(MessageType.E_CHAT_DELIVERY_RQT).getChatDeliveryRequest().getMessageId());
		// An outgoing text is cut at 16000 characters (see refusalsAndLimits), but this incoming
		// 20000-character text is stored whole.
		assertEquals(longText, chatColumn("c-long", "message"));

		// read receipt: the row reads read, the peer is told
		assertTrue(chat.sendReadReceipt("c-1"));
		assertEquals(5, status("c-1"));
		assertEquals("c-1", peer.next(MessageType.E_CHAT_READ_RQT).getChatReadRequest().getMessageId());

		// typing and presence
		chat.sendIsTyping(FRIEND, false, true);
		MessagingProto.IsTypingRequest typing = peer.next(MessageType.E_IS_TYPING_RQT).getIsTypingRequest();
		assertTrue(typing.getIsTyping());
		assertEquals(FRIEND, typing.getDestination());
		storeContact(FRIEND);
		storeContact("+15550009");
		assertTrue(chat.getPresence(Arrays.asList(FRIEND, "+15550009")));
		// FRIEND reads online because its peer is logged in; the other number has no session and
		// reads offline. Both rows were stored first so the answer has rows to land in.
		await(() -> "online".equals(contactStatus(FRIEND)) && "offline".equals(contactStatus("+15550009")));

		// a location: sent as its JSON, read back from the sent row and from the peer's copy
		assertTrue(chat.sendLocation(FRIEND, new CSLocation(51.5, -0.125, "London"), false));
		MessagingProto.ChatRequest location = peer.next(MessageType.E_CHAT_RQT).getChatRequest();
		assertEquals(ChatMessageType.E_LOCATION, location.getMessageType());
		// Parsed back from the sender's own stored row, which holds the JSON that was sent.
		CSLocation back = chat.getLocationFromChatID(location.getChatId());
		assertEquals(51.5, back.getLat(), 0);
		assertEquals(-0.125, back.getLng(), 0);
		assertEquals("London", back.getAddress());
		// The peer sends the same JSON back as its own message, which checks the received-row path
		// too; storage is asynchronous, hence the polling.
		peer.send(MessageType.E_CHAT_RQT, chatFromPeer("c-2", location.getContent(), ChatMessageType.E_LOCATION));
		await(() -> chatColumn("c-2", "message") != null);
		assertEquals("London", chat.getLocationFromChatID("c-2").getAddress());

		// a contact card the same way
		assertTrue(chat.sendContact(FRIEND, new CSChatContact("Ann", Arrays.asList("+1555", "+1666"), Arrays.asList("home", "work")), false));
		MessagingProto.ChatRequest card = peer.next(MessageType.E_CHAT_RQT).getChatRequest();
		assertEquals(ChatMessageType.E_CONTACT, card.getMessageType());
		CSChatContact ann = chat.getContactFromChatID(card.getChatId());
		assertEquals("Ann", ann.getName());
		assertEquals(Arrays.asList("+1555", "+1666"), ann.getNumbers());
		assertEquals(Arrays.asList("home", "work"), ann.getLabels());

		// delete by a filter
		assertTrue(chat.deleteChatMessagebyfilter("c-1", "chat_id"));
		assertNull(chatColumn("c-1", "message"));
		assertFalse(chat.deleteChatMessagebyfilter("c-1", "chat_id"));

		JSONObject directories = chat.getDirectoryListing().getJSONObject(AppConstants.DIRECTORY_LISTING_KEY);
		assertEquals("[\"Sent\",\"Received\"]", directories.getJSONArray("Images").toString());
		assertEquals("[\"Sent\",\"Received\"]", directories.getJSONArray("Documents").toString());
		// Thumbnails has no subfolders and reads as an empty string, not an empty array.
		assertEquals("", directories.getString("Thumbnails"));
	}

	@Test
	public void smsReachesTheGatewayCutAt16000Characters() throws Exception {
		loggedIn();
		// 16005 letters cycling a to z, so the cut point shows in the content and not only in the
		// length.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 16005; i++)
			text.append((char) ('a' + i % 26));
		// The last argument reaches the gateway as the SMS message id.
		assertTrue(chat.sendSMS("+447700900123", "demo", text.toString(), "req-1"));
		await(() -> server.sms().size() == 1);
		MessagingProto.SmsRequest sms = server.sms().get(0);
		// Exactly the first 16000 characters arrive; the last five are dropped.
		assertEquals(text.substring(0, 16000), sms.getMessage());
		assertEquals("+447700900123", sms.getDestination());
		assertEquals("req-1", sms.getMessageId());
		assertEquals(USER, sms.getHeader().getUserId());
	}

	@Test
	public void smsStatusAndAnIncomingSmsReachTheSmsReceiver() throws Exception {
		loggedIn();
		// Eight-argument form with the SMS receiver in the last slot and the chat slot empty.
		client.registerExplicitEventReceivers(new CSExplicitEventReceivers("", "", "", "", "", "", "", ChatReceiver.class.getName()));
		assertTrue(chat.sendSMS("+447700900123", "demo", "hi", "req-2"));
		// The first intent is the gateway's answer to req-2, with status 200 and the request id
		// under sSmsId.
		await(() -> ChatReceiver.RECEIVED.size() == 1);
		assertEquals("req-2", ChatReceiver.RECEIVED.get(0).getStringExtra("sSmsId"));
		assertEquals(200, ChatReceiver.RECEIVED.get(0).getIntExtra("status", 0));

		// deliverSms returns the id the server gave the incoming SMS, which must come back
		// unchanged as the second intent.
		String smsId = server.deliverSms("+447700900123", USER, "hi back");
		await(() -> ChatReceiver.RECEIVED.size() == 2);
		Intent sms = ChatReceiver.RECEIVED.get(1);
		assertEquals(smsId, sms.getStringExtra("sSmsId"));
		assertEquals("hi back", sms.getStringExtra("sMessage"));
		assertEquals("+447700900123", sms.getStringExtra("sFromNumber"));
		assertEquals(USER, sms.getStringExtra("sDstMobNu"));
	}

	// ---- the rules these rest on ----

	/** The stand-in holds messages for a user who is not logged in and delivers them at login. */
	@Test
	public void messagesWaitForTheAddresseesLogin() throws Exception {
		loggedIn();
		assertTrue(chat.sendMessage(FRIEND, "first", false));
		assertTrue(chat.sendMessage(FRIEND, "second", false));
		// Created but not logged in, so FRIEND has no session yet.
		peer = new Peer(server, FRIEND, "other");
		// Gives any early delivery time to show up before the empty check.
		Thread.sleep(300);
		assertTrue(peer.received(MessageType.E_CHAT_RQT).isEmpty());
		peer.login();
		// A set, because the order in which held messages are released is not asserted.
		Set<String> contents = new HashSet<>();
		contents.add(peer.next(MessageType.E_CHAT_RQT).getChatRequest().getContent());
		contents.add(peer.next(MessageType.E_CHAT_RQT).getChatRequest().getContent());
		assertEquals(new HashSet<>(Arrays.asList("first", "second")), contents);
	}

	/**
	 * Incoming messages are answered with their responses; receipts only for received messages,
	 * group ones only for a group this user has, addressed to the sender; a report never lowers a
	 * row's status.
	 */
	@Test
	public void answersReceiptsAndStatusRules() throws Exception {
		List<MessageType> answers = new CopyOnWriteArrayList<>();
		// Each handler records the client's response envelope of one type; the lambda captures its
		// own loop variable.
		for (MessageType type : new MessageType[] {MessageType.E_CHAT_RSP, MessageType.E_GROUP_CHAT_RSP,
				MessageType.E_CHAT_DELIVERY_RSP, MessageType.E_CHAT_READ_RSP})
			server.handle(type, (c, envelope) -> answers.add(type));
		loggedIn();
		peer = new Peer(server, FRIEND, "other").login();
		server.groups().put(GROUP, Arrays.asList(USER, FRIEND));

		// no receiver registered: stored, answered, not announced
		peer.send(MessageType.E_CHAT_RQT, chatFromPeer("c-1", "hi", ChatMessageType.E_TEXT));
		peer.next(MessageType.E_CHAT_DELIVERY_RQT);
		await(() -> answers.contains(MessageType.E_CHAT_RSP));
		// No await is needed for the row: it already reads 2 once the client's response has
		// reached the server.
		assertEquals(2, status("c-1"));
		assertTrue(ChatReceiver.RECEIVED.isEmpty());

		// read receipts: not for an unknown chat nor for a sent message
		assertFalse(chat.sendReadReceipt("none"));
		assertTrue(chat.sendMessage(FRIEND, "mine", false));
		String mine = peer.next(MessageType.E_CHAT_RQT).getChatRequest().getChatId();
		// Refused because this user is the sender of that chat.
		assertFalse(chat.sendReadReceipt(mine));

		// read, then a late delivery report: stays read
		peer.send(MessageType.E_CHAT_READ_RQT, MessagingProto.Envelope.newBuilder().setChatReadRequest(
				MessagingProto.ChatReadRequest.newBuilder().setHeader(peer.header()).setPhoneNumber(USER).setMessageId(mine)));
		peer.send(MessageType.E_CHAT_DELIVERY_RQT, MessagingProto.Envelope.newBuilder().setChatDeliveryRequest(
				MessagingProto.ChatDeliveryRequest.newBuilder().setHeader(peer.header()).setPhoneNumber(USER).setMessageId(mine)));
		await(() -> answers.contains(MessageType.E_CHAT_READ_RSP) && answers.contains(MessageType.E_CHAT_DELIVERY_RSP));
		assertEquals(5, status(mine));

		// a group message: stored with its group, answered, reported delivered to its sender
		peer.send(MessageType.E_GROUP_CHAT_RQT, MessagingProto.Envelope.newBuilder().setGroupChatRequest(
				MessagingProto.GroupChatRequest.newBuilder().setHeader(peer.header()).setGroupId(GROUP).setChatId("g-1")
						.setTransactionId(1000).setMessageType(ChatMessageType.E_TEXT).setContent("to all")));
		MessagingProto.GroupChatDeliveryRequest groupDelivered = peer.next(MessageType.E_GROUP_CHAT_DELIVERY_RQT)
				.getGroupChatDeliveryRequest();
		// The group delivery report names the chat id as message bid and is addressed to FRIEND,
		// the sender.
		assertEquals("g-1", groupDelivered.getMessageBid());
		assertEquals(FRIEND, groupDelivered.getUserId());
		await(() -> answers.contains(MessageType.E_GROUP_CHAT_RSP));
		assertEquals(GROUP, chatColumn("g-1", "destination_groupid"));
		assertEquals("1", chatColumn("g-1", "isGroupMessage"));

		// its read receipt needs the group, and goes to the sender
		assertFalse(chat.sendReadReceipt("g-1"));
		// The refused receipt left the row at 2, so a refusal makes no partial update.
		assertEquals(2, status("g-1"));
		storeGroup(GROUP);
		assertTrue(chat.sendReadReceipt("g-1"));
		MessagingProto.GroupChatReadRequest groupRead = peer.next(MessageType.E_GROUP_CHAT_READ_RQT).getGroupChatReadRequest();
		assertEquals("g-1", groupRead.getMessageBid());
		assertEquals(GROUP, groupRead.getGroupId());

		// the group's reports on this user's group message
		assertTrue(chat.sendMessage(GROUP, "to the group", true));
		String groupMessage = peer.next(MessageType.E_GROUP_CHAT_RQT).getGroupChatRequest().getChatId();
		peer.send(MessageType.E_GROUP_CHAT_DELIVERY_RQT, MessagingProto.Envelope.newBuilder().setGroupChatDeliveryRequest(
				MessagingProto.GroupChatDeliveryRequest.newBuilder().setHeader(peer.header()).setUserId(USER).setGroupId(GROUP)
						.setMessageBid(groupMessage)));
		// The sender's row moves from 0 to 2 on the group's delivery report, then to 5 on its read
		// report.
		await(() -> status(groupMessage) == 2);
		peer.send(MessageType.E_GROUP_CHAT_READ_RQT, MessagingProto.Envelope.newBuilder().setGroupChatReadRequest(
				MessagingProto.GroupChatReadRequest.newBuilder().setHeader(peer.header()).setUserId(USER).setGroupId(GROUP)
						.setMessageBid(groupMessage)));
		await(() -> status(groupMessage) == 5);
	}

	/** Each member's reports on this user's group message are kept per member: two members, two rows. */
	@Test
	public void groupReceiptsPerMember() throws Exception {
		loggedIn();
		peer = new Peer(server, FRIEND, "other").login();
		// try-with-resources closes the third member; tearDown closes peer.
		try (Peer third = new Peer(server, "+15550003", "third").login()) {
			server.groups().put(GROUP, Arrays.asList(USER, FRIEND, third.userId));
			storeGroup(GROUP);
			assertTrue(chat.sendMessage(GROUP, "to both", true));
			String chatId = peer.next(MessageType.E_GROUP_CHAT_RQT).getGroupChatRequest().getChatId();
			// Only FRIEND reports delivery, yet both members read, and both rows end at 5.
			peer.send(MessageType.E_GROUP_CHAT_DELIVERY_RQT, MessagingProto.Envelope.newBuilder().setGroupChatDeliveryRequest(
					MessagingProto.GroupChatDeliveryRequest.newBuilder().setHeader(peer.header()).setUserId(USER).setGroupId(GROUP)
							.setMessageBid(chatId)));
			for (Peer member : Arrays.asList(peer, third))
				member.send(MessageType.E_GROUP_CHAT_READ_RQT, MessagingProto.Envelope.newBuilder().setGroupChatReadRequest(
						MessagingProto.GroupChatReadRequest.newBuilder().setHeader(member.header()).setUserId(USER).setGroupId(GROUP)
								.setMessageBid(chatId)));
			// Each row is written as group, member and status joined by spaces, the same form
			// receipts builds.
			Set<String> expected = new HashSet<>(Arrays.asList(GROUP + " " + FRIEND + " 5", GROUP + " " + third.userId + " 5"));
			await(() -> expected.equals(receipts(chatId)));
		}
	}

	/** The group message info rows of a chat: group id, member number and status. */
	private static Set<String> receipts(String chatId) {
		// Every row for the chat goes into a set, so order is ignored and identical rows collapse
		// into one.
		Set<String> rows = new HashSet<>();
		Cursor c = CSDataProvider.getGroupChatMessageInfoCursorByFilter("chat_id", chatId);
		try {
			while (c.moveToNext())
				rows.add(c.getString(c.getColumnIndexOrThrow("group_id")) + " " + c.getString(c.getColumnIndexOrThrow("contact_number"))
						+ " " + c.getString(c.getColumnIndexOrThrow("status")));
		} finally {
			c.close();
		}
		return rows;
	}

	/** The peer's typing is kept in its contact row; group typing goes to the group's other members. */
	@Test
	public void typingBothWays() throws Exception {
		List<MessageType> answers = new CopyOnWriteArrayList<>();
		// Counts the client's answers to the two typing requests below.
		server.handle(MessageType.E_IS_TYPING_RSP, (c, envelope) -> answers.add(MessageType.E_IS_TYPING_RSP));
		loggedIn();
		peer = new Peer(server, FRIEND, "other").login();
		storeContact(FRIEND);
		peer.send(MessageType.E_IS_TYPING_RQT, MessagingProto.Envelope.newBuilder().setIsTypingRequest(
				MessagingProto.IsTypingRequest.newBuilder().setHeader(peer.header()).setDestination(USER).setIsTyping(true)));
		// A typing request with true sets the contact's status to typing; false then sets it to
		// online.
		await(() -> "typing".equals(contactStatus(FRIEND)));
		peer.send(MessageType.E_IS_TYPING_RQT, MessagingProto.Envelope.newBuilder().setIsTypingRequest(
				MessagingProto.IsTypingRequest.newBuilder().setHeader(peer.header()).setDestination(USER).setIsTyping(false)));
		await(() -> "online".equals(contactStatus(FRIEND)));
		await(() -> answers.size() == 2);

		server.groups().put(GROUP, Arrays.asList(USER, FRIEND));
		// The group flag is set. The server passes the request to the other members, and the group
		// id arrives both as call id and as destination.
		chat.sendIsTyping(GROUP, true, true);
		MessagingProto.IsTypingRequest typing = peer.next(MessageType.E_IS_TYPING_RQT).getIsTypingRequest();
		assertEquals(GROUP, typing.getCallId());
		assertEquals(GROUP, typing.getDestination());
	}

	/** Sends are refused while logged out or offline and for bad input; long texts are cut; unknown rows read null. */
	@Test
	public void refusalsAndLimits() throws Exception {
		// no connection
		assertFalse(chat.sendMessage(FRIEND, "hi", false));
		// Each send refuses without a connection, and both lookups read null for an id that was
		// never stored.
		assertFalse(chat.getPresence(Collections.singletonList(FRIEND)));
		assertFalse(chat.sendSMS(FRIEND, "", "hi", "r"));
		assertNull(chat.getLocationFromChatID("none"));
		assertNull(chat.getContactFromChatID("none"));

		loggedIn();
		peer = new Peer(server, FRIEND, "other").login();
		// A null text, a null latitude and a group location with no local group row are each
		// refused even though the client is logged in.
		assertFalse(chat.sendMessage(FRIEND, null, false));
		assertFalse(chat.sendLocation(FRIEND, new CSLocation(null, 1.0, "x"), false));
		assertFalse(chat.sendLocation(GROUP, new CSLocation(1.0, 1.0, "x"), true));
		StringBuilder text = new StringBuilder();
		// 16001 characters, one over the limit.
		for (int i = 0; i < 16001; i++)
			text.append('m');
		assertTrue(chat.sendMessage(FRIEND, text.toString(), false));
		String chatId = peer.next(MessageType.E_CHAT_RQT).getChatRequest().getChatId();
		// The stored row holds 16000 characters, so the cut happens before storage.
		assertEquals(16000, chatColumn(chatId, "message").length());
		// a text message is no location or contact card
		assertNull(chat.getLocationFromChatID(chatId));
		assertNull(chat.getContactFromChatID(chatId));

		// the gateway answers an SMS; the client acknowledges the status; non-ASCII text is unicode
		List<String> acknowledged = new CopyOnWriteArrayList<>();
		// Records the message id of each status acknowledgement the client sends.
		server.handle(MessageType.E_SMS_STATUS_RSP, (c, envelope) -> acknowledged.add(envelope.getSmsStatusResponse().getMessageId()));
		assertTrue(chat.sendSMS("+447700900123", "demo", "héllo", "req-2"));
		await(() -> acknowledged.contains("req-2"));
		// This test's server is fresh, so get(0) is the héllo request; its non-ASCII letter sets
		// the unicode flag.
		assertTrue(server.sms().get(0).getIsUnicode());
	}
}
