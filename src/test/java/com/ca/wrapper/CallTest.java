/*
 * Drives voice calls and call settings end to end through CSCall. Each test logs this user into a
 * StubServer, logs a second account in as a Peer, and has the peer play the far end: it sends
 * protocol envelopes and reads what the client sends back. Broadcast call events are collected in
 * the fixture's list and taken one at a time with event. The two receivers collect the explicit
 * incoming-call and missed-call intents. The app clock is replaced by a field the tests advance,
 * so logged call durations are exact. Await idles the main looper while polling, so checks wait
 * for work done off the test thread instead of racing it.
 */
package com.ca.wrapper;

import static com.ca.wrapper.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;


import com.ca.Utils.CSConstants;
import com.ca.Utils.CSEvents;
import com.ca.Utils.CSExplicitEvents;
import com.ca.dao.CSExplicitEventReceivers;
import com.ca.views.CSSurfaceViewRenderer;
import com.calbelia.call.CallSession;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.model.IceCandidateEntry;
import com.calbelia.protocol.BaseTypes.CallType;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;
import com.calbelia.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.app.PeerConnectionClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Voice calls and call settings through CSCall, with the second user as a {@link Peer}. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	/**
	 * The account this client logs in as; FRIEND is the peer's account, and every call in these
	 * tests is between the two.
	 */
	static final String USER = "+15550001";
	static final String FRIEND = "+15550002";

	/** The app's receivers of the CSCallReceiver and CSCallMissed events. */
	public static class CallReceiver extends BroadcastReceiver {
		/**
		 * Static so the receiver instances registered in Fixture.setUp and the test code share one
		 * list. Copy-on-write so Await conditions can read it while deliveries append to it.
		 */
		static final List<Intent> RECEIVED = new CopyOnWriteArrayList<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every delivered intent is kept in arrival order; voiceCalls removes the head and
			// checks its callid, srcnumber and callType extras.
			RECEIVED.add(intent);
		}
	}

	public static class MissedReceiver extends BroadcastReceiver {
		/**
		 * Filled the same way for missed calls. aCallNotAnsweredIsMissedWhenTheServerEndsIt
		 * searches it by call id rather than taking the head.
		 */
		static final List<Intent> RECEIVED = new CopyOnWriteArrayList<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			RECEIVED.add(intent);
		}
	}

	/** A logged-in user and a logged-in peer on the server stand-in, with the call events kept. */
	static class Fixture {
		StubServer server;
		Peer peer;
		/**
		 * Holds intents of the actions listed in setUp. event removes each one it returns, so a
		 * second wait on the same action and call id finds the next one.
		 */
		final List<Intent> events = new CopyOnWriteArrayList<>();
		/**
		 * The clock in place before the test, put back in tearDown so later tests see it again.
		 */
		final AppConstants.Clock clock = AppConstants.clock;
		/**
		 * Milliseconds the replaced clock returns. Advancing it by 7000 makes a call's logged
		 * duration 7, and callFromPeer also uses it as the transaction id.
		 */
		long now = 1_000_000;

		void setUp() throws Exception {
			// Port 0 lets start pick a free port and return it for connect.
			server = new StubServer(0);
			int port = server.start();
			server.accounts().addActivated(USER, "secret");
			// Listening starts before connecting so the login response and every later call event
			// land in events.
			for (String action : new String[] {CSEvents.CSCLIENT_LOGIN_RESPONSE, CSEvents.CSCLIENT_PERMISSION_NEEDED,
					CSEvents.CSCALL_CALLANSWERED, CSEvents.CSCALL_MEDIACONNECTED, CSEvents.CSCALL_CALLENDED, CSEvents.CSCALL_NOANSWER,
					CSEvents.CSCALL_MUTE_OR_UNMUTE, CSEvents.CSCALL_HOLD_UNHOLD_RESPONSE})
				Session.listen(action, events);
			// The receivers' lists are static, so entries left by an earlier test are cleared
			// before new receivers are registered.
			CallReceiver.RECEIVED.clear();
			MissedReceiver.RECEIVED.clear();
			RuntimeEnvironment.getApplication().registerReceiver(new CallReceiver(), new IntentFilter(CSExplicitEvents.CSCallReceiver));
			RuntimeEnvironment.getApplication().registerReceiver(new MissedReceiver(), new IntentFilter(CSExplicitEvents.CSCallMissed));
			// Replaced before login so the times the client records for calls come from now and
			// move only when a test changes it.
			AppConstants.clock = () -> now;
			CSClient client = new CSClient();
			Session.connect(client, port);
			assertTrue(client.login("secret", USER));
			// The login response arrives asynchronously; event waits for it and consumes it,
			// leaving events empty of login intents.
			assertEquals("success", event(CSEvents.CSCLIENT_LOGIN_RESPONSE, null).getStringExtra("RESULT"));
			// Registers CallReceiver and MissedReceiver by class name, so incoming and missed
			// calls reach them as explicit broadcasts.
			assertTrue(client.registerExplicitEventReceivers(new CSExplicitEventReceivers("", CallReceiver.class.getName(), "", "",
					MissedReceiver.class.getName())));
			peer = new Peer(server, FRIEND, "other").login();
			// Granted after login so each test starts with all three permissions; voiceCalls
			// denies them one at a time to see each one requested.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
		}

		void tearDown() throws Exception {
			// The clock is restored first, so a failure while closing the peer or the session
			// cannot leave the test clock in place.
			AppConstants.clock = clock;
			peer.close();
			Session.close(server);
		}

		/** Waits for an event with that action (and call id, unless null) and takes it. */
		Intent event(String action, String callId) throws InterruptedException {
			// The condition's match is not kept, so the intent is looked up again once it exists.
			// It is then removed so the same intent is never returned twice; voiceCalls relies on
			// this to take two CALLENDED events for "in-2".
			await(() -> find(action, callId) != null);
			Intent intent = find(action, callId);
			events.remove(intent);
			return intent;
		}

		/**
		 * Returns the earliest matching intent in arrival order. A null callId matches any call
		 * id, as used for the login and permission events.
		 */
		private Intent find(String action, String callId) {
			for (Intent intent : events)
				if (intent.getAction().equals(action) && (callId == null || callId.equals(intent.getStringExtra("callid"))))
					return intent;
			return null;
		}

		/** The peer answers this user's call with an SDP answer. */
		void answerFromPeer(String callId, CallType type) throws Exception {
			// The minimal SDP carries one audio line, which is enough for the client to report the
			// call answered and media connected.
			peer.send(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RQT, MessagingProto.Envelope.newBuilder()
					.setDirectAudioVideoCallAnswerRequest(MessagingProto.DirectAudioVideoCallAnswerRequest.newBuilder()
							.setHeader(peer.header()).setCallId(callId).setCallType(type).setSourceId(FRIEND).setDestinationId(USER)
							.setSdp("v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")));
		}

		/** The peer calls this user with an SDP offer. */
		void callFromPeer(String callId, CallType type) throws Exception {
			// The offer goes from FRIEND to USER with the same minimal audio SDP; the client's
			// answer is checked to contain an audio line too.
			peer.send(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RQT, MessagingProto.Envelope.newBuilder()
					.setDirectAudioVideoCallStartRequest(MessagingProto.DirectAudioVideoCallStartRequest.newBuilder()
							.setHeader(peer.header()).setCallId(callId).setCallType(type).setSourceId(FRIEND).setDestinationId(USER)
							.setTransactionId(now).setSdp("v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")));
		}

		/** The peer holds or resumes a voice call. */
		void holdFromPeer(String callId, boolean hold) throws Exception {
			// Always a voice call; true holds and false resumes, and CallHelper.isRemoteHeld
			// reflects the latest one.
			peer.send(MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_RQT, MessagingProto.Envelope.newBuilder().setDirectAvCallHoldUnholdRequest(
					MessagingProto.DirectAvCallHoldUnholdRequest.newBuilder().setHeader(peer.header()).setDestination(USER)
							.setCallType(CallType.E_VOICECALL).setCallId(callId).setHold(hold)));
		}

		void endFromPeer(String callId, CallType type) throws Exception {
			// Ends with reason 200 whether or not the call was answered; for "in-2" this arrives
			// before any answer.
			peer.send(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RQT, MessagingProto.Envelope.newBuilder()
					.setDirectAudioVideoCallEndRequest(MessagingProto.DirectAudioVideoCallEndRequest.newBuilder()
							.setHeader(peer.header()).setCallId(callId).setCallType(type).setDestination(USER).setReason(200)));
		}

		/** The call log row of a call, "type duration", or "" for none. */
		static String logRow(String callId) {
			// Rows are looked up by call id. An empty string rather than null lets await
			// conditions such as startsWith keep polling before the row exists.
			Cursor c = CallDatabase.queryCallLog("calllog_callid", callId);
			try {
				// For example, a type of "OUTGOING AUDIO CALL" and a duration of "7" give
				// "OUTGOING AUDIO CALL 7".
				return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("calllog_type")) + " "
						+ c.getString(c.getColumnIndexOrThrow("calllog_duration")) : "";
			} finally {
				// Closed in finally, so a missing column that throws still releases the cursor.
				c.close();
			}
		}
	}

	/**
	 * JUnit creates a test instance per method, so each test gets its own fixture and CSCall.
	 */
	private final Fixture f = new Fixture();
	private final CSCall call = new CSCall();

	@Before
	public void setUp() throws Exception {
		f.setUp();
	}

	@After
	public void tearDown() throws Exception {
		f.tearDown();
	}

	/** Places a voice call to the peer and has the peer answer it. */
	private String answeredCall() throws Exception {
		// The call id returned here must match the one the peer receives. The method returns only
		// after both answered and media-connected events, so callers can mute, hold or end right
		// away.
		String callId = call.startVoiceCall(FRIEND, CSConstants.CALLRECORD.DONTRECORD);
		MessagingProto.DirectAudioVideoCallStartRequest start = f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RQT)
				.getDirectAudioVideoCallStartRequest();
		assertEquals(callId, start.getCallId());
		f.answerFromPeer(callId, CallType.E_VOICECALL);
		f.event(CSEvents.CSCALL_CALLANSWERED, callId);
		f.event(CSEvents.CSCALL_MEDIACONNECTED, callId);
		return callId;
	}

	@Test
	public void voiceCalls() throws Exception {
		// permissions: each missing one is asked for
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		// With RECORD_AUDIO denied, the start is refused and a permission-needed event names the
		// missing permission; the next block does the same for READ_PHONE_STATE.
		call.startVoiceCall(FRIEND, CSConstants.CALLRECORD.DONTRECORD);
		assertEquals("RECORD_AUDIO", f.event(CSEvents.CSCLIENT_PERMISSION_NEEDED, null).getStringExtra("neededpermission"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		call.startVoiceCall(FRIEND, CSConstants.CALLRECORD.DONTRECORD);
		assertEquals("READ_PHONE_STATE", f.event(CSEvents.CSCLIENT_PERMISSION_NEEDED, null).getStringExtra("neededpermission"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		// an outgoing call the peer answers
		String callId = answeredCall();
		// The row exists once the call is answered; its duration is 0 because now has not moved
		// yet.
		assertEquals("OUTGOING AUDIO CALL 0", Fixture.logRow(callId));

		// Muting sends the peer a media on/off request for this call with enabled false.
		assertTrue(call.muteAudio(FRIEND, true));
		MessagingProto.DirectAvCallMediaOnOffRequest mute = f.peer.next(MessageType.E_DIRECT_AV_CALL_MEDIA_ON_OFF_RQT)
				.getDirectAvCallMediaOnOffRequest();
		assertEquals(callId, mute.getCallId());
		assertFalse(mute.getEnabled());
		assertTrue(call.enableSpeaker(FRIEND, true));
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The speaker change may reach AudioManager only after main-looper work, so it is polled
		// rather than read once.
		await(audio::isSpeakerphoneOn);
		// A hold naming an unknown call id is refused; the real id is accepted and sent to the
		// peer with hold true.
		assertFalse(call.holdAVCall(FRIEND, "no-such-call", true));
		assertTrue(call.holdAVCall(FRIEND, callId, true));
		assertTrue(f.peer.next(MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_RQT).getDirectAvCallHoldUnholdRequest().getHold());
		assertTrue(call.sendVoiceCallRinging(FRIEND, callId, true));
		assertEquals(callId, f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_180_RINGING_RQT).getDirectAudioVideoCall180RingingRequest()
				.getCallId());

		// ended after 7 s: the peer is told, the call log has the duration
		f.now += 7000;
		// now was advanced 7000 ms since the answer, so ending the call logs a duration of 7 and
		// sends the peer an end request.
		call.endVoiceCall(FRIEND, callId, 200, "bye");
		assertEquals(callId, f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RQT).getDirectAudioVideoCallEndRequest().getCallId());
		assertEquals("OUTGOING AUDIO CALL 7", Fixture.logRow(callId));

		// an incoming call reaches CSCallReceiver and is answered
		f.callFromPeer("in-1", CallType.E_VOICECALL);
		// The incoming offer reaches the client on a connection thread and then the registered
		// CallReceiver, so the list is polled.
		await(() -> !CallReceiver.RECEIVED.isEmpty());
		Intent incoming = CallReceiver.RECEIVED.remove(0);
		assertEquals("in-1", incoming.getStringExtra("callid"));
		assertEquals(FRIEND, incoming.getStringExtra("srcnumber"));
		assertEquals("audio", incoming.getStringExtra("callType"));
		// Answering sends the peer an answer carrying the client's own SDP, checked for an audio
		// line.
		call.answerVoiceCall(FRIEND, "in-1");
		MessagingProto.DirectAudioVideoCallAnswerRequest answer = f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RQT)
				.getDirectAudioVideoCallAnswerRequest();
		assertEquals("in-1", answer.getCallId());
		assertTrue(answer.getSdp().contains("m=audio"));
		// The incoming call's log row is written asynchronously, so the test waits for its type
		// before ending the call from the peer.
		await(() -> Fixture.logRow("in-1").startsWith("INCOMING AUDIO CALL"));
		f.endFromPeer("in-1", CallType.E_VOICECALL);
		f.event(CSEvents.CSCALL_CALLENDED, "in-1");

		// a call the peer ended before it was answered
		f.callFromPeer("in-2", CallType.E_VOICECALL);
		f.endFromPeer("in-2", CallType.E_VOICECALL);
		f.event(CSEvents.CSCALL_CALLENDED, "in-2");
		// The peer already ended "in-2" and its first CALLENDED was consumed, so answering now
		// yields a second CALLENDED with that end reason.
		call.answerVoiceCall(FRIEND, "in-2");
		assertEquals("useralreadyendedthecall", f.event(CSEvents.CSCALL_CALLENDED, "in-2").getStringExtra("endReason"));

		// a call nobody answers
		String unanswered = call.startVoiceCall(FRIEND, CSConstants.CALLRECORD.DONTRECORD);
		f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RQT);
		// Moves the main looper's clock 51 seconds ahead so the client's no-answer timer runs. It
		// then raises NOANSWER and sends the peer an end with reason 487.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
		f.event(CSEvents.CSCALL_NOANSWER, unanswered);
		assertEquals(487, f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RQT).getDirectAudioVideoCallEndRequest().getReason());
	}

	@Test
	public void callSettings() throws Exception {
		assertTrue(call.setIceTransportsType(CSConstants.IceTransportsType.RELAY));
		// The transport type is stored as the enum's ordinal under the setings_ice_transport_type
		// key.
		assertEquals(CSConstants.IceTransportsType.RELAY.ordinal(), CallDatabase.getIntSetting("setings_ice_transport_type"));

		// no codec means opus, whose Opus line the session tunes in the SDP it sends
		assertTrue(call.setPreferredAudioCodec(null));
		assertEquals("opus", CallDatabase.getSetting("setings_preferred_audio_codec"));
		// With opus stored, the offer sent on the next call is checked for maxplaybackrate=8000
		// and for the absence of minptime=10.
		String callId = call.startVoiceCall(FRIEND, CSConstants.CALLRECORD.DONTRECORD);
		String sdp = f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RQT).getDirectAudioVideoCallStartRequest().getSdp();
		assertTrue(sdp.contains("maxplaybackrate=8000"));
		assertFalse(sdp.contains("minptime=10"));
		call.endVoiceCall(FRIEND, callId, 200, "");

		// H264 is refused while the media setting is VP8
		assertTrue(call.setPreferredVideoCodec(CSConstants.PreferredVideoCodec.H264));
		setMediaSetting("mediasettings_prefvideocodec", "VP8");
		assertFalse(call.setPreferredVideoCodec(CSConstants.PreferredVideoCodec.H264));
		assertTrue(call.setPreferredVideoCodec(CSConstants.PreferredVideoCodec.VP8));
		assertEquals("VP8", CallDatabase.getSetting("setings_preferred_video_codec"));

		// answerable while the peer's offer is there and the call has not ended
		assertFalse(CSCall.isCallAnswerable("in-3"));
		f.callFromPeer("in-3", CallType.E_VOICECALL);
		await(() -> CSCall.isCallAnswerable("in-3"));
		f.endFromPeer("in-3", CallType.E_VOICECALL);
		await(() -> !CSCall.isCallAnswerable("in-3"));
	}

	/** A media setting as the server's media settings would store it; CallDatabase has no writer for them. */
	private static void setMediaSetting(String key, String value) {
		// Opens the app's calldatabase.db directly and inserts one key/value row into
		// mediasettings. It is closed in finally so the app's own access is not left sharing an
		// open handle.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("calldatabase.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			ContentValues row = new ContentValues();
			row.put("setting_key", key);
			row.put("setting_value", value);
			db.insert("mediasettings", null, row);
		} finally {
			db.close();
		}
	}

	// ---- rules and branches ----

	@Test
	public void callControlsNeedACall() {
		// No call with FRIEND exists, so each control returns false and the call type is reported
		// as "unknown".
		assertFalse(call.muteAudio(FRIEND, true));
		assertFalse(call.enableSpeaker(FRIEND, true));
		assertFalse(call.muteVideo(FRIEND, true));
		assertEquals("unknown", com.calbelia.core.CallHelper.getCallType(FRIEND));
		assertFalse(call.sendVoiceCallRinging(FRIEND, "c", false));
	}

	@Test
	public void refusingAnIncomingCallLogsItAndTellsThePeer() throws Exception {
		f.callFromPeer("in-4", CallType.E_VOICECALL);
		await(() -> CSCall.isCallAnswerable("in-4"));
		// Ending an unanswered incoming call with 486 passes the peer both the code and the reason
		// text. It logs the call as incoming with duration 0 and makes it unanswerable.
		call.endVoiceCall(FRIEND, "in-4", 486, "busy");
		MessagingProto.DirectAudioVideoCallEndRequest end = f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RQT)
				.getDirectAudioVideoCallEndRequest();
		assertEquals(486, end.getReason());
		assertEquals("busy", end.getReasonHeader());
		assertEquals("INCOMING AUDIO CALL 0", Fixture.logRow("in-4"));
		assertFalse(CSCall.isCallAnswerable("in-4"));
	}

	@Test
	public void anAnsweredCallIsNotAnsweredAgain() throws Exception {
		f.callFromPeer("in-6", CallType.E_VOICECALL);
		await(() -> CSCall.isCallAnswerable("in-6"));
		call.answerVoiceCall(FRIEND, "in-6");
		f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RQT);
		assertFalse(CSCall.isCallAnswerable("in-6"));
		// The engine the first answer created, kept so the second answer can be shown not to
		// replace it.
		Object engine = AppConstants.activeCalls.get("in-6");
		call.answerVoiceCall(FRIEND, "in-6");
		// answerVoiceCall leaves its record choice just before it sets the call up; the first engine took its own
		await(() -> AppConstants.callRecordOptions.containsKey("in-6"));
		assertSame(engine, AppConstants.activeCalls.get("in-6"));
		call.endVoiceCall(FRIEND, "in-6", 200, "");
	}

	@Test
	public void aCallNotAnsweredIsMissedWhenTheServerEndsIt() throws Exception {
		// The server ends unanswered calls after 200 ms here. The client then broadcasts a missed
		// call, logs it as MISSED with duration 0 and reports NoAnswer as the end reason.
		f.server.calls().setNoAnswerMillis(200);
		f.callFromPeer("in-5", CallType.E_VOICECALL);
		await(() -> MissedReceiver.RECEIVED.stream().anyMatch(i -> "in-5".equals(i.getStringExtra("callid"))));
		assertEquals("MISSED AUDIO CALL 0", Fixture.logRow("in-5"));
		assertEquals("NoAnswer", f.event(CSEvents.CSCALL_CALLENDED, "in-5").getStringExtra("endReason"));
		assertFalse(CSCall.isCallAnswerable("in-5"));
	}

	@Test
	public void holdsAndMutesOfThePeerReachTheCall() throws Exception {
		String callId = answeredCall();
		f.holdFromPeer(callId, true);
		// The peer's hold arrives on a connection thread, so the remote-held flag is polled.
		await(() -> com.calbelia.core.CallHelper.isRemoteHeld(callId));
		f.peer.send(MessageType.E_DIRECT_AV_CALL_MEDIA_ON_OFF_RQT, MessagingProto.Envelope.newBuilder().setDirectAvCallMediaOnOffRequest(
				MessagingProto.DirectAvCallMediaOnOffRequest.newBuilder().setHeader(f.peer.header()).setDestination(USER)
						.setMediaType(MessagingProto.MediaType.E_MEDIA_TYPE_VOICE).setCallId(callId).setEnabled(false)));
		// A voice media-off request from the peer becomes a mute event for the call with both
		// isremotemute and mute set.
		Intent mute = f.event(CSEvents.CSCALL_MUTE_OR_UNMUTE, callId);
		assertTrue(mute.getBooleanExtra("isremotemute", false));
		assertTrue(mute.getBooleanExtra("mute", false));
		// this user's hold is recorded and refused again while both hold
		assertTrue(call.holdAVCall(FRIEND, callId, true));
		assertTrue(com.calbelia.core.CallHelper.isLocalHeld(callId));
		// The call is already held locally, so a second hold with the same value is refused.
		assertFalse(call.holdAVCall(FRIEND, callId, true));
		call.endVoiceCall(FRIEND, callId, 200, "");
	}

	@Test
	public void aVoiceCallHeldByBothHasItsAudioBackWhenBothResume() throws Exception {
		String callId = answeredCall();
		// Both sides hold, then both resume. The check at the end is that the peer connection
		// sends audio again once neither side holds.
		assertTrue(call.holdAVCall(FRIEND, callId, true));
		f.holdFromPeer(callId, true);
		await(() -> com.calbelia.core.CallHelper.isRemoteHeld(callId));
		assertTrue(call.holdAVCall(FRIEND, callId, false));
		f.holdFromPeer(callId, false);
		await(() -> !com.calbelia.core.CallHelper.isRemoteHeld(callId));
		assertTrue(audioOn(callId));
		call.endVoiceCall(FRIEND, callId, 200, "");
	}

	/** Whether the call's peer connection sends its audio. */
	private static boolean audioOn(String callId) throws Exception {
		// Reads private state by reflection: the CallSession's peerClient field, then that
		// client's audioEnabled field. Renaming either field makes getDeclaredField throw
		// NoSuchFieldException.
		Field client = CallSession.class.getDeclaredField("peerClient");
		client.setAccessible(true);
		Field audio = PeerConnectionClient.class.getDeclaredField("audioEnabled");
		audio.setAccessible(true);
		return audio.getBoolean(client.get(AppConstants.activeCalls.get(callId)));
	}

	@Test
	public void thisClientsCandidatesReachThePeer() throws Exception {
		String placed = call.startVoiceCall(FRIEND, CSConstants.CALLRECORD.DONTRECORD);
		// The first candidate sent for an outgoing voice call, an answered incoming call and a
		// video call is each checked for a server-reflexive entry based on 127.0.0.1.
		assertTrue(candidateAtPeer(placed).contains(" typ srflx raddr 127.0.0.1 rport "));
		call.endVoiceCall(FRIEND, placed, 200, "");
		f.callFromPeer("in-7", CallType.E_VOICECALL);
		await(() -> CSCall.isCallAnswerable("in-7"));
		call.answerVoiceCall(FRIEND, "in-7");
		assertTrue(candidateAtPeer("in-7").contains(" typ srflx raddr 127.0.0.1 rport "));
		call.endVoiceCall(FRIEND, "in-7", 200, "");
		// startVideoCall needs two renderers, built here on the application context.
		String video = call.startVideoCall(FRIEND, new CSSurfaceViewRenderer(RuntimeEnvironment.getApplication()),
				new CSSurfaceViewRenderer(RuntimeEnvironment.getApplication()), CSConstants.CALLRECORD.DONTRECORD);
		assertTrue(candidateAtPeer(video).contains(" typ srflx raddr 127.0.0.1 rport "));
		call.endVideoCall(FRIEND, video, 200, "");
	}

	/** The candidate line of the call that the peer receives first, in the JSON the engines send ({"ice":{"candidate":...}}). */
	private String candidateAtPeer(String callId) throws Exception {
		// Reads only the first candidate of the next candidates request at the peer, after
		// checking it belongs to this call.
		MessagingProto.SendIceCandidatesInDirectAvCallRequest sent = f.peer.next(MessageType.E_SEND_ICE_CANDIDATES_IN_DIRECT_AV_CALL_RQT)
				.getSendIceCandidatesInDirectAvCallRequest();
		assertEquals(callId, sent.getCallId());
		return new JSONObject(sent.getIceCandidates(0)).getJSONObject("ice").getString("candidate");
	}

	@Test
	public void thePeersCandidatesGoToTheCall() throws Exception {
		// candidates left by calls of earlier tests are not this call's
		AppConstants.incallicecandidates.clear();
		String callId = answeredCall();
		// The peer's candidate arrives in the same JSON shape the client sends, with a srflx line.
		f.peer.send(MessageType.E_SEND_ICE_CANDIDATES_IN_DIRECT_AV_CALL_RQT, MessagingProto.Envelope.newBuilder()
				.setSendIceCandidatesInDirectAvCallRequest(MessagingProto.SendIceCandidatesInDirectAvCallRequest.newBuilder()
						.setHeader(f.peer.header()).setCallId(callId).setSourceId(FRIEND)
						.addIceCandidates("{\"ice\":{\"candidate\":\"candidate:2 1 udp 1 10.0.0.2 5000 typ srflx\"}}")));
		// kept for the call until the main looper runs its engine, which takes them
		for (int i = 0; i < 500 && AppConstants.incallicecandidates.isEmpty(); i++)
			Thread.sleep(10);
		// The kept entry pairs the candidate with its call id. The await that follows idles the
		// looper until the engine has drained the list.
		IceCandidateEntry kept = AppConstants.incallicecandidates.get(0);
		assertEquals(callId, kept.getCallId());
		assertTrue(kept.getCandidate().contains("typ srflx"));
		await(AppConstants.incallicecandidates::isEmpty);
		call.endVoiceCall(FRIEND, callId, 200, "");
	}
}
