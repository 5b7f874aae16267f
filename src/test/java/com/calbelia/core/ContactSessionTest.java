/*
 * Feeds ContactSession byte streams cut at awkward points to check that it keeps partial packets,
 * splits reads holding more than one packet, and acts on activate and login replies by writing
 * settings and sending local broadcasts. Packets are built in the layout the session parses:
 * marker, type, payload length, CR LF, then the protobuf envelope. Each chunk is copied into a
 * larger filled buffer so only the given length should be read, and the main looper runs after
 * each read so broadcasts reach the receiver before the asserts.
 */
package com.calbelia.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.CommonProto.StatusCode;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;
import com.calbelia.services.CACommonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ContactSession: packets reassembled across split and joined reads, and the account replies handled. */
@RunWith(RobolectricTestRunner.class)
public class ContactSessionTest {

	/**
	 * The puts write a 10-byte header, big-endian as ByteBuffer writes by default: 2-byte marker,
	 * 2-byte type, 4-byte payload length, then CR LF.
	 */
	private static byte[] packet(MessageType type, MessagingProto.Envelope envelope) {
		byte[] payload = envelope.toByteArray();
		return ByteBuffer.allocate(ContactSession.HEADER_LENGTH + payload.length).putShort((short) ContactSession.MESSAGING_MARKER).putShort((short) type.getNumber())
				.putInt(payload.length).put((byte) '\r').put((byte) '\n').put(payload).array();
	}

	/**
	 * A login reply for transaction 7 and user +15550001; only the status differs between the two
	 * uses.
	 */
	private static byte[] login(StatusCode status) {
		return packet(MessageType.E_LOGIN_RSP, MessagingProto.Envelope.newBuilder().setAppType(1).setLoginResponse(
				MessagingProto.LoginResponse.newBuilder().setTransactionId(7).setStatusCode(status).setUserId("+15550001")).build());
	}

	/** Feeds bytes from..to of stream as one read, in a larger buffer as the socket reader does. */
	private static void read(ContactSession session, byte[] stream, int from, int to) {
		byte[] buffer = new byte[16384];
		// The 0x55 filler past the copied bytes means anything read beyond the given length would
		// be garbage rather than zeros.
		Arrays.fill(buffer, (byte) 0x55);
		System.arraycopy(stream, from, buffer, 0, to - from);
		session.handleIncomingData(buffer, to - from);
		// LocalBroadcastManager delivers through the main looper, so idling it lets the receiver
		// see the broadcasts before the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reassemblesSplitAndJoinedReads() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Set to the application the receiver is registered with, so the session's broadcasts and
		// the receiver share one LocalBroadcastManager.
		CACommonService.appContext = context;
		List<String> events = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String result = intent.getStringExtra("RESULT");
				// Each event is kept as its action, plus ":" and the RESULT extra when present,
				// e.g. "CSCLIENT_LOGIN_RESPONSE:success".
				events.add(intent.getAction() + (result == null ? "" : ":" + result));
			}
		};
		IntentFilter filter = new IntentFilter(CSEvents.CSCLIENT_LOGIN_RESPONSE);
		filter.addAction(CSEvents.CSCLIENT_NETWORKERROR);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		byte[] activate = packet(MessageType.E_ACTIVATE_RSP, MessagingProto.Envelope.newBuilder().setAppType(1).setActivateResponse(
				MessagingProto.ActivateResponse.newBuilder().setStatusCode(StatusCode.E_200_OK).setUserId("+15550001")).build());
		byte[] success = login(StatusCode.E_200_OK);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(activate);
		stream.write(success);
		stream.write(login(StatusCode.E_401_UNAUTHORIZED));
		byte[] all = stream.toByteArray();
		// Where packet 1 (activate) and packet 2 (successful login) end in the joined stream;
		// packet 3 is the refused login.
		int endOfActivate = activate.length;
		int endOfSuccess = endOfActivate + success.length;
		// The stored random id is what the successful login is later expected to save as the
		// password.
		CallDatabase.setSetting("setings_randomid", "secret");
		ContactSession session = new ContactSession();

		// part of a header, then the rest of packet 1 with part of packet 2's header
		read(session, all, 0, 3);
		// Three bytes are less than a header, so nothing is handled yet.
		assertEquals("", CallDatabase.getSetting("setings_isalreadysignedup"));
		// Completes packet 1 and adds 4 bytes of packet 2's header: the activate reply is handled
		// while login status stays unset.
		read(session, all, 3, endOfActivate + 4);
		assertEquals("1", CallDatabase.getSetting("setings_isalreadysignedup"));
		assertEquals("", CallDatabase.getSetting("setings_loginstatus"));
		// the rest of packet 2 with part of its payload still missing, then packets 2 and 3 end in one read
		read(session, all, endOfActivate + 4, endOfSuccess - 1);
		// Packet 2 still lacks its last byte, so no login broadcast yet.
		assertEquals(0, events.size());
		// The final read ends packet 2 and holds all of packet 3, giving success then failure in
		// that order; the refused login leaves status "0", while number, password and user id stay
		// from the success.
		read(session, all, endOfSuccess - 1, all.length);
		assertEquals(Arrays.asList("CSCLIENT_LOGIN_RESPONSE:success", "CSCLIENT_LOGIN_RESPONSE:failure"), events);
		assertEquals("0", CallDatabase.getSetting("setings_loginstatus"));
		assertEquals("+15550001", CallDatabase.getSetting("setings_phoneNumber"));
		assertEquals("secret", CallDatabase.getSetting("setings_password"));
		assertEquals("+15550001", AppConstants.currentUserId);

		// a broken header is a network error; the next whole packet is read again
		read(session, new byte[] {0, 9, 0, 0, 0, 0, 0, 0, '\r', '\n'}, 0, 10);
		// A whole successful login right after the error is handled normally, so the error leaves
		// no stale bytes; login status returns to "1".
		read(session, success, 0, success.length);
		assertEquals(Arrays.asList("CSCLIENT_LOGIN_RESPONSE:success", "CSCLIENT_LOGIN_RESPONSE:failure",
				"CSCLIENT_NETWORKERROR", "CSCLIENT_LOGIN_RESPONSE:success"), events);
		assertEquals("1", CallDatabase.getSetting("setings_loginstatus"));
	}
}
