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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The phone network behind the server, for PSTN calls. A logged-in user registers with the
 * account's credentials (RegisterSipUserRequest, answered with E_REGISTER_SIP_USER_RSP: E_200_OK, or
 * E_401_UNAUTHORIZED). A call a logged-in user starts to a number (CallStartRequest with the offer)
 * is answered at once: E_CALL_ANSWER_RQT with an answer SDP, then one gateway candidate
 * (E_SEND_ICE_CANDIDATES_IN_CALL_RQT). {@link #offerCall} calls a registered user from a number
 * (E_INCOMING_CALL_START_RQT with an offer); the user's answer (IncomingCallAnswerRequest) is
 * followed by a gateway candidate (E_SEND_ICE_CANDIDATES_IN_INCOMING_CALL_RQT). DTMF tones and hold
 * are recorded per call ({@link #call}); the user ends a call with CallEndRequest or
 * IncomingCallEndRequest, the number with {@link #hangUp}. The user's candidates and the clients'
 * answers to what is sent are dropped: no media flows.
 */
public final class PhoneNetwork {

	static final String ANSWER_SDP = "v=0\r\no=gateway 1 1 IN IP4 192.0.2.1\r\nm=audio 4000 RTP/AVP 0\r\n";
	static final String OFFER_SDP = "v=0\r\no=gateway 2 2 IN IP4 192.0.2.1\r\nm=audio 4002 RTP/AVP 0\r\n";
	static final String CANDIDATE = "{\"ice\":{\"candidate\":\"candidate:1 1 udp 1 192.0.2.1 4000 typ srflx\"}}";

	/** One PSTN call as the network sees it. */
	public static final class Call {
		public final String user;
		public final String number;
		public final boolean incoming;
		private final StringBuilder tones = new StringBuilder();
		private volatile boolean answered;
		private volatile boolean held;
		private volatile boolean ended;
		private volatile String endNumber = "";

		Call(String user, String number, boolean incoming) {
			this.user = user;
			this.number = number;
			this.incoming = incoming;
		}

		/** The DTMF tones the user sent, in order. */
		public synchronized String tones() {
			return tones.toString();
		}

		public boolean answered() {
			return answered;
		}

		public boolean held() {
			return held;
		}

		public boolean ended() {
			return ended;
		}

		/** The number the user's end request named; "" when the user did not end the call. */
		public String endNumber() {
			return endNumber;
		}
	}

	private final StubServer server;
	private final Map<String, Call> calls = new ConcurrentHashMap<>();
	private final Set<String> registered = ConcurrentHashMap.newKeySet();

	PhoneNetwork(StubServer server) {
		this.server = server;
		server.handle(MessageType.E_REGISTER_SIP_USER_RQT, this::register);
		server.handle(MessageType.E_CALL_START_RQT, this::start);
		server.handle(MessageType.E_INCOMING_CALL_ANSWER_RQT, this::answer);
		server.handle(MessageType.E_SEND_DTMF_TONE_IN_CALL_RQT, (client, envelope) -> {
			MessagingProto.SendDtmfToneInCallRequest dtmf = envelope.getSendDtmfToneInCallRequest();
			Call call = userCall(client, dtmf.getCallId());
			if (call != null)
				synchronized (call) {
					call.tones.append(dtmf.getTone());
				}
		});
		server.handle(MessageType.E_CALL_HOLD_UNHOLD_RQT, (client, envelope) -> {
			Call call = userCall(client, envelope.getCallHoldUnholdRequest().getCallId());
			if (call != null)
				call.held = envelope.getCallHoldUnholdRequest().getHold();
		});
		server.handle(MessageType.E_CALL_END_RQT, (client, envelope) -> endByUser(userCall(client,
				envelope.getCallEndRequest().getMessageId()), envelope.getCallEndRequest().getReceiverId()));
		server.handle(MessageType.E_INCOMING_CALL_END_RQT, (client, envelope) -> endByUser(userCall(client,
				envelope.getIncomingCallEndRequest().getMessageId()), envelope.getIncomingCallEndRequest().getDestination()));
		for (MessageType dropped : new MessageType[] {MessageType.E_SEND_ICE_CANDIDATES_IN_CALL_RQT,
				MessageType.E_SEND_ICE_CANDIDATES_IN_INCOMING_CALL_RQT, MessageType.E_CALL_ANSWER_RSP, MessageType.E_CALL_ENDED_RSP,
				MessageType.E_INCOMING_CALL_START_RSP, MessageType.E_SEND_ICE_CANDIDATES_IN_INCOMING_CALL_RSP,
				MessageType.E_INCOMING_CALL_ENDED_RSP})
			server.handle(dropped, (client, envelope) -> {
			});
	}

	/** Whether the user registered for PSTN calls. */
	public boolean isRegistered(String userId) {
		return registered.contains(userId);
	}

	/** The PSTN call with that id, or null. */
	public Call call(String callId) {
		return calls.get(callId);
	}

	/** Calls a registered user from a number; returns the call id, or null when the user is not registered. */
	public String offerCall(String userId, String number) {
		if (!registered.contains(userId))
			return null;
		String callId = UUID.randomUUID().toString();
		calls.put(callId, new Call(userId, number, true));
		server.relay().deliver(userId, MessageType.E_INCOMING_CALL_START_RQT, envelope().setIncomingCallStartRequest(
				MessagingProto.IncomingCallStartRequest.newBuilder().setUserId(userId).setCallId(callId).setSourceUserId(number)
						.setCallType(BaseTypes.CallType.E_PSTNCALL).setStartTime(System.currentTimeMillis()).setSdp(OFFER_SDP)).build());
		return callId;
	}

	/** The number hangs up: the user is told (E_CALL_ENDED_RQT, or E_INCOMING_CALL_ENDED_RQT for an incoming call). */
	public void hangUp(String callId) {
		Call call = calls.get(callId);
		if (call == null || call.ended)
			return;
		call.ended = true;
		server.relay().deliver(call.user, call.incoming ? MessageType.E_INCOMING_CALL_ENDED_RQT : MessageType.E_CALL_ENDED_RQT,
				envelope().setCallEndedRequest(MessagingProto.CallEndedRequest.newBuilder().setUserId(call.user).setCallId(callId)
						.setNumber(call.number).setStatus(200).setReason("hangup")).build());
	}

	private void register(ClientConnection client, MessagingProto.Envelope envelope) throws IOException {
		MessagingProto.RegisterSipUserRequest request = envelope.getRegisterSipUserRequest();
		Accounts.Account account = server.accounts().get(request.getUserName());
		boolean ok = client.userId() != null && client.userId().equals(request.getUserName()) && account != null
				&& account.passwordMatches(request.getPassword());
		if (ok)
			registered.add(client.userId());
		client.send(MessageType.E_REGISTER_SIP_USER_RSP, envelope().setRegisterSipUserResponse(MessagingProto.RegisterSipUserResponse
				.newBuilder().setTransactionId(request.getHeader().getTransactionId())
				.setStatusCode(ok ? StatusCode.E_200_OK : StatusCode.E_401_UNAUTHORIZED).setUserId(request.getUserName())).build());
	}

	private void start(ClientConnection client, MessagingProto.Envelope envelope) throws IOException {
		MessagingProto.CallStartRequest start = envelope.getCallStartRequest();
		if (client.userId() == null)
			return;
		String callId = start.getMessageId();
		Call call = new Call(client.userId(), start.getReceiverId(), false);
		call.answered = true;
		calls.put(callId, call);
		client.send(MessageType.E_CALL_ANSWER_RQT, envelope().setCallAnswerRequest(MessagingProto.CallAnswerRequest.newBuilder()
				.setTransactionId(start.getHeader().getTransactionId()).setUserId(client.userId()).setCallId(callId)
				.setSdp(ANSWER_SDP)).build());
		client.send(MessageType.E_SEND_ICE_CANDIDATES_IN_CALL_RQT, envelope().setSendIceCandidatesInCallRequest(
				MessagingProto.SendIceCandidatesInCallRequest.newBuilder().setHeader(gateway(call)).setCallId(callId)
						.addIceCandidates(CANDIDATE)).build());
	}

	private void answer(ClientConnection client, MessagingProto.Envelope envelope) throws IOException {
		String callId = envelope.getIncomingCallAnswerRequest().getCallId();
		Call call = userCall(client, callId);
		if (call == null || call.ended)
			return;
		call.answered = true;
		client.send(MessageType.E_SEND_ICE_CANDIDATES_IN_INCOMING_CALL_RQT, envelope().setSendIceCandidatesInIncomingCallRequest(
				MessagingProto.SendIceCandidatesInIncomingCallRequest.newBuilder().setHeader(gateway(call)).setCallId(callId)
						.setSourceId(call.number).addIceCandidates(CANDIDATE)).build());
	}

	private static CommonProto.Header gateway(Call call) {
		return CommonProto.Header.newBuilder().setUserId(call.number).setClientName("stubserver").build();
	}

	/** The call with that id of the user logged in on the client, or null. */
	private Call userCall(ClientConnection client, String callId) {
		Call call = calls.get(callId);
		return call != null && call.user.equals(client.userId()) ? call : null;
	}

	private static void endByUser(Call call, String number) {
		if (call == null || call.ended)
			return;
		call.endNumber = number;
		call.ended = true;
	}
}
