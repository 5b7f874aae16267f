// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import static com.calbelia.stubserver.ClientConnection.envelope;

import com.calbelia.protocol.BaseTypes;
import com.calbelia.protocol.CommonProto;
import com.calbelia.protocol.CommonProto.StatusCode;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The direct (app to app) calls of logged-in users. A call start is forwarded to the called user
 * and answered with E_DIRECT_AUDIO_VIDEO_CALL_START_RSP carrying the call id; the answer, the end,
 * the ICE candidates and 180 Ringing go to the call's other user (the answer is also answered, with
 * its call id); hold, its acknowledgement and media on/off go to the user they name. A call not
 * answered within {@link #setNoAnswerMillis} (60 s unless set) is ended for both users with an end
 * request of reason 487, "NoAnswer". The clients' answers to what is forwarded are dropped.
 */
public final class Calls {

	private static final class Call {
		final String caller;
		final String callee;
		final BaseTypes.CallType type;
		volatile boolean answered = false;

		Call(String caller, String callee, BaseTypes.CallType type) {
			this.caller = caller;
			this.callee = callee;
			this.type = type;
		}

		String other(String user) {
			return caller.equals(user) ? callee : caller;
		}
	}

	private final StubServer server;
	private final Map<String, Call> calls = new ConcurrentHashMap<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "stubserver-calls");
		thread.setDaemon(true);
		return thread;
	});
	private volatile long noAnswerMillis = 60000;

	Calls(StubServer server) {
		this.server = server;
		server.handle(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RQT, this::start);
		server.handle(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RQT, this::answer);
		server.handle(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RQT, this::end);
		server.handle(MessageType.E_SEND_ICE_CANDIDATES_IN_DIRECT_AV_CALL_RQT, (client, envelope) -> toOther(client,
				envelope.getSendIceCandidatesInDirectAvCallRequest().getCallId(), MessageType.E_SEND_ICE_CANDIDATES_IN_DIRECT_AV_CALL_RQT, envelope));
		server.handle(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_180_RINGING_RQT, (client, envelope) -> toOther(client,
				envelope.getDirectAudioVideoCall180RingingRequest().getCallId(), MessageType.E_DIRECT_AUDIO_VIDEO_CALL_180_RINGING_RQT, envelope));
		server.handle(MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_RQT, (client, envelope) -> toUser(client,
				envelope.getDirectAvCallHoldUnholdRequest().getDestination(), MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_RQT, envelope));
		server.handle(MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_ACK_RQT, (client, envelope) -> toUser(client,
				envelope.getDirectAvCallHoldUnholdAckRequest().getDestination(), MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_ACK_RQT, envelope));
		server.handle(MessageType.E_DIRECT_AV_CALL_MEDIA_ON_OFF_RQT, (client, envelope) -> toUser(client,
				envelope.getDirectAvCallMediaOnOffRequest().getDestination(), MessageType.E_DIRECT_AV_CALL_MEDIA_ON_OFF_RQT, envelope));
		for (MessageType answer : new MessageType[] {MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RSP,
				MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RSP, MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RSP,
				MessageType.E_SEND_ICE_CANDIDATES_IN_DIRECT_AV_CALL_RSP, MessageType.E_DIRECT_AUDIO_VIDEO_CALL_180_RINGING_RSP,
				MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_RSP, MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_ACK_RSP,
				MessageType.E_DIRECT_AV_CALL_MEDIA_ON_OFF_RSP})
			server.handle(answer, (client, envelope) -> {
			});
	}

	/** How long a call may ring before the server ends it. */
	public void setNoAnswerMillis(long millis) {
		noAnswerMillis = millis;
	}

	private void start(ClientConnection client, MessagingProto.Envelope envelope) throws IOException {
		MessagingProto.DirectAudioVideoCallStartRequest start = envelope.getDirectAudioVideoCallStartRequest();
		if (client.userId() == null)
			return;
		String callId = start.getCallId();
		calls.put(callId, new Call(client.userId(), start.getDestinationId(), start.getCallType()));
		server.relay().deliver(start.getDestinationId(), MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RQT, envelope);
		client.send(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RSP, envelope().setDirectAudioVideoCallStartResponse(
				MessagingProto.DirectAudioVideoCallStartResponse.newBuilder().setTransactionId(start.getHeader().getTransactionId())
						.setStatusCode(StatusCode.E_200_OK).setUserId(client.userId()).setSourceId(start.getDestinationId())
						.setIsDirect(true).setCallId(callId)).build());
		timer.schedule(() -> noAnswer(callId), noAnswerMillis, TimeUnit.MILLISECONDS);
	}

	private void answer(ClientConnection client, MessagingProto.Envelope envelope) throws IOException {
		MessagingProto.DirectAudioVideoCallAnswerRequest answer = envelope.getDirectAudioVideoCallAnswerRequest();
		Call call = calls.get(answer.getCallId());
		if (client.userId() == null || call == null)
			return;
		call.answered = true;
		server.relay().deliver(call.other(client.userId()), MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RQT, envelope);
		client.send(MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RSP, envelope().setDirectAudioVideoCallAnswerResponse(
				MessagingProto.DirectAudioVideoCallAnswerResponse.newBuilder().setTransactionId(answer.getHeader().getTransactionId())
						.setStatusCode(StatusCode.E_200_OK).setUserId(client.userId()).setSourceId(call.other(client.userId()))
						.setCallId(answer.getCallId())).build());
	}

	private void end(ClientConnection client, MessagingProto.Envelope envelope) {
		Call call = calls.remove(envelope.getDirectAudioVideoCallEndRequest().getCallId());
		if (client.userId() != null && call != null)
			server.relay().deliver(call.other(client.userId()), MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RQT, envelope);
	}

	private void toOther(ClientConnection client, String callId, MessageType type, MessagingProto.Envelope envelope) {
		Call call = calls.get(callId);
		if (client.userId() != null && call != null)
			server.relay().deliver(call.other(client.userId()), type, envelope);
	}

	private void toUser(ClientConnection client, String userId, MessageType type, MessagingProto.Envelope envelope) {
		if (client.userId() != null)
			server.relay().deliver(userId, type, envelope);
	}

	/** Ends a call still ringing: each user gets an end request from the other. */
	private void noAnswer(String callId) {
		Call call = calls.get(callId);
		if (call == null || call.answered)
			return;
		calls.remove(callId);
		for (String user : new String[] {call.caller, call.callee})
			server.relay().deliver(user, MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RQT, envelope().setDirectAudioVideoCallEndRequest(
					MessagingProto.DirectAudioVideoCallEndRequest.newBuilder().setHeader(CommonProto.Header
							.newBuilder().setUserId(call.other(user)).setClientName("stubserver")).setCallId(callId)
							.setCallType(call.type).setDestination(user).setReason(487).setReasonHeader("NoAnswer")).build());
	}
}
