/*
 * Drives video calls through CSCall with the second user played by the shared call fixture in f,
 * checking the protocol requests that user receives, and checks how CSPercentFrameLayout sizes,
 * places and drags its children inside a Robolectric activity. Each test gets a fresh fixture and
 * an on-screen activity in setUp, and tearDown stops the activity before the fixture is torn down.
 * The layout helper puts a local and a remote renderer on a 1000x800 screen and runs the main
 * looper so sizes are final before assertions. layoutIndex reads the call engine's private swap
 * state by reflection so view toggles can be checked directly.
 */
package com.ca.wrapper;

import static com.ca.wrapper.Await.await;
import static com.ca.wrapper.CallTest.FRIEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ca.Utils.CSConstants;
import com.ca.Utils.CSEvents;
import com.ca.views.CSPercentFrameLayout;
import com.ca.views.CSSurfaceViewRenderer;
import com.calbelia.call.VideoCallManager;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.BaseTypes.CallType;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** Video calls with renderers, and CSPercentFrameLayout, with the second user as a {@link Peer}. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

	/**
	 * The call fixture shared with CallTest: f.peer yields the next request of a given type that
	 * the second user receives, and its helpers answer, raise events or place calls as that user.
	 */
	private final CallTest.Fixture f = new CallTest.Fixture();
	/**
	 * JUnit makes a new test object for each test, so each test starts with its own CSCall.
	 */
	private final CSCall call = new CSCall();
	private ActivityController<Activity> controller;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		f.setUp();
		// setup() takes the activity through create, start and resume, so views put in it get
		// measured and laid out.
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		// the app's count of started activities is kept across tests
		controller.pause().stop();
		f.tearDown();
	}

	/** A 1000x800 layout on screen: the remote video fills it, the local preview is 30% by 30% at the bottom right. */
	private CSPercentFrameLayout layout(CSSurfaceViewRenderer local, CSSurfaceViewRenderer remote) {
		CSPercentFrameLayout layout = new CSPercentFrameLayout(activity);
		layout.addView(remote, new CSPercentFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The 0 by 0 size is overridden by the percentages set next, and the gravity pins the
		// preview to the bottom right corner.
		CSPercentFrameLayout.LayoutParams preview = new CSPercentFrameLayout.LayoutParams(0, 0, Gravity.BOTTOM | Gravity.END);
		preview.getPercentLayoutInfo().widthPercent = 0.3f;
		preview.getPercentLayoutInfo().heightPercent = 0.3f;
		layout.addView(local, preview);
		// With 1000x800 the preview is 300 wide and 240 high, so it sits at left 1000-300 = 700
		// and top 800-240 = 560.
		activity.setContentView(layout, new ViewGroup.LayoutParams(1000, 800));
		// Idling the main looper runs the pending layout passes, so the views have their sizes
		// before the caller asserts on them.
		shadowOf(Looper.getMainLooper()).idle();
		return layout;
	}

	/** Which view shows which video in the call's engine: 0 as started, 1 swapped. */
	private static int layoutIndex(String callId) throws Exception {
		// The field is private in VideoCallManager, so it is read by reflection from the call's
		// object in activeCalls; renaming the field breaks this lookup.
		Field field = VideoCallManager.class.getDeclaredField("layoutIndex");
		field.setAccessible(true);
		return field.getInt(AppConstants.activeCalls.get(callId));
	}

	/** A tap in the middle of the view. */
	private static void tap(ViewGroup layout, android.view.View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// The centre of the view from its screen position and size; the layout is handed these as
		// its own coordinates.
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		// A down and an up at the same point 10 ms apart with no move between, which the layout is
		// expected to treat as a tap, not a drag.
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void videoCalls() throws Exception {
		// With the draggable preview on, the layout takes touches; the tap further down depends on
		// it.
		assertTrue(call.enableDefaultlocalVideoPreviewUX(true));
		CSSurfaceViewRenderer local = new CSSurfaceViewRenderer(activity);
		CSSurfaceViewRenderer remote = new CSSurfaceViewRenderer(activity);
		CSPercentFrameLayout layout = layout(local, remote);
		// laid out by percentage
		assertEquals(300, local.getWidth());
		// 30% of 1000 is 300 and 30% of 800 is 240; the remote view fills the full 1000.
		assertEquals(240, local.getHeight());
		assertEquals(1000, remote.getWidth());

		// Starting the call sends a start request to the second user, read next to check it is a
		// video call whose SDP offers a video line.
		String callId = call.startVideoCall(FRIEND, local, remote, CSConstants.CALLRECORD.DONTRECORD);
		MessagingProto.DirectAudioVideoCallStartRequest start = f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RQT)
				.getDirectAudioVideoCallStartRequest();
		assertEquals(CallType.E_VIDEOCALL, start.getCallType());
		assertTrue(start.getSdp().contains("m=video"));
		// The second user answers, then the answered and media-connected events are raised for
		// this call in that order.
		f.answerFromPeer(callId, CallType.E_VIDEOCALL);
		f.event(CSEvents.CSCALL_CALLANSWERED, callId);
		f.event(CSEvents.CSCALL_MEDIACONNECTED, callId);
		// the draggable preview is on once media connects
		await(() -> ((VideoCallManager) AppConstants.activeCalls.get(callId)).layoutApplied);

		// Muting video sends a media on/off request for the video type with enabled false.
		assertTrue(call.muteVideo(FRIEND, true));
		MessagingProto.DirectAvCallMediaOnOffRequest mute = f.peer.next(MessageType.E_DIRECT_AV_CALL_MEDIA_ON_OFF_RQT)
				.getDirectAvCallMediaOnOffRequest();
		assertEquals(MessagingProto.MediaType.E_MEDIA_TYPE_VIDEO, mute.getMediaType());
		assertFalse(mute.getEnabled());

		// toggleCamera returns false while the camera permission is denied and true once it is
		// granted.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		assertFalse(call.toggleCamera(FRIEND));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(call.toggleCamera(FRIEND));

		// Swapping sets the engine's layoutIndex to 1; the tap on the local view below sets it
		// back to 0.
		assertTrue(call.toggleVideocallViews(FRIEND));
		assertEquals(1, layoutIndex(callId));
		// a tap on the local preview swaps them back
		tap(layout, local);
		assertEquals(0, layoutIndex(callId));

		// Ending with code 200 sends an end request carrying the same call id.
		call.endVideoCall(FRIEND, callId, 200, "");
		assertEquals(callId, f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RQT).getDirectAudioVideoCallEndRequest().getCallId());

		// an incoming video call answered with two renderers
		f.callFromPeer("vin-1", CallType.E_VIDEOCALL);
		// Incoming calls land in CallTest.CallReceiver.RECEIVED; the intent is removed so the list
		// does not carry it into later checks.
		await(() -> !CallTest.CallReceiver.RECEIVED.isEmpty());
		Intent incoming = CallTest.CallReceiver.RECEIVED.remove(0);
		assertEquals("video", incoming.getStringExtra("callType"));
		// Answering with two fresh renderers sends an answer request that is a video call with a
		// video line in its SDP.
		call.answerVideoCall(FRIEND, "vin-1", new CSSurfaceViewRenderer(activity), new CSSurfaceViewRenderer(activity));
		MessagingProto.DirectAudioVideoCallAnswerRequest answer = f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RQT)
				.getDirectAudioVideoCallAnswerRequest();
		assertEquals(CallType.E_VIDEOCALL, answer.getCallType());
		assertTrue(answer.getSdp().contains("m=video"));
		call.endVideoCall(FRIEND, "vin-1", 200, "");
	}

	// ---- rules and branches ----

	@Test
	public void withoutTheDraggablePreviewTheLayoutTakesNoTouches() {
		assertTrue(call.enableDefaultlocalVideoPreviewUX(false));
		CSPercentFrameLayout layout = layout(new CSSurfaceViewRenderer(activity), new CSSurfaceViewRenderer(activity));
		// A layout built while the draggable preview is off refuses the press at 10,10; one built
		// after it is turned on takes the same press, which also leaves the setting on.
		assertFalse(layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		assertTrue(call.enableDefaultlocalVideoPreviewUX(true));
		layout = layout(new CSSurfaceViewRenderer(activity), new CSSurfaceViewRenderer(activity));
		assertTrue(layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
	}

	@Test
	public void theLocalPreviewIsDraggedInsideTheLayout() {
		assertTrue(call.enableDefaultlocalVideoPreviewUX(true));
		CSSurfaceViewRenderer local = new CSSurfaceViewRenderer(activity);
		CSPercentFrameLayout layout = layout(local, new CSSurfaceViewRenderer(activity));
		// 850,680 is the preview's centre (700+150, 560+120), so the press lands on it.
		assertEquals(700, local.getLeft());
		assertEquals(560, local.getTop());
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 850, 680, 0));
		// The move is 2000 left and 100 up from the press: left would be 700-2000 = -1300 and is
		// held at 0, while top 560-100 = 460 fits.
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, -1150, 580, 0));
		// dragged 2000 to the left and 100 up, held at the left edge
		assertEquals(0, local.getLeft());
		assertEquals(460, local.getTop());
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, -1150, 580, 0));
		// After release and a looper pass the preview stays at the left edge; only its staying
		// within the 800 height is checked, not its exact top.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, local.getLeft());
		assertTrue(local.getTop() >= 0 && local.getBottom() <= 800);
	}

	@Test
	public void percentAttributesSizeAChild() {
		CSPercentFrameLayout layout = layout(new CSSurfaceViewRenderer(activity), new CSSurfaceViewRenderer(activity));
		// Percentages given as XML attributes: 50% of 1000 is 500 wide and 25% of 800 is 200 high.
		AttributeSet attributes = Robolectric.buildAttributeSet()
				.addAttribute(android.support.percent.R.attr.layout_widthPercent, "50%")
				.addAttribute(android.support.percent.R.attr.layout_heightPercent, "25%").build();
		View child = new View(activity);
		layout.addView(child, layout.generateLayoutParams(attributes));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, child.getWidth());
		assertEquals(200, child.getHeight());
	}

	@Test
	public void refusingAnIncomingVideoCallEndsAndLogsItAsVideo() throws Exception {
		// The second user places vin-2, then a push for the same call with caller context "urgent"
		// is processed the way a delivered FCM message would be.
		f.callFromPeer("vin-2", CallType.E_VIDEOCALL);
		Map<String, String> push = new HashMap<>();
		for (String[] entry : new String[][] {{"text", "195"}, {"scallid", "vin-2"}, {"smobnu", FRIEND}, {"scallactive", "1"},
				{"stcalltype", "" + CallType.E_VIDEOCALL.ordinal()}, {"sstarttime", "" + f.now}, {"scallcontext", "urgent"}})
			push.put(entry[0], entry[1]);
		new CSClient().processPushMessage(RuntimeEnvironment.getApplication(), new RemoteMessage(push));
		// Ending waits until the push's caller context is stored under the call id, so the call
		// log row can carry it.
		await(() -> AppConstants.callerContextMessages.containsKey("vin-2"));
		// Ending with 486 "busy" still sends an end request typed as a video call, and the call's
		// log row is logged as an incoming video call.
		call.endVideoCall(FRIEND, "vin-2", 486, "busy");
		assertEquals(CallType.E_VIDEOCALL, f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RQT).getDirectAudioVideoCallEndRequest()
				.getCallType());
		assertEquals("INCOMING VIDEO CALL 0", CallTest.Fixture.logRow("vin-2"));
		// The caller context from the push is written into this call's call log row.
		Cursor log = CallDatabase.queryCallLog("calllog_callid", "vin-2");
		log.moveToFirst();
		assertEquals("urgent", log.getString(log.getColumnIndexOrThrow("callog_caller_context_message")));
		log.close();
	}

	@Test
	public void viewsAreNotSwappedWhileTheCallIsHeld() throws Exception {
		CSSurfaceViewRenderer local = new CSSurfaceViewRenderer(activity);
		CSSurfaceViewRenderer remote = new CSSurfaceViewRenderer(activity);
		String callId = call.startVideoCall(FRIEND, local, remote, CSConstants.CALLRECORD.DONTRECORD);
		f.peer.next(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RQT);
		f.answerFromPeer(callId, CallType.E_VIDEOCALL);
		f.event(CSEvents.CSCALL_MEDIACONNECTED, callId);
		// While the call is held, toggleVideocallViews returns false and layoutIndex stays 0;
		// after unhold it returns true again.
		assertTrue(call.holdAVCall(FRIEND, callId, true));
		assertFalse(call.toggleVideocallViews(FRIEND));
		assertEquals(0, layoutIndex(callId));
		assertTrue(call.holdAVCall(FRIEND, callId, false));
		assertTrue(call.toggleVideocallViews(FRIEND));
		call.endVideoCall(FRIEND, callId, 200, "");
	}
}
