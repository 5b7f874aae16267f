/*
 * Robolectric tests that write rows through CallDatabase's own insert and setting methods, then
 * read, filter, update and delete them through CSDataProvider and CSCustomApis, asserting counts,
 * row order and column values. Each test starts from the state setUp leaves: the shared
 * application context points at Robolectric's application and no forced logout is pending. The
 * column helper drains and closes every cursor a test opens. The contact and chat helpers shorten
 * the long writer signatures.
 */
package com.ca.wrapper;

import static com.ca.wrapper.Helpers.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.ca.custom.CSCustomApis;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.MessagingProto.ChatMessageType;
import com.calbelia.services.CACommonService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** CSDataProvider and CSCustomApis on rows written through CallDatabase's own writers. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	@Before
	public void setUp() {
		// Both fields are static and outlive a single test, so they are reset here;
		// settingsRoundTripAndLoginFlag depends on forceLogout starting false.
		CACommonService.appContext = RuntimeEnvironment.getApplication();
		AppConstants.forceLogout = false;
	}

	/**
	 * Returns one named column from every row as strings, in cursor order; an empty cursor gives
	 * an empty list. The finally block closes the cursor even when getColumnIndexOrThrow throws on
	 * an unknown column name.
	 */
	private static List<String> column(Cursor c, String name) {
		List<String> out = new ArrayList<>();
		try {
			while (c.moveToNext())
				out.add(c.getString(c.getColumnIndexOrThrow(name)));
		} finally {
			c.close();
		}
		return out;
	}

	/**
	 * An isAppContact of 1 is what puts a row in getAppContactsCursor, as
	 * contactsAndChatsAreSearched expects for Alice but not Bob.
	 */
	private static void contact(String name, String number, int isAppContact) {
		ContentValues cv = new ContentValues();
		cv.put("contact_name", name);
		cv.put("contact_number", number);
		cv.put("isAppContact", isAppContact);
		CallDatabase.insertContact(cv);
	}

	/**
	 * The helper takes isSender before status, but insertChatMessage takes status before isSender,
	 * so the two are swapped in the call. The time is always the current clock.
	 */
	private static void chat(String id, String text, int isSender, int status, String number, int type) {
		CallDatabase.insertChatMessage(id, text, System.currentTimeMillis(), status, isSender, 0, number, "", type,
				"", "", "", "", 0L, false);
	}

	@Test
	public void promotionalMessagesAreListedFilteredUpdatedAndDeleted() {
		// Two of the three messages have type "text", so the type filter below should return
		// exactly first and second, in insert order.
		CallDatabase.insertPromotionalMessage("p1", "api", "text", "first", "0");
		CallDatabase.insertPromotionalMessage("p2", "api", "text", "second", "0");
		CallDatabase.insertPromotionalMessage("p3", "api", "link", "third", "0");
		assertEquals(3, count(new CSCustomApis().getPromotionalMessageCursor()));
		assertEquals(List.of("first", "second"),
				column(CSCustomApis.getPromotionalMessageByFilter("promotionalmessagetype", "text"), "promotionalmessagemessage"));

		// The update method works by row id, so p2's _id is looked up first.
		String rowId = column(CSCustomApis.getPromotionalMessageByFilter("promotionalmessageid", "p2"), "_id").get(0);
		CSCustomApis.updatePromotionalMessageByFilterByRowId("promotionalmessageusernotified", "1", rowId);
		assertEquals(List.of("p2"),
				column(CSCustomApis.getPromotionalMessageByFilter("promotionalmessageusernotified", "1"), "promotionalmessageid"));

		// Position 0 is the first row in cursor order, here p1, which leaves p2 and p3.
		CSCustomApis.deletePromotionalMessageByPosition(0);
		assertEquals(List.of("p2", "p3"), column(new CSCustomApis().getPromotionalMessageCursor(), "promotionalmessageid"));
		CSCustomApis.deletePromotionalMessagebyfilter("promotionalmessagetype", "link");
		assertEquals(List.of("p2"), column(new CSCustomApis().getPromotionalMessageCursor(), "promotionalmessageid"));
		CSCustomApis.deleteAllPromotionalMessages();
		assertEquals(0, count(new CSCustomApis().getPromotionalMessageCursor()));
		// After deleteAllPromotionalMessages, getallurls is also expected to come back empty.
		assertEquals(0, count(CSCustomApis.getallurls()));
	}

	@Test
	public void deletingAPositionPastTheEndKeepsEveryMessage() {
		CallDatabase.insertPromotionalMessage("p1", "api", "text", "first", "0");
		// With one row, only position 0 exists, so deleting position 1 must leave the row in
		// place.
		CSCustomApis.deletePromotionalMessageByPosition(1);
		assertEquals(1, count(new CSCustomApis().getPromotionalMessageCursor()));
	}

	@Test
	public void callLogIsGroupedAndFiltered() {
		CallDatabase.insertCallLog("Ann", "111", "OUTGOING AUDIO CALL", 1000L, "5", "", "c1");
		CallDatabase.insertCallLog("Ann", "111", "INCOMING AUDIO CALL", 2000L, "7", "", "c2");
		CallDatabase.insertCallLog("Ann", "111", "OUTGOING VIDEO CALL", 3000L, "9", "", "c3");
		// Bob's call is three days of milliseconds after the epoch (86,400,000 × 3 = 259,200,000),
		// later than all of Ann's calls, which fall within seconds of each other.
		CallDatabase.insertCallLog("Bob", "222", "MISSED AUDIO CALL", 86_400_000L * 3, "0", "", "c4");

		assertEquals(4, count(CSDataProvider.getCallLogCursor()));
		// One row per number, with the number of the latest call first.
		assertEquals(List.of("222", "111"), column(CSDataProvider.getCallLogCursorGroupedByNumber(), "calllog_number"));
		// The expected counts 1, 2, 1 only work if OUTGOING AUDIO and OUTGOING VIDEO share one
		// group (2). Ann's INCOMING call and Bob's MISSED call each form a group of 1.
		assertEquals(List.of("1", "2", "1"), column(CSDataProvider.getCallLogCursorGroupedByNumberAndDirection(), "calllog_count"));
		// Ann's three calls share one date and Bob's single call forms its own group, so there are
		// two groups.
		assertEquals(2, count(CSDataProvider.getCallLogCursorGroupedByNumberAndDate()));
		// The lower-case "bo" is expected to match the name Bob.
		assertEquals(List.of("c4"), column(CSDataProvider.getSearchInCalllogNamesCursor("bo"), "calllog_callid"));

		assertEquals(List.of("c1", "c2", "c3"), column(CSDataProvider.getCallLogCursorByFilter("calllog_number", "111"), "calllog_callid"));
		assertEquals(List.of("c3"), column(CSDataProvider.getCallLogCursorByTwoFilters("calllog_number", "111",
				"calllog_type", "OUTGOING VIDEO CALL"), "calllog_callid"));
		// Matching the int 7 against the duration "7" written as a string by insertCallLog is
		// expected to find c2.
		assertEquals(List.of("c2"), column(CSDataProvider.getCallLogCursorByThreeFilters("calllog_number", "111",
				"calllog_name", "Ann", "calllog_duration", 7), "calllog_callid"));
		// This is an OR across two columns: c1 matches on call id and c4 matches on name.
		assertEquals(List.of("c1", "c4"), column(CSDataProvider.getCallLogCursorEitherByTwofilters("calllog_callid", "c1",
				"calllog_name", "Bob"), "calllog_callid"));

		CSDataProvider.updateCallLogbyCallidAndFilter("c1", "calllog_duration", 42);
		// The column name callog_caller_location is used as it stands in the table.
		CSDataProvider.updateCallLogCursorBycallIdandFilter("c2", "callog_caller_location", "here");
		assertEquals(List.of("c1"), column(CSDataProvider.getCallLogCursorByFilter("calllog_duration", 42), "calllog_callid"));
		assertEquals(List.of("here"), column(CSDataProvider.getCallLogCursorByFilter("calllog_callid", "c2"), "callog_caller_location"));

		CSDataProvider.deleteCallLogByFilter("calllog_number", "222");
		// deleteCallLogByRowId takes an int, so the string _id is parsed first.
		int rowId = Integer.parseInt(column(CSDataProvider.getCallLogCursorByFilter("calllog_callid", "c1"), "_id").get(0));
		CSDataProvider.deleteCallLogByRowId(rowId);
		// The number filter removed c4 and the row-id delete removed c1.
		assertEquals(List.of("c2", "c3"), column(CSDataProvider.getCallLogCursorByFilter("calllog_number", "111"), "calllog_callid"));
		CSDataProvider.deleteAllCallLog();
		assertEquals(0, count(CSDataProvider.getCallLogCursor()));
	}

	@Test
	public void contactsAndChatsAreSearched() {
		contact("Alice", "+4411", 1);
		contact("Bob", "+4422", 0);
		assertEquals(List.of("Alice", "Bob"), column(CSDataProvider.getContactsCursor(), "contact_name"));
		assertEquals(List.of("Alice"), column(CSDataProvider.getAppContactsCursor(), "contact_name"));
		// "22" matches through Bob's number +4422.
		assertEquals(List.of("Bob"), column(CSDataProvider.getSearchContactsCursor("22"), "contact_name"));
		// Bob is not an app contact, so the app-contact search finds nothing.
		assertEquals(0, count(CSDataProvider.getSearchAppContactsCursor("bob")));

		// m1 is sent (isSender 1), while m2 and m3 are received.
		chat("m1", "hello there", 1, 1, "+4411", ChatMessageType.E_TEXT.ordinal());
		chat("m2", "photo", 0, 0, "+4411", ChatMessageType.E_IMAGE.ordinal());
		chat("m3", "hi bob", 0, 5, "+4422", ChatMessageType.E_TEXT.ordinal());
		// +4422's chat comes first because its message, m3, was written last.
		assertEquals(List.of("+4422", "+4411"), column(CSDataProvider.getChatCursorGroupedByRemoteId(), "remote_id"));
		// Of the two received messages, only m2 has status 0. m3, with status 5, is not counted as
		// unread.
		assertEquals(List.of("m2"), column(CSDataProvider.getChatCursorForUnreadMessages(), "chat_id"));
		assertEquals(List.of("m2"), column(CSDataProvider.getChatCursorFilteredByNumberAndUnreadMessages("+4411"), "chat_id"));
		assertEquals(List.of("m3"), column(CSDataProvider.getSearchInChatMessagesCursor("bob"), "chat_id"));
		// The search finds +4422 through its contact name Bob, not through the digits of the
		// number.
		assertEquals(List.of("+4422"), column(CSDataProvider.getSearchInChatNamesCursor("bo"), "remote_id"));
		assertEquals(List.of("m1"), column(CSDataProvider.getSearchInSingleChatCursor("hello", "+4411"), "chat_id"));
		// m2 is the only image and the only received message with status 0.
		assertEquals(List.of("m2"), column(CSDataProvider.getChatCursorForPendingDownloads(), "chat_id"));
		assertEquals(List.of("m1", "m2"), column(CSDataProvider.getChatCursorByFilter("destination_number", "+4411"), "chat_id"));
	}

	@Test
	public void settingsRoundTripAndLoginFlag() {
		// A setting that was never written reads back as an empty string, not null.
		assertEquals("", CallDatabase.getSetting("setings_missing"));
		// On a fresh database the login status is false.
		assertFalse(CSDataProvider.getLoginstatus());
		CallDatabase.setSetting("setings_loginstatus", "1");
		CallDatabase.setSetting("setings_isalreadysignedup", "1");
		assertTrue(CSDataProvider.getLoginstatus());
		assertTrue(CSDataProvider.getSignUpstatus());
		CallDatabase.setIntSetting("setings_enable_pstn_calls", 1);
		assertEquals(1, CallDatabase.getIntSetting("setings_enable_pstn_calls"));

		// a pending forced logout clears the stored flag
		AppConstants.forceLogout = true;
		assertFalse(CSDataProvider.getLoginstatus());
		AppConstants.forceLogout = false;
		// The result stays false after the flag is reset, so the earlier call changed the stored
		// value rather than only masking it.
		assertFalse(CSDataProvider.getLoginstatus());
	}
}
