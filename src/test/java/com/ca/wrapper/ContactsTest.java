/*
 * Exercises CSClient's contact handling against a StubServer. Added contacts are stored locally,
 * and new numbers go to the server in batches. The server marks app users, deletions and blocks
 * reach it, and changes made while logged out are sent at the next login. DeviceContacts answers
 * the phone-contacts query so native contacts can be read. Results are checked in the server's
 * per-account state, in CallDatabase rows and in the update events Session collects, with
 * asynchronous results polled by await.
 */
package com.ca.wrapper;

import static com.ca.wrapper.Await.await;
import static com.ca.wrapper.Helpers.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;


import com.ca.Utils.CSEvents;
import com.ca.dao.CSContact;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;
import com.calbelia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Contacts through CSClient against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private static final String USER = "+15550001";
	private static final String FRIEND = "+15550002";

	private StubServer server;
	private int port;
	private final CSClient client = new CSClient();
	/**
	 * Filled by Session.listen in setUp with each contacts-updated event.
	 */
	private final List<Intent> contactEvents = new CopyOnWriteArrayList<>();

	/** The device's contacts: contact id, display name, number. */
	public static class DeviceContacts extends ContentProvider {
		/**
		 * Each row is contact id, display name and number. It is static because the provider
		 * instance is created by Robolectric, and cleared in setUp.
		 */
		static final List<String[]> ROWS = new CopyOnWriteArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Each row is built in the order the caller's projection asks for, finding each column
			// name's position in this list. Selection and sort order are ignored, so every row is
			// always returned.
			List<String> columns = Arrays.asList(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER);
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : ROWS) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = row[columns.indexOf(projection[i])];
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new StubServer(0);
		port = server.start();
		server.accounts().addActivated(USER, "secret");
		// FRIEND has an account so the server can report it as an app user.
		server.accounts().addActivated(FRIEND, "other");
		Session.listen(CSEvents.CSCONTACTS_CONTACTSUPDATED, contactEvents);
		DeviceContacts.ROWS.clear();
	}

	@After
	public void tearDown() throws Exception {
		Session.close(server);
	}

	private void connect() throws Exception {
		Session.connect(client, port);
	}

	private void login() throws Exception {
		Session.login(client, USER);
	}

	private static ArrayList<CSContact> contacts(String... numbers) {
		ArrayList<CSContact> list = new ArrayList<>();
		for (String number : numbers)
			list.add(new CSContact(number, "name " + number, 0, "id" + number));
		return list;
	}

	/** count numbers "+1415555" followed by four digits from first on. */
	private static String[] numbers(int first, int count) {
		String[] numbers = new String[count];
		for (int i = 0; i < count; i++)
			numbers[i] = String.format("+1415555%04d", first + i);
		return numbers;
	}

	private static Cursor contact(String number) {
		Cursor c = CallDatabase.getContactByNumber(number);
		// Fails with the number as message when no row exists, so callers always get a positioned
		// cursor.
		assertTrue(number, c.moveToFirst());
		return c;
	}

	private static int intColumn(String number, String column) {
		Cursor c = contact(number);
		try {
			return c.getInt(c.getColumnIndexOrThrow(column));
		} finally {
			c.close();
		}
	}

	private static boolean known(String number) {
		return count(CallDatabase.getContactByNumber(number)) > 0;
	}

	@Test
	public void addContactsSendsNewNumbersAndMarksAppUsers() throws Exception {
		connect();
		login();
		// 149 generated numbers plus FRIEND and USER make 151 entries; USER is the account's own
		// number and is skipped, leaving 150 for the server.
		ArrayList<CSContact> list = contacts(numbers(0, 149));
		list.addAll(contacts(FRIEND, USER));
		assertTrue(client.addContacts(list));
		await(() -> server.accounts().get(USER).contacts().size() == 150);
		assertFalse(server.accounts().get(USER).contacts().contains(USER));
		assertFalse(known(USER));

		await(() -> intColumn(FRIEND, "isAppContact") == 1);
		Cursor c = contact(FRIEND);
		assertEquals(FRIEND, c.getString(c.getColumnIndexOrThrow("contactsuserid")));
		c.close();
		// The last generated number, the end of the batch, is also inquired.
		await(() -> intColumn(numbers(148, 1)[0], "isacinquired") == 1);
		assertEquals(0, intColumn(numbers(0, 1)[0], "isAppContact"));
		await(() -> contactEvents.size() >= 150 + 2);

		// deleting: an unknown number is false; a known one leaves the server's contacts too
		assertFalse(client.deleteContact("+19999999999"));
		assertTrue(client.deleteContact(FRIEND));
		assertFalse(known(FRIEND));
		await(() -> !server.accounts().get(USER).contacts().contains(FRIEND));
	}

	@Test
	public void deleteWhileLoggedOutMarksTheContact() throws Exception {
		// Accepted without a connection; the row is stored but not yet inquired.
		assertTrue(client.addContacts(contacts(FRIEND)));
		assertEquals(0, intColumn(FRIEND, "isacinquired"));
		// While logged out the row is kept and marked with syncstatus 1 instead of being removed.
		assertTrue(client.deleteContact(FRIEND));
		assertEquals(1, intColumn(FRIEND, "syncstatus"));
	}

	/** An add and a delete made while logged out reach the server at the next login. */
	@Test
	public void changesWhileLoggedOutReachTheServerAtLogin() throws Exception {
		// the account keeps FRIEND, added from another device
		try (Peer otherDevice = new Peer(server, USER, "secret").login()) {
			otherDevice.send(MessageType.E_ADD_NUM_RQT, MessagingProto.Envelope.newBuilder().setAddNumRequest(
					MessagingProto.AddNumRequest.newBuilder().setHeader(otherDevice.header()).addNumbers(FRIEND)));
			otherDevice.next(MessageType.E_ADD_NUM_RSP);
		}
		assertTrue(client.addContacts(contacts(FRIEND, "+15550003")));
		assertTrue(client.deleteContact(FRIEND));
		connect();
		login();
		// At login the pending delete removes FRIEND from the server and from the local rows, and
		// the pending add reaches the server.
		await(() -> server.accounts().get(USER).contacts().equals(Collections.singleton("+15550003")));
		await(() -> !known(FRIEND) && intColumn("+15550003", "isacinquired") == 1);
	}

	@Test
	public void nativeContactsAreReadFromTheDevice() throws Exception {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// Formatted numbers are normalised to +1415555...; "123" cannot be, and never appears in
		// the results.
		DeviceContacts.ROWS.add(new String[] {"1", "Ann", "(415) 555-0101"});
		DeviceContacts.ROWS.add(new String[] {"2", "Friend", "+1 415.555.0102"});
		server.accounts().addActivated("+14155550102", "other");
		DeviceContacts.ROWS.add(new String[] {"3", "Bad", "123"});

		assertFalse(client.isnativeContactsCanbeRead());
		// Disabling returns true and leaves reading off.
		assertTrue(client.enableNativeContacts(false, 1));
		assertFalse(client.isnativeContactsCanbeRead());
		// logged out: enabled, but nothing is read
		assertTrue(client.enableNativeContacts(true, 1));
		assertTrue(client.isnativeContactsCanbeRead());
		// Refused while logged out; the sleep gives a wrongly started read time to show.
		assertFalse(client.syncNativeContacts(1));
		Thread.sleep(100);
		assertFalse(known("+14155550101"));

		connect();
		login();
		assertTrue(client.syncNativeContacts(1));
		await(() -> known("+14155550101") && known("+14155550102"));
		assertEquals("US", CallDatabase.getSetting("setings_region"));
		// Two numbers reach the server, not three, because the short one was dropped.
		await(() -> server.accounts().get(USER).contacts().size() == 2);
		await(() -> intColumn("+14155550102", "isAppContact") == 1);
		assertEquals(0, intColumn("+14155550101", "isAppContact"));
		assertEquals("1", CallDatabase.getSetting("setings_contactsread"));
	}

	@Test
	public void internationalFormat() {
		// Accepts a dialling code or a region code; a number too short to format gives null.
		assertEquals("+14155550100", client.getInternationalFormatNumber("+1 (415) 555-0100", "1"));
		assertEquals("+14155550100", client.getInternationalFormatNumber("(415) 555-0100", "US"));
		assertNull(client.getInternationalFormatNumber("12", "1"));
	}

	@Test
	public void blockAndUnblock() throws Exception {
		connect();
		login();
		assertTrue(client.blockUser(FRIEND));
		await(() -> server.accounts().get(USER).blocked().contains(FRIEND));
		// The block is also kept in the local blocked-numbers table.
		await(() -> count(CSDataProvider.getBlockedNumbersCursorByFilter("blocked_number", FRIEND)) == 1);
		assertTrue(client.unBlockUser(FRIEND));
		await(() -> server.accounts().get(USER).blocked().isEmpty());
		await(() -> count(CSDataProvider.getBlockedNumbersCursor()) == 0);
	}

	/**
	 * The rules addContacts rests on: batches of 100 of one contact type, known and own numbers
	 * skipped, nothing sent while logged out.
	 */
	@Test
	public void batchesSkipKnownAndOwnNumbersAndWaitForLogin() throws Exception {
		List<List<String>> added = new CopyOnWriteArrayList<>();
		List<List<String>> asked = new CopyOnWriteArrayList<>();
		List<String> custom = new CopyOnWriteArrayList<>();
		// Records each add batch and the numbers in it sent as custom contacts.
		server.handle(MessageType.E_ADD_NUM_RQT, (c, envelope) -> {
			MessagingProto.AddNumRequest request = envelope.getAddNumRequest();
			added.add(request.getNumbersList());
			for (int i = 0; i < request.getNumbersCount(); i++)
				if (request.getContactTypes(i) == MessagingProto.ContactType.E_CUSTOM_CONTACT)
					custom.add(request.getNumbers(i));
		});
		server.handle(MessageType.E_IS_APP_CONTACT_RQT,
				(c, envelope) -> asked.add(envelope.getIsAppContactRequest().getNumbersList()));
		connect();
		// logged out: stored, not sent
		ArrayList<CSContact> stored = contacts(numbers(0, 10));
		stored.add(new CSContact("+15550007", "custom", 1, "c7"));
		assertTrue(client.addContacts(stored));
		assertTrue(known(numbers(0, 1)[0]));

		login();
		// At login the held contacts go out as two batches, one per contact type, each followed by
		// an app-contact inquiry.
		await(() -> added.size() == 2 && asked.size() == 2);
		assertEquals(Collections.singletonList("+15550007"), custom);
		added.clear();
		asked.clear();
		// The first ten numbers are already known and USER is skipped. That leaves 250 ordinary
		// numbers in batches of 100, 100 and 50, plus one custom batch of 1, for 251 in all.
		ArrayList<CSContact> list = contacts(numbers(0, 260));
		list.addAll(contacts(USER));
		list.add(new CSContact("+15550008", "custom", 1, "c8"));
		assertTrue(client.addContacts(list));
		await(() -> added.size() == 4 && asked.size() == 4);
		List<Integer> sizes = new ArrayList<>();
		HashSet<String> sent = new HashSet<>();
		for (List<String> batch : added) {
			sizes.add(batch.size());
			sent.addAll(batch);
		}
		sizes.sort(null);
		assertEquals(Arrays.asList(1, 50, 100, 100), sizes);
		assertEquals(251, sent.size());
		assertEquals(Arrays.asList("+15550007", "+15550008"), custom);
		// Number 9 was stored at the first add; number 10 is the first new one.
		assertFalse(sent.contains(numbers(9, 1)[0]));
		assertTrue(sent.contains(numbers(10, 1)[0]));
		assertFalse(sent.contains(USER));
	}
}
