/*
 * Tests PSTN calls using CallTest's Fixture, whose stub server's pstn() plays the phone network
 * that records numbers, hold state, tones and ends. A test logs in through f.setUp, registers with
 * registerForPSTNCalls and waits until the network sees the registration, then places or answers
 * calls and checks both the network's view and the call log row that Fixture.logRow renders as
 * type and seconds. Durations come from f.now: adding 5000 to it before ending turns "OUTGOING
 * PSTN CALL 0" into "OUTGOING PSTN CALL 5". CallHelper.getCallType(NUMBER) falling back to
 * "unknown" is the sign a call is fully cleared before the next step.
 */
package com.ca.wrapper;

import static com.ca.wrapper.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ca.Utils.CSEvents;
import com.ca.wrapper.CallTest.CallReceiver;
import com.ca.wrapper.CallTest.Fixture;
import com.ca.wrapper.CallTest.MissedReceiver;
import com.calbelia.common.AppConstants;
import com.calbelia.core.CallHelper;
import com.calbelia.db.CallDatabase;
import com.calbelia.stubserver.PhoneNetwork;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** PSTN calls through CSClient and CSCall, with the server stand-in as the phone network. */
@RunWith(RobolectricTestRunner.class)
public class PstnCallTest {

	static final String NUMBER = "+15557000";
	static final String CALLER = "+15557001";

	private final Fixture f = new Fixture();
	private final CSClient client = new CSClient();
	private final CSCall call = new CSCall();

	@After
	public void tearDown() throws Exception {
		// f.server is null when a test never reached f.setUp, and then there is nothing to tear
		// down.
		if (f.server != null)
			f.tearDown();
	}

	/** A logged-in user registered for PSTN calls. */
	private void registered() throws Exception {
		f.setUp();
		assertTrue(client.registerForPSTNCalls());
		// registerForPSTNCalls returns before the network shows the registration, hence the wait.
		await(() -> f.server.pstn().isRegistered(CallTest.USER));
	}

	/** Waits for the phone network to answer the call and its media to connect. */
	private PhoneNetwork.Call answered(String callId) throws Exception {
		// f.event waits for an event of that action for this call id and returns its intent; the
		// answer comes before media connects.
		f.event(CSEvents.CSCALL_CALLANSWERED, callId);
		f.event(CSEvents.CSCALL_MEDIACONNECTED, callId);
		return f.server.pstn().call(callId);
	}

	/** A call from CALLER, announced to the app's CSCallReceiver. */
	private String offeredCall() throws Exception {
		String callId = f.server.pstn().offerCall(CallTest.USER, CALLER);
		// offerCall returns the id at once; the app learns of the call later through
		// CSCallReceiver.
		await(() -> CallReceiver.RECEIVED.stream().anyMatch(i -> callId.equals(i.getStringExtra("callid"))));
		return callId;
	}

	@Test
	public void pstnCalls() throws Exception {
		f.setUp();
		// the setting is off: nothing is placed
		String notPlaced = call.startPstnCall(NUMBER);
		assertTrue(client.registerForPSTNCalls());
		await(() -> f.server.pstn().isRegistered(CallTest.USER));
		assertEquals(1, CallDatabase.getIntSetting("setings_enable_pstn_calls"));
		assertNull(f.server.pstn().call(notPlaced));
		assertEquals("", Fixture.logRow(notPlaced));

		// an outgoing call the number answers: hold, tones, ended after 5 s
		String callId = call.startPstnCall(NUMBER);
		PhoneNetwork.Call out = answered(callId);
		assertEquals(NUMBER, out.number);
		assertEquals("pstn", CallHelper.getCallType(NUMBER));
		assertEquals("OUTGOING PSTN CALL 0", Fixture.logRow(callId));
		await(AppConstants.incallicecandidates::isEmpty);
		assertTrue(call.holdPstnCall(NUMBER, true));
		await(out::held);
		// The hold response event reports the new state in its "hold" extra.
		assertTrue(f.event(CSEvents.CSCALL_HOLD_UNHOLD_RESPONSE, callId).getBooleanExtra("hold", false));
		assertTrue(call.holdPstnCall(NUMBER, false));
		await(() -> !out.held());
		// each request goes out on its own thread: a tone is sent once the one before it arrived
		assertTrue(call.sendDtmfInPstnCall(NUMBER, "1"));
		await(() -> out.tones().equals("1"));
		assertTrue(call.sendDtmfInPstnCall(NUMBER, "#"));
		await(() -> out.tones().equals("1#"));
		// 5000 ms on the fixture clock makes the logged duration 5 seconds.
		f.now += 5000;
		call.endPstnCall(NUMBER, callId);
		await(out::ended);
		assertEquals("OUTGOING PSTN CALL 5", Fixture.logRow(callId));

		// an incoming call answered, ended after 3 s with the '+' of the number stripped
		String incoming = offeredCall();
		Intent offer = CallReceiver.RECEIVED.remove(0);
		assertEquals("pstn", offer.getStringExtra("callType"));
		assertEquals(CALLER, offer.getStringExtra("srcnumber"));
		call.answerPstnCall(CALLER, incoming);
		PhoneNetwork.Call in = f.server.pstn().call(incoming);
		await(in::answered);
		f.event(CSEvents.CSCALL_MEDIACONNECTED, incoming);
		assertEquals("INCOMING PSTN CALL 0", Fixture.logRow(incoming));
		f.now += 3000;
		call.endPstnCall(CALLER, incoming);
		await(in::ended);
		// The network receives "15557001" for CALLER "+15557001".
		assertEquals("15557001", in.endNumber());
		assertEquals("INCOMING PSTN CALL 3", Fixture.logRow(incoming));
	}

	// ---- rules ----

	@Test
	public void registrationNeedsALoginAndTheAccountsCredentials() throws Exception {
		assertFalse(client.registerForPSTNCalls());
		// The setting is turned on even though registration is refused without a login.
		assertEquals(1, CallDatabase.getIntSetting("setings_enable_pstn_calls"));
		f.setUp();
		// Logged in but not registered: the network offers no call and returns null.
		assertNull(f.server.pstn().offerCall(CallTest.USER, CALLER));
		// A wrong stored password still lets registerForPSTNCalls return true; the network refuses
		// it instead.
		CallDatabase.setSetting("setings_password", "wrong");
		assertTrue(client.registerForPSTNCalls());
		// refused: by the time the network answers a call placed after it, the user is not registered
		String callId = call.startPstnCall(NUMBER);
		answered(callId);
		assertFalse(f.server.pstn().isRegistered(CallTest.USER));
		call.endPstnCall(NUMBER, callId);
		await(() -> CallHelper.getCallType(NUMBER).equals("unknown"));
		// With the stored password put back, registration succeeds, so registration uses the
		// setings_password setting.
		CallDatabase.setSetting("setings_password", "secret");
		assertTrue(client.registerForPSTNCalls());
		await(() -> f.server.pstn().isRegistered(CallTest.USER));
	}

	@Test
	public void pstnControlsNeedAPstnCallAndAvControlsRefuseOne() throws Exception {
		registered();
		// With no call in progress both PSTN controls return false.
		assertFalse(call.holdPstnCall(NUMBER, true));
		assertFalse(call.sendDtmfInPstnCall(NUMBER, "5"));
		String callId = call.startPstnCall(NUMBER);
		answered(callId);
		// The AV hold is refused while the call to NUMBER is a PSTN one.
		assertFalse(call.holdAVCall(NUMBER, callId, true));
		call.endPstnCall(NUMBER, callId);
		await(() -> CallHelper.getCallType(NUMBER).equals("unknown"));
		// Once the call is cleared, tones are refused again.
		assertFalse(call.sendDtmfInPstnCall(NUMBER, "5"));
	}

	@Test
	public void theNumberHangsUp() throws Exception {
		registered();
		String callId = call.startPstnCall(NUMBER);
		answered(callId);
		f.now += 4000;
		f.server.pstn().hangUp(callId);
		Intent ended = f.event(CSEvents.CSCALL_CALLENDED, callId);
		// A hang-up from the network ends with status "200" and the number in the "dstmumber"
		// extra.
		assertEquals("200", ended.getStringExtra("endStatus"));
		assertEquals(NUMBER, ended.getStringExtra("dstmumber"));
		await(() -> CallHelper.getCallType(NUMBER).equals("unknown"));
		assertEquals("OUTGOING PSTN CALL 4", Fixture.logRow(callId));

		// before the user answers: missed, and no longer answerable
		String incoming = offeredCall();
		// An offered call stays answerable until it ends.
		assertTrue(CSCall.isCallAnswerable(incoming));
		f.server.pstn().hangUp(incoming);
		await(() -> MissedReceiver.RECEIVED.stream().anyMatch(i -> incoming.equals(i.getStringExtra("callid"))));
		assertEquals("MISSED PSTN CALL 0", Fixture.logRow(incoming));
		f.event(CSEvents.CSCALL_CALLENDED, incoming);
		assertFalse(CSCall.isCallAnswerable(incoming));
		call.answerPstnCall(CALLER, incoming);
		// Answering after the caller hung up produces a further ended event with reason
		// "useralreadyendedthecall".
		assertEquals("useralreadyendedthecall", f.event(CSEvents.CSCALL_CALLENDED, incoming).getStringExtra("endReason"));
	}

	@Test
	public void anEndPushEndsTheCall() throws Exception {
		registered();
		String callId = call.startPstnCall(NUMBER);
		answered(callId);
		f.now += 2000;
		Map<String, String> end = new HashMap<>();
		// Push selector 205 with a 486 status; the reason "busy" is passed on as the ended event's
		// endReason, and 2000 ms gives a 2 second log row.
		end.put("text", "205");
		end.put("scallid", callId);
		end.put("sdstmobnu", NUMBER);
		end.put("ssendstatus", "486");
		end.put("ssendreason", "busy");
		client.processPushMessage(RuntimeEnvironment.getApplication(), new RemoteMessage(end));
		assertEquals("busy", f.event(CSEvents.CSCALL_CALLENDED, callId).getStringExtra("endReason"));
		await(() -> CallHelper.getCallType(NUMBER).equals("unknown"));
		assertEquals("OUTGOING PSTN CALL 2", Fixture.logRow(callId));
	}

	@Test
	public void refusingAnOfferedCallTellsTheNetworkOnce() throws Exception {
		registered();
		String incoming = offeredCall();
		// Ending an offered call before answering refuses it: the network call ends unanswered and
		// the log row is INCOMING, not MISSED.
		call.endPstnCall(CALLER, incoming);
		PhoneNetwork.Call in = f.server.pstn().call(incoming);
		await(in::ended);
		assertEquals("15557001", in.endNumber());
		assertFalse(in.answered());
		assertEquals("INCOMING PSTN CALL 0", Fixture.logRow(incoming));
		assertFalse(CSCall.isCallAnswerable(incoming));
		// ending it again neither logs nor sends anything
		call.endPstnCall(CALLER, incoming);
		android.database.Cursor log = CallDatabase.queryCallLog("calllog_callid", incoming);
		// Exactly one log row, so the second end added none.
		assertEquals(1, log.getCount());
		log.close();
		assertTrue(MissedReceiver.RECEIVED.isEmpty());
	}
}
