package com.calbelia.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.calbelia.common.CallActions;
import com.calbelia.core.CallSignaling;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.BaseTypes;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.services.CACommonService;

import java.util.ArrayList;
import java.util.List;

/**
 * A PSTN call: CallSession's media handling, timers and call log, signalled with the PSTN requests
 * (CallSignaling.sendPstn*) instead of the direct call ones. The server's end of the call arrives
 * as CallActions.PSTN_CALL_END_ACTION (a call this user placed) or "incomingCallEndedReq" (a call
 * from a number); an answered incoming call is logged as "INCOMING PSTN CALL".
 */
public class PstnCallSession extends CallSession {

	private final BroadcastReceiver endReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (callId.equals(intent.getStringExtra("callid")))
				finishCall(CSEvents.CSCALL_CALLENDED, new ArrayList<String>());
		}
	};

	public PstnCallSession() {
		callSignaling = new PstnSignaling();
	}

	@Override
	public void startCall(boolean isInitiator, String number, String destNumber, String remoteSdp, String callId,
			String callContext, String location) {
		super.startCall(isInitiator, number, destNumber, remoteSdp, callId, callContext, location);
		if (!isInitiator)
			CallDatabase.insertCallLog(CallDatabase.getContactName(number), number, "INCOMING PSTN CALL", callStartTime, "0", "",
					callId);
	}

	@Override
	public void registerReceivers() {
		super.registerReceivers();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(CACommonService.appContext);
		broadcasts.registerReceiver(endReceiver, new IntentFilter(CallActions.PSTN_CALL_END_ACTION));
		broadcasts.registerReceiver(endReceiver, new IntentFilter("incomingCallEndedReq"));
	}

	@Override
	public void finishCall(String message, List<String> values) {
		LocalBroadcastManager.getInstance(CACommonService.appContext).unregisterReceiver(endReceiver);
		super.finishCall(message, values);
	}

	/** Holds or resumes the call, as CallSession does for CallActions.ACTION_LOCAL_HOLD. */
	public void hold(boolean hold) {
		LocalBroadcastManager.getInstance(CACommonService.appContext)
				.sendBroadcast(new Intent(CallActions.ACTION_LOCAL_HOLD).putExtra("callid", callId).putExtra("hold", hold));
	}

	/** Sends DTMF tones to the other side. */
	public boolean sendDtmf(String tone) {
		return callSignaling.sendDtmf(destNumber, callId, tone);
	}

	/** CallSession's signalling, sent as the PSTN requests of an outgoing or an incoming call. */
	private class PstnSignaling extends CallSignaling {
		@Override
		public boolean sendCallStart(String to, int callType, String callId, String sdp, boolean flag, long time,
				boolean recording, String callContext, String callLocation) {
			return sendPstnCallStart(to, callId, sdp);
		}

		@Override
		public boolean sendCallAnswer(String to, int callType, String callId, String sdp, long answerTime, boolean recording,
				String callContext, String callLocation) {
			return sendPstnCallAnswer(to, callId, sdp, answerTime);
		}

		@Override
		public boolean sendCallEnd(String to, int callType, String callId, long time, int code, String reason,
				String callContext, String callLocation) {
			return sendPstnCallEnd(to, callId, !isInitiator);
		}

		@Override
		public boolean sendIceCandidates(String to, List<String> candidates, int candidateType, String callId,
				List<String> candidateJsons) {
			return sendPstnCandidates(to, callId, candidateJsons, candidateType, !isInitiator);
		}

		@Override
		public boolean sendHold(String to, BaseTypes.CallType callType, String callId, boolean hold) {
			return sendPstnHold(to, callId, hold);
		}

		/** The phone network has no mute signal: a muted PSTN call only stops sending audio. */
		@Override
		public boolean sendMute(String to, MessagingProto.MediaType mediaType, String callId, boolean mute) {
			return false;
		}
	}
}
