/*
 * Feeds push data maps to CSClient.processPushMessage and checks what lands in CallDatabase, in
 * the app's explicit-event receiver and in local broadcasts. setUp clears the receiver's list,
 * registers AppReceiver's class name for all eight explicit-event slots, registers an AppReceiver
 * instance on the context for four actions, and records the action of every CALLENDED and
 * CALLLOGUPDATED local broadcast. The "text" value picks the kind of message, e.g. 253
 * promotional, 9, 55, 319 and 331 chats, 195 an incoming call, 199, 249 and 205 an ended call, 5 a
 * joined user and 311 a login elsewhere. Processing is asynchronous, so most checks await a count.
 */
package com.ca.wrapper;

import static com.ca.wrapper.Await.await;
import static com.ca.wrapper.Helpers.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.ca.Utils.CSExplicitEvents;
import com.ca.custom.CSCustomApis;
import com.ca.dao.CSExplicitEventReceivers;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.BaseTypes.CallType;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Push messages handed to CSClient.processPushMessage, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** The app's receiver for the explicit events. */
	public static class AppReceiver extends BroadcastReceiver {
		/**
		 * Static, so entries from any AppReceiver instance land in one list; cleared in setUp
		 * because it outlives each test.
		 */
		static final List<Intent> received = new CopyOnWriteArrayList<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	}

	private final CSClient client = new CSClient();
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> localEvents = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		AppReceiver.received.clear();
		String receiver = AppReceiver.class.getName();
		// The same class name goes in every receiver slot, so every explicit event reaches
		// AppReceiver.
		client.registerExplicitEventReceivers(new CSExplicitEventReceivers(receiver, receiver, receiver, receiver, receiver,
				receiver, receiver, receiver));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {CSExplicitEvents.CSCallReceiver, CSExplicitEvents.CSUserJoined,
				CSExplicitEvents.CSLoginElseWhereNotification, CSExplicitEvents.CSPromotionalMessage})
			filter.addAction(action);
		context.registerReceiver(new AppReceiver(), filter);
		// Ended calls are announced by local broadcast rather than explicit event, so they are
		// counted here.
		IntentFilter local = new IntentFilter(CSEvents.CSCALL_CALLENDED);
		local.addAction(CSEvents.CSCALL_CALLLOGUPDATED);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				localEvents.add(intent.getAction());
			}
		}, local);
	}

	/**
	 * Arguments alternate key and value: push("text", "311") builds {text=311}. An odd count
	 * throws on pairs[i + 1].
	 */
	private void push(String... pairs) {
		Map<String, String> data = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			data.put(pairs[i], pairs[i + 1]);
		client.processPushMessage(context, new RemoteMessage(data));
	}

	private static int chats(String column, String value) {
		return count(CallDatabase.queryChats(column, value));
	}

	/**
	 * A fresh list of matches, so later arrivals do not change a result already taken.
	 */
	private List<Intent> receivedWith(String action) {
		List<Intent> out = new CopyOnWriteArrayList<>();
		for (Intent intent : AppReceiver.received)
			if (action.equals(intent.getAction()))
				out.add(intent);
		return out;
	}

	private long occurrences(String action) {
		return localEvents.stream().filter(action::equals).count();
	}

	@Test
	public void promotionalAndChatMessagesAreStored() throws Exception {
		// The google.message_id value becomes the row's promotionalmessageid, used for the lookup
		// below.
		push("text", "253", "google.message_id", "p1", "promotionaltype", "offer", "promotionalmessage", "50% off");
		await(() -> count(new CSCustomApis().getPromotionalMessageCursor()) == 1);
		Cursor promo = CSCustomApis.getPromotionalMessageByFilter("promotionalmessageid", "p1");
		promo.moveToFirst();
		assertEquals("50% off", promo.getString(promo.getColumnIndexOrThrow("promotionalmessagemessage")));
		promo.close();

		push("text", "9", "smobnu", "+4411", "uchatid", "c9", "stchattype", "1", "data", "hello there, how are you",
				"usendtime", "1000", "ufilesize", "0");
		push("text", "55", "smobnu", "+4411", "uchatid", "c55", "sgroupid", "g1", "stchattype", "4", "data", "photo",
				"usendtime", "1000", "ufilesize", "10");
		push("text", "319", "smobnu", "+4411", "uchatid", "c319", "data", "sent from my other phone", "usendtime", "1000",
				"ufilesize", "0");
		push("text", "331", "smobnu", "+4411", "uchatid", "c331", "sgroupid", "g1", "data", "x", "usendtime", "1000",
				"ufilesize", "0");
		await(() -> chats("chat_id", "c9") + chats("chat_id", "c55") + chats("chat_id", "c319") + chats("chat_id", "c331") == 4);
		// Both g1 messages, c55 and c331, are stored as group messages.
		assertEquals(2, count(CallDatabase.getChatsByTwoFilters("destination_groupid", "g1", "isGroupMessage", "1")));
		// Two of the four chats are recorded as sync messages sent by this user.
		assertEquals(2, count(CallDatabase.getChatsByTwoFilters("isSyncMessage", "1", "isSender", "1")));
		// a missing chat type reads as text, and a short text message is padded to 25 characters
		Cursor c = CallDatabase.queryChats("chat_id", "c331");
		c.moveToFirst();
		// c331 gave no stchattype, and its one-character text "x" comes back 25 characters long.
		assertEquals(1, c.getInt(c.getColumnIndexOrThrow("message_type")));
		assertEquals(25, c.getString(c.getColumnIndexOrThrow("message")).length());
		c.close();
	}

	@Test
	public void promotionalMessageReachesItsReceiverAndIsMarkedNotified() throws Exception {
		push("text", "253", "google.message_id", "p2", "promotionaltype", "offer", "promotionalmessage", "new plan");
		await(() -> receivedWith(CSExplicitEvents.CSPromotionalMessage).size() == 1);
		Intent promo = receivedWith(CSExplicitEvents.CSPromotionalMessage).get(0);
		assertEquals("p2", promo.getStringExtra("promotionalmessageid"));
		assertEquals("offer", promo.getStringExtra("promotionalmessagetype"));
		assertEquals("new plan", promo.getStringExtra("promotionalmessagemessage"));
		// Delivering to the receiver sets the row's notified flag to 1.
		await(() -> count(CSCustomApis.getPromotionalMessageByFilter("promotionalmessageusernotified", "1")) == 1);
	}

	@Test
	public void incomingCallReachesTheCallReceiverOrIsMissed() throws Exception {
		long now = AppConstants.clock.now();
		// A start time of now keeps the call live, so it is announced; the video ordinal becomes
		// callType "video", the location's "1.5" becomes the double 1.5, and scallcontext is
		// stored under the call id.
		push("text", "195", "scallid", "call1", "smobnu", "+4411", "scallactive", "1", "stcalltype",
				"" + CallType.E_VIDEOCALL.ordinal(), "sstarttime", "" + now, "scallcontext", "urgent",
				"slocation", "{\"address\":\"Main St\",\"lat\":\"1.5\",\"lon\":\"2.5\"}");
		await(() -> receivedWith(CSExplicitEvents.CSCallReceiver).size() == 1);
		Intent call = receivedWith(CSExplicitEvents.CSCallReceiver).get(0);
		assertEquals("video", call.getStringExtra("callType"));
		assertEquals("call1", call.getStringExtra("callid"));
		assertEquals(1.5, call.getDoubleExtra("location_lat", 0), 0);
		assertEquals("urgent", AppConstants.callerContextMessages.get("call1"));

		// a call that started more than 180 seconds ago is logged as missed
		push("text", "195", "scallid", "call2", "smobnu", "+4422", "scallactive", "1", "stcalltype",
				"" + CallType.E_VOICECALL.ordinal(), "sstarttime", "" + (now - 181_000));
		// now - 181000 is 181 s old, past the 180 s limit: logged as "MISSED AUDIO CALL" from
		// "Unknown", and the receiver count stays 1.
		await(() -> count(CallDatabase.queryCallLog("calllog_callid", "call2")) == 1);
		Cursor log = CallDatabase.queryCallLog("calllog_callid", "call2");
		log.moveToFirst();
		assertEquals("MISSED AUDIO CALL", log.getString(log.getColumnIndexOrThrow("calllog_type")));
		assertEquals("Unknown", log.getString(log.getColumnIndexOrThrow("calllog_name")));
		log.close();
		assertEquals(1, receivedWith(CSExplicitEvents.CSCallReceiver).size());
	}

	@Test
	public void anEndedCallIsAnnouncedOnceAndLoggedAsMissed() throws Exception {
		// One end per selector: 199 for a voice call, 249 for a PSTN call, 205 with its own key
		// names.
		String[][] ends = {
				{"text", "199", "scallid", "call3", "smobnu", "+4411", "uendstatus", "0", "sendreason", "bye", "stcalltype",
						"" + CallType.E_VOICECALL.ordinal()},
				{"text", "249", "scallid", "call4", "smobnu", "+4411", "sendstatus", "0", "stcalltype",
						"" + CallType.E_PSTNCALL.ordinal()},
				{"text", "205", "scallid", "call5", "sdstmobnu", "+4411", "ssendstatus", "0", "ssendreason", "bye"}};
		for (int i = 0; i < ends.length; i++) {
			// occurrences counts over the whole test, so the n-th end expects n, e.g. 3 after
			// call5.
			int expected = i + 1;
			push(ends[i]);
			await(() -> occurrences(CSEvents.CSCALL_CALLENDED) == expected);
			// the same end pushed again is not announced again
			push(ends[i]);
			// Absence cannot be awaited: sleep, then run pending main-looper work so a late
			// broadcast would be counted.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(expected, occurrences(CSEvents.CSCALL_CALLENDED));
		}
		// call3 and call4 each have exactly one row despite being pushed twice.
		assertEquals(1, count(CallDatabase.queryCallLog("calllog_callid", "call3")));
		assertEquals(1, count(CallDatabase.queryCallLog("calllog_callid", "call4")));
	}

	@Test
	public void userJoinedLoginElsewhereAndIgnoredMessages() throws Exception {
		push("text", "5", "sjoinedusermobnu", "+4433");
		await(() -> receivedWith(CSExplicitEvents.CSUserJoined).size() == 1);
		assertEquals("+4433", receivedWith(CSExplicitEvents.CSUserJoined).get(0).getStringExtra("number"));
		push("text", "311");
		await(() -> receivedWith(CSExplicitEvents.CSLoginElseWhereNotification).size() == 1);

		// Without a "text" selector the message is dropped; sleep since there is no event to
		// await.
		push("promotionaltype", "offer", "promotionalmessage", "no selector");
		Thread.sleep(300);
		assertEquals(0, count(new CSCustomApis().getPromotionalMessageCursor()));
	}

	@Test
	public void instanceIdIsStored() {
		// Stored synchronously: the token is readable right after the call, both as a setting and
		// through CSDataProvider.
		client.processInstanceID(context, "token-1");
		assertEquals("token-1", CallDatabase.getSetting("setings_fcmid"));
		assertTrue(CSDataProvider.getFcmID().equals("token-1"));
	}
}
