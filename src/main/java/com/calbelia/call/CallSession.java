/*
 * Runs one audio call over a WebRTC peer connection. startCall records the call times, arms a ring
 * timeout and registers a broadcast receiver, then builds the PeerConnectionClient on a background
 * thread: the caller creates an offer, and the callee applies the remote offer and creates an
 * answer. The PeerConnectionEvents callbacks send the local SDP and the filtered local ICE
 * candidates through CallSignaling, and they start or cancel the no-media timeout.
 * CallEventReceiver reacts only to broadcasts that carry this session's callid, handling answers,
 * remote candidates, hold, end and login results. finishCall is the shared teardown: it stops
 * timers, audio, recording and the peer connection, writes the call log and drops the call from
 * the active-call collections. Fields such as callId, destNumber, isInitiator, answered and the
 * candidate queues are shared between the startup thread, the peer-connection callbacks and the
 * receiver.
 */
package com.calbelia.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSConstants;
import com.ca.Utils.CSEvents;
import com.calbelia.core.CallHelper;
import com.calbelia.core.CallSignaling;
import com.calbelia.db.CallDatabase;
import com.calbelia.common.AppConstants;
import com.calbelia.common.CallActions;
import com.calbelia.model.IceCandidateEntry;
import com.calbelia.protocol.BaseTypes.CallType;
import com.calbelia.protocol.MessagingProto.MediaType;
import com.calbelia.services.CACommonService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.app.AppRTCAudioManager;
import org.webrtc.app.AppRTCClient;
import org.webrtc.app.PeerConnectionClient;

public class CallSession implements PeerConnectionClient.PeerConnectionEvents
{

	/**
	 * Set by onIceDisconnected and cleared by onIceConnected. While it is true,
	 * onPeerConnectionError does not arm the no-media timer or broadcast a second time.
	 */
	boolean iceDisconnected = false;
	/**
	 * Becomes true on the first ICE connection and is not reset here. finishCall clears the stored
	 * call data only when media never connected.
	 */
	boolean iceConnected = false;
	/**
	 * While logged out, only the first queued candidate calls requestLogin. A successful login
	 * response sets this back to true, so the next logged-out period can request a login again.
	 */
	boolean firstIceWait=true;
    /**
     * On the callee side this makes addRemoteCandidates run once, from whichever comes first: the
     * first local candidate or the 4 s candidate timer.
     */
    boolean candidatesSent=false;
	CallSignaling callSignaling = new CallSignaling();
	PeerConnectionClient peerClient;
	String callId = "";
	PeerConnectionClient.PeerConnectionParameters peerParams;
	/**
	 * Raw candidate lines and their JSON wrappers, kept in two parallel queues. Both are filled in
	 * onIceCandidate and drained together, either there when logged in or in the login-response
	 * branch.
	 */
	LinkedList<String> iceCandidateSdps = new LinkedList<String>();
	LinkedList<String> iceCandidateJsons = new LinkedList<String>();
	boolean alive = true;
	/**
	 * The callee counts as answered from startCall, and the caller once handleRemoteAnswer runs.
	 * finishCall uses this flag to choose between a measured duration and "0".
	 */
	boolean answered = false;
	public boolean isInitiator = false;
	public String remoteNumber = "";
	String contextMessage = "";
	String location="";
	public boolean recording=false;
	public String destNumber = "";

	/**
	 * Must run before any other call-control method, because it sets callId, the numbers, the role
	 * and the timers. The peer connection is created asynchronously, so peerClient stays null for
	 * a short time after this returns. Exceptions are logged and the call is left in whatever
	 * state it had reached.
	 */
	public void startCall(final boolean isInitator, String number, String destnumber, final String remoteSdp, final String callid,final String callContext,final String locs) {
		try {
			this.contextMessage=callContext;
			this.location=locs;
			eglBase = EglBase.create();
			if(isInitator){
				// The caller reuses the start time of the call-log row already stored for this
				// callid, because finishCall finds that row by callStartTime. If no row matches,
				// callStartTime keeps its old value, which is 0 on a new session.
				Cursor curs = CallDatabase.queryCallLog("calllog_callid", callid);
				if (curs.getCount() > 0) {
					curs.moveToNext();
					callStartTime = curs.getLong(curs.getColumnIndexOrThrow("calllog_time"));
				}
				curs.close();
			}
			else{
				callStartTime = AppConstants.clock.now();
			}
			// This is provisional for the caller; handleRemoteAnswer overwrites it when the answer
			// arrives.
			callAnswerTime = AppConstants.clock.now();
			this.callId = callid;
			this.isInitiator = isInitator;
			this.remoteNumber = number;
			// The receiver is registered before any signalling is sent, so responses for this
			// callid can be handled.
			registerReceivers();
			// The caller's destination is the dialled number. For the callee, the destination is
			// the remote number, and the call counts as answered at once.
			if (isInitator) {
				this.destNumber = destnumber;
			} else {
				this.destNumber = number;
				answered = true;
			}
			audioManager = new AppRTCAudioManager(CACommonService.appContext);
			// The task reposts itself every ringIntervalMs before counting. With 1000 ms and a
			// limit of 50, the call ends after about 50 s with code 487. The repost made on that
			// final tick is removed by finishCall. handleRemoteAnswer, the callee path and
			// finishCall all cancel this task.
			noAnswerTask = new Runnable() {
				int ticks = 0;

				@Override
				public void run() {
					noAnswerHandler.postDelayed(this, ringIntervalMs);
					ticks++;
					if (ticks >= 50)
					{
						callSignaling.sendCallEnd(destNumber, 1, callId, AppConstants.clock.now(), 487, "NoAnswer",contextMessage,location);
						ArrayList<String> values = new ArrayList<>();
						finishCall(CSEvents.CSCALL_NOANSWER, values);
					}
				}
			};
			noAnswerHandler.postDelayed(noAnswerTask, ringIntervalMs);
			// This task is not posted here. onIceDisconnected and onPeerConnectionError post it
			// with a 30 s delay, and onIceConnected removes it. The end message with code 415 goes
			// to destNumber for the caller and to remoteNumber for the callee.
			noMediaTask=new Runnable() {
				@Override
				public void run() {
					mediaHandler.removeCallbacks(noMediaTask);
					if (isInitiator) {
						callSignaling.sendCallEnd(destNumber, 1, callId, AppConstants.clock.now(), 415, "NoMedia",contextMessage,location);
					} else {
						callSignaling.sendCallEnd(remoteNumber, 1, callId, AppConstants.clock.now(), 415, "NoMedia",contextMessage,location);
					}
					ArrayList<String> values = new ArrayList<>();
					finishCall(CSEvents.CSCALL_NOMEDIA, values);
				}
			};

			// peerParams and peerClient are assigned on this thread, while the other methods guard
			// themselves with peerClient != null checks.
			new Thread(new Runnable() {
				@Override
				public void run() {
					peerParams = new PeerConnectionClient.PeerConnectionParameters(false,false,false, 320 ,240,
							15,1000,"H264",true, false, 16,"OPUS", false, false, false,
							false, false, false, true, false,false, true,null);
					PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
					peerClient = new PeerConnectionClient(CACommonService.appContext, eglBase, peerParams, CallSession.this,callId);
					peerClient.createPeerConnectionFactory(options);

					// No local capturer, render sinks or signalling parameters are passed in, so
					// this session carries no video.
					peerClient.createPeerConnection((VideoSink) null, (VideoSink) null, (VideoCapturer) null,
							(AppRTCClient.SignalingParameters) null);
					try{
						// A per-call record choice is used once and then removed from the map. An
						// explicit RECORD records as far as startRecording succeeds. Without an
						// entry, the recording setting decides.
						if(AppConstants.callRecordOptions.containsKey(callId)) {
							String recordoption = AppConstants.callRecordOptions.get(callId).toString();
							AppConstants.callRecordOptions.remove(callId);
							AppConstants.logger.info("directcallrecordoption:" + recordoption);
							if(recordoption!=null && !recordoption.equals("") && recordoption.equals(CSConstants.CALLRECORD.RECORD.toString())) {
								recording = startRecording(5);
							}
							else if(recordoption!=null && !recordoption.equals(""
								) && recordoption.equals(CSConstants.CALLRECORD.DONTRECORD.toString()))
							{
								recording=false;
							}
						}
						else{
							recording=CallHelper.handleCallRecording(peerClient, 3,callId, "Audio_",destNumber);
						}
						AppConstants.logger.info("iscallrecord:" + recording);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					// For the caller, createOffer leads to onLocalDescription, which sends the
					// call-start message with the SDP.
					if (isInitator) {
						CallSession.this.destNumber = destnumber;
						AppConstants.logger.info("conference creating offer");
						peerClient.createOffer();
					} else {
						CallSession.this.destNumber = number;
						// Starting at t=0, the first run at 2 s reposts itself with ticks=1. The
						// run at 4 s reaches ticks=2, removes the repost it just made and applies
						// the stored remote candidates, unless the candidate callback has already
						// done so.
						candidateTimer =new Runnable() {
							int ticks = 0;
							@Override
							public void run() {
								timerHandler.postDelayed(this, 2000);
								ticks++;
								if (ticks >= 2)
								{
									timerHandler.removeCallbacks(candidateTimer);
									if(!candidatesSent) {
										AppConstants.logger.info("being sent setting candidates from timer");
										candidatesSent=true;
										addRemoteCandidates();
									}

								}
							}
						};
						timerHandler.postDelayed(candidateTimer, 2000);
						AppConstants.logger.info("remote sdp created1\n");
						AppConstants.logger.info(remoteSdp.toString());
						// The remote offer must be set before createAnswer. The resulting answer
						// arrives in onLocalDescription, which sends it as a call answer. Because
						// the callee is answering, the ring timeout is cancelled.
						SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, remoteSdp);
						peerClient.setRemoteDescription(sessionDescription);
						peerClient.createAnswer();
						noAnswerHandler.removeCallbacks(noAnswerTask);
					}
				}
			}).start();
		} catch (Exception e) {
			CallHelper.logException(e);
		}
	}

	/**
	 * Returns false when the peer connection does not exist yet or the helper throws. Otherwise it
	 * returns whatever handleCallRecording reports for the given mode.
	 */
	public boolean startRecording(int mode) {

		boolean isrecording = false;
		try {
			if (peerClient != null) {
				isrecording = CallHelper.handleCallRecording(peerClient, mode, callId, "Audio_",destNumber);
			}
		} catch (Exception e) {

			CallHelper.logException(e);

		}
		return isrecording;
	}

	boolean ready = true;

	final Handler timerHandler = new Handler();
	Runnable candidateTimer;
	long callStartTime = 0;
	long callAnswerTime = 0;
	final Handler statusHandler = new Handler();
	final Handler noAnswerHandler = new Handler();
	final Handler mediaHandler = new Handler();
	Runnable noAnswerTask;
	Runnable noMediaTask;
	Random random = new Random();
	int ringIntervalMs = 1000;
	String localSdp = "";
	EglBase eglBase = null;
	List<IceCandidate> localCandidates = new ArrayList<>();
	List<IceCandidate> remoteCandidates = new ArrayList<>();
	List<String> candidateLog = new ArrayList<>();

	/**
	 * When the user mutes (isremote false), the choice is stored in audioEnabled, signalled to the
	 * peer with mute set to the inverse of enabled, and broadcast. The hold path (isremote true)
	 * can force audio off without touching audioEnabled, and when re-enabling it restores
	 * audioEnabled. Example: the user mutes, the call is held, then released;
	 * setAudioEnabled(true, true) applies false, so the user stays muted.
	 */
	public void setAudioEnabled(boolean enabled, boolean isremote) {

		try {
			if (peerClient != null) {
				if (!isremote) {
					CallSession.this.audioEnabled = enabled;
					peerClient.setAudioEnabled(enabled);
					callSignaling.sendMute(destNumber, MediaType.E_MEDIA_TYPE_VOICE, callId, !enabled);
					Intent newIntent=new Intent(CSEvents.CSCALL_MUTE_OR_UNMUTE);
					newIntent.putExtra("RESULT", "success");
					newIntent.putExtra("destnumber", destNumber);
					newIntent.putExtra("isremotemute",false);
					newIntent.putExtra("callid", callId);
					newIntent.putExtra("mute", !enabled);
					newIntent.putExtra("mediatype", MediaType.E_MEDIA_TYPE_VOICE.ordinal());
					LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(newIntent);
				} else {
					if (enabled) {
						peerClient.setAudioEnabled(audioEnabled);
					} else {
						peerClient.setAudioEnabled(enabled);
					}
				}
			}

		} catch (Exception e) {

			CallHelper.logException(e);
		}

	}

	/**
	 * Holds only the user's own mute choice; hold state is kept in localHold and remoteHold.
	 */
	boolean audioEnabled = true;

	/**
	 * Audio is re-enabled only when neither side is holding; see the hold branches in
	 * CallEventReceiver.
	 */
	public boolean localHold=false;
	public boolean remoteHold=false;
	AppRTCAudioManager audioManager = null;

	boolean speakerOn = false;

	/**
	 * Turning the speaker on selects the speakerphone. Turning it off picks the first available
	 * device among Bluetooth, wired headset and earpiece, in that order; if none is listed, the
	 * device stays as it was. Nothing happens until both peerClient and audioManager exist.
	 */
	public void setSpeaker(boolean speakerMode) {
		try {
			if (peerClient != null) {
				if (audioManager != null) {

					AppConstants.logger.info("AppRTCAudioManager toggleSpeaker: toggle:" + speakerMode);

					if (speakerMode) {
						speakerOn = true;
						audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
					} else {
						speakerOn = false;
						if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.BLUETOOTH))
							audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.BLUETOOTH);
						else if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.WIRED_HEADSET)) {
							audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.WIRED_HEADSET);
						} else if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.EARPIECE))
							audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);


					}

				}
			}
		} catch (Exception e) {

			CallHelper.logException(e);
		}

	}

	/**
	 * The generated SDP is rewritten by plain string replacement before it is sent. If the exact
	 * Opus fmtp line is absent, that replacement changes nothing. The caller sends the result as a
	 * call start; the callee sends it as a call answer stamped with callAnswerTime.
	 */
	@Override
	public void onLocalDescription(SessionDescription sessionDescription) {
		try {

			localSdp = sessionDescription.description;

			AppConstants.logger.info("local sdp created\n");

			// Tune the Opus payload for low bandwidth
			localSdp = localSdp.replace("a=fmtp:111 minptime=10;useinbandfec=1", "a=fmtp:111 maxplaybackrate=8000; sprop-maxcapturerate=8000;maxaveragebitrate=8000; stereo=1; sprop-stereo=1; useinbandfec=1; usedtx=1\na=ptime:60\na=maxptime:120");
			String preferedAudioCodecstr = CallDatabase.getSetting("setings_preferred_audio_codec");
			// A null or empty setting counts as Opus, so the ptime rewrite also runs when no codec
			// preference has been saved.
			if (preferedAudioCodecstr == null || preferedAudioCodecstr.equals("") || preferedAudioCodecstr.equals(CSConstants.PreferredAudioCodec.opus.name())) {
				AppConstants.logger.info("removing ptime for opus which is 80");
				localSdp = localSdp.replace("a=ptime:80", "a=ptime:60");
			} else {
				AppConstants.logger.info("not removing ptime for other codecs except opus");
			}

			AppConstants.logger.info(localSdp);
			if (isInitiator) {
				AppConstants.logger.info("number to dial:" + destNumber);
				AppConstants.logger.info("mycallid:" + callId);
				callSignaling.sendCallStart(destNumber, 1, callId, localSdp, true, AppConstants.clock.now(), recording,contextMessage, location);
			} else {
				callSignaling.sendCallAnswer(remoteNumber, 1, callId, localSdp, callAnswerTime, recording,contextMessage,location);

			}

		} catch (Exception e) {
			CallHelper.logException(e);
		}
	}

	/**
	 * Synchronized on the session, which is the same lock the login-response branch holds while
	 * draining the queues. Host candidates are dropped; every other candidate is queued. When
	 * logged in, everything queued so far, including candidates held from earlier, goes out in one
	 * sendIceCandidates message.
	 */
	@Override
	public synchronized void onIceCandidate(IceCandidate iceCandidate) {
		try {

			AppConstants.logger.info("on Ice candidate:" + iceCandidate.toString());
			// Only server-reflexive, peer-reflexive and relay candidates are signalled
			if (!(iceCandidate.toString().contains("srflx") || iceCandidate.toString().contains("relay") || iceCandidate.toString().contains("prflx")))
				return;
			// Fields from toString split on ':' give sdpMid at index 0 and the m-line index at index
			// 1; the server URL is the candidate's own. A field that is absent is sent as an empty string.
			String[] arr = iceCandidate.toString().split(":");
			// The raw sdp is trimmed and becomes both the plain queue entry and the "candidate"
			// field of the JSON {"ice": {...}} message.
			String finalcandidate = iceCandidate.sdp;
			finalcandidate = finalcandidate.trim();
			iceCandidateSdps.add(finalcandidate);
			AppConstants.logger.info("candidate being sent:" + finalcandidate);

			JSONObject newCandidate = new JSONObject();
			newCandidate.put("candidate", finalcandidate);


			try {
				newCandidate.put("sdpMid", arr[0]);
			} catch (Exception e) {
				newCandidate.put("sdpMid", "");
			}

			try {
				newCandidate.put("sdpMLineIndex", arr[1]);
			} catch (Exception e) {
				newCandidate.put("sdpMLineIndex", "");
			}

			try {
				newCandidate.put("serverUrl", iceCandidate.serverUrl);
			} catch (Exception e) {
				newCandidate.put("serverUrl", "");
			}

			JSONObject iceMessage = new JSONObject();
			iceMessage.put("ice", newCandidate);


			String msg = iceMessage.toString();
			AppConstants.logger.info("MEssage:" + msg);
			iceCandidateJsons.add(msg);


			// The callee applies the stored remote candidates when its own first candidate
			// appears. The relay check only writes a log line.
			if (!isInitiator) {
				if(!finalcandidate.contains("typ relay"))
				{
					AppConstants.logger.info("being sent test waiting for relay candidate");
				}
				if(!candidatesSent) {
					candidatesSent = true;
					AppConstants.logger.info("being sent setting candidates from callback");
					addRemoteCandidates();
				}
			}
			// Only the value "1" counts as logged in. Otherwise candidates stay queued until the
			// login-response branch sends them.
			String loginStatus = CallDatabase.getSetting("setings_loginstatus");
			if (loginStatus.equals("1")) {
				List<String> iceCndList = new ArrayList<String>();
				if (!iceCandidateSdps.isEmpty()) {
					while (!iceCandidateSdps.isEmpty()) {
						iceCndList.add(iceCandidateSdps.getFirst());
						iceCandidateSdps.removeFirst();
					}

				}

				List<String> iceCndListJson = new ArrayList<String>();
				if (!iceCandidateJsons.isEmpty()) {
					while (!iceCandidateJsons.isEmpty()) {
						iceCndListJson.add(iceCandidateJsons.getFirst());
						iceCandidateJsons.removeFirst();
					}

				}


				// Candidates go to the dialled number for the caller and to the remote party for
				// the callee.
				if (isInitiator)
					callSignaling.sendIceCandidates(destNumber, iceCndList, 0, String.valueOf(callId), iceCndListJson);
				else {
					callSignaling.sendIceCandidates(remoteNumber, iceCndList, 0, String.valueOf(callId), iceCndListJson);
				}
				iceCndList.clear();
				iceCndListJson.clear();

			} else {

				if(firstIceWait)
				{
					firstIceWait=false;
					CallHelper.requestLogin();
				}
			}

		} catch (Exception e) {
			CallHelper.logException(e);
		}

	}

	@Override
	public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
		AppConstants.logger.info("Ice candidate removed");
	}

	/**
	 * Cancels any pending no-media end, so media that reconnects within 30 s keeps the call alive.
	 */
	@Override
	public void onIceConnected() {
		AppConstants.logger.info("onIceConnected");
		iceConnected=true;
		iceDisconnected = false;
		mediaHandler.removeCallbacks(noMediaTask);
		Intent newIntent = new Intent(CSEvents.CSCALL_MEDIACONNECTED);
		newIntent.putExtra("callid", callId);
		LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(newIntent);
	}

	/**
	 * Gives media 30 s to reconnect. Without an onIceConnected in that window, noMediaTask ends
	 * the call with code 415.
	 */
	@Override
	public void onIceDisconnected() {
		AppConstants.logger.info("onIceDisconnected");
		iceDisconnected = true;
		mediaHandler.postDelayed(noMediaTask, 30000);
		Intent newIntent = new Intent(CSEvents.CSCALL_MEDIADISCONNECTED);
		newIntent.putExtra("callid", callId);
		LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(newIntent);
	}

	@Override
	public void onPeerConnectionClosed() {

	}

	@Override
	public void onPeerConnectionStatsReady(StatsReport[] reports) {

	}

	/**
	 * Treated like a disconnect: the 30 s no-media timer is armed and the media-disconnected
	 * broadcast is sent, unless a disconnect has already done both.
	 */
	@Override
	public void onPeerConnectionError(String message) {
		AppConstants.logger.info("onIceConnection failure");
		if (!iceDisconnected) {
			mediaHandler.postDelayed(noMediaTask, 30000);
			Intent newIntent = new Intent(CSEvents.CSCALL_MEDIADISCONNECTED);
			newIntent.putExtra("callid", callId);
			LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(newIntent);
		}
	}

	/**
	 * Only logs the network-error event; the call itself is not changed.
	 */
	public void handleNetworkError(String message) {
		try {
			if (message.equals(CSEvents.CSCLIENT_NETWORKERROR)) {
				AppConstants.logger.info("CSCLIENT_NETWORKERROR receieved");
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Caller side. Once the answer SDP is set, the ring timeout stops, the call counts as
	 * answered, and callAnswerTime becomes the starting point for the logged duration. The context
	 * and location values are forwarded in the broadcast unchanged.
	 */
	public void handleRemoteAnswer(String remoteSdp, String callContext, Double lat, Double lng, String address) {
		try {
			SessionDescription sessionDescription = null;
			AppConstants.logger.info("remote sdp created\n");
			AppConstants.logger.info(remoteSdp.toString());
			sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp);
			peerClient.setRemoteDescription(sessionDescription);
			noAnswerHandler.removeCallbacks(noAnswerTask);
			answered = true;
			callAnswerTime = AppConstants.clock.now();
			Intent newIntent = new Intent(CSEvents.CSCALL_CALLANSWERED);
			newIntent.putExtra("callid", callId);
			newIntent.putExtra("callcontext", callContext);
			newIntent.putExtra("location_lat", lat);
			newIntent.putExtra("location_lng", lng);
			newIntent.putExtra("location_address", address);
			LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(newIntent);

		} catch (Exception e) {
			CallHelper.logException(e);
		}
	}

	CallEventReceiver receiver = new CallEventReceiver();

	/**
	 * A single receiver instance handles all eleven actions. A new instance replaces the field on
	 * every call, and finishCall unregisters whichever instance the field holds at that time.
	 * Registration errors are ignored.
	 */
	public void registerReceivers() {
		try {
			receiver = new CallEventReceiver();
			IntentFilter callFilter = new IntentFilter(CSEvents.CSCLIENT_NETWORKERROR);
			IntentFilter callFilter1 = new IntentFilter("directAudioVideoCallStartRessuccess");
			IntentFilter callFilter2 = new IntentFilter("directAudioVideoCallAnswerReq");
			IntentFilter callFilter3 = new IntentFilter("sendIceCandidatesInDirectAVCallReqsuccess");
			IntentFilter callFilter4 = new IntentFilter("directAudioVideoCallAnswerRessuccess");
			IntentFilter callFilter5 = new IntentFilter("directAudioVideoCallEndReq");
			IntentFilter callFilter6 = new IntentFilter("directAudioVideoCallStartResfailure");
			IntentFilter callFilter7 = new IntentFilter(CSEvents.CSCLIENT_LOGIN_RESPONSE);
			IntentFilter callFilter8 = new IntentFilter(CallActions.ACTION_LOCAL_HOLD);
			IntentFilter callFilter9 = new IntentFilter(CallActions.ACTION_REMOTE_HOLD);
			IntentFilter callFilter10 = new IntentFilter("directAudioVideoCallAnswerResfailure");

			LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, callFilter);
			LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, callFilter1);
			LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, callFilter2);
			LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, callFilter3);
			LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, callFilter5);
			LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, callFilter6);
			LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, callFilter4);
			LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, callFilter7);
			LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, callFilter8);
			LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, callFilter9);
			LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, callFilter10);
		} catch (Exception e) {

		}
	}

	/**
	 * For an incoming call, the given number and callid are used, and destNumber and callId are
	 * overwritten with them. They are also passed to finishCall as values 0 and 1, which its
	 * UserTerminated branch reads.
	 */
	public boolean terminateCall(String number, String callid, int endcode, String endReason) {
		// The caller always signals with the stored destNumber and callId and ignores the number
		// argument. The method returns true once finishCall has run, and false if an exception
		// escapes first, such as from sendCallEnd.
		try {
			if (isInitiator) {
				callSignaling.sendCallEnd(destNumber, 1, callId, AppConstants.clock.now(), endcode, endReason,contextMessage,location);
			} else {
				destNumber = number;
				callId = callid;
				callSignaling.sendCallEnd(destNumber, 1, callid, AppConstants.clock.now(), endcode, endReason,contextMessage,location);
			}

			ArrayList<String> values = new ArrayList<>();
			values.add(destNumber);
			values.add(callid);


			finishCall("UserTerminated", values);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Every branch except the network-error and login-response branches acts only when the
	 * intent's callid equals this session's callId, so broadcasts for other calls are ignored. Any
	 * exception, including one from a missing extra, is swallowed.
	 */
	public class CallEventReceiver extends BroadcastReceiver {
		public CallEventReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				AppConstants.logger.info("Yes Something receieved in RecentReceiver");
				if (intent.getAction().equals(CSEvents.CSCLIENT_NETWORKERROR)) {
					handleNetworkError(CSEvents.CSCLIENT_NETWORKERROR);
				} else if (intent.getAction().equals("directAudioVideoCallStartResfailure")) {
					if(intent.getStringExtra("callid").equals(callId)) {
						CallDatabase.updateCallLogType(callId, AppConstants.clock.now(), "FAILED_OUTGOING AUDIO CALL", 0);
					}

				} else if (intent.getAction().equals("directAudioVideoCallAnswerReq")) {
					if (intent.getStringExtra("callid").equals(callId)) {
						String myphoneumber = CallDatabase.getSetting("setings_phoneNumber");
						// An answer is applied only when it is addressed to this device's own
						// stored phone number.
						if (intent.getStringExtra("dstnumber").equals(myphoneumber)) {
							String remoteSdp = intent.getStringExtra("sdp");
							String callcontext = intent.getStringExtra("callcontext");
							Double lat=intent.getDoubleExtra("location_lat",0);
							Double lng=intent.getDoubleExtra("location_lng",0);
							String address=intent.getStringExtra("location_address");
							handleRemoteAnswer(remoteSdp, callcontext,lat,lng,address);
						}

					}

				} else if (intent.getAction().equals("directAudioVideoCallAnswerRessuccess")) {
					// The callee's answer was accepted. An incoming call-log row is inserted, and
					// callStartTime is reset to its timestamp so that finishCall's updates by time
					// match this row. The caller's context and location are taken from the shared
					// maps once and then removed.
					if (intent.getStringExtra("callid").equals(callId)) {
						String name = "";
						Cursor cr = CallDatabase.getContactByNumber(destNumber);
						if (cr.getCount() > 0) {
							cr.moveToNext();
							name = cr.getString(cr.getColumnIndexOrThrow("contact_name"));
						}
						cr.close();

						if (name.equals("")) {
							name = "Unknown";
						}
						callStartTime = AppConstants.clock.now();
						CallDatabase.insertCallLog(name, destNumber, "INCOMING AUDIO CALL", callStartTime, "0", "",String.valueOf(callId));
						CallDatabase.updateCallLogByCallId(callId,"callog_calle_context_message",contextMessage);
						CallDatabase.updateCallLogByCallId(callId,"callog_calle_location",location);
						if(AppConstants.callerContextMessages.containsKey(callId)) {
							CallDatabase.updateCallLogByCallId(callId,"callog_caller_context_message",AppConstants.callerContextMessages.get(callId));
							AppConstants.callerContextMessages.remove(callId);
						}
						if(AppConstants.callerLocations.containsKey(callId)) {
							CallDatabase.updateCallLogByCallId(callId,"callog_caller_location",AppConstants.callerLocations.get(callId));
							AppConstants.callerLocations.remove(callId);
						}
					}

				}  else if (intent.getAction().equals("directAudioVideoCallAnswerResfailure")) {
					if(intent.getStringExtra("callid").equals(callId)) {
						CallDatabase.updateCallLogType(callId, AppConstants.clock.now(), "FAILED_INCOMING AUDIO CALL", 0);
					}

				} else if (intent.getAction().equals("directAudioVideoCallEndReq")) {
					if (intent.getStringExtra("callid").equals(callId)) {
						if (callId.equals(intent.getStringExtra("callid"))) {
							ArrayList<String> values = new ArrayList<>();
							finishCall(CSEvents.CSCALL_CALLENDED, values);
						}
					}


				} else if (intent.getAction().equals(CallActions.ACTION_REMOTE_HOLD)) {
					// Remote hold mutes the audio. Releasing it re-enables the audio only if this
					// side is not holding as well. Example: with localHold true, a remote unhold
					// leaves the audio off.
					if (intent.getStringExtra("callid").equals(callId)) {
						remoteHold=intent.getBooleanExtra("hold",false);
						if (!localHold) setAudioEnabled(!remoteHold, true);
					}

				} else if (intent.getAction().equals(CallActions.ACTION_LOCAL_HOLD)) {
					// After the local audio is adjusted, the new hold state is signalled to the
					// peer as a voice call and reported back in a hold/unhold broadcast.
					if (intent.getStringExtra("callid").equals(callId)) {
						localHold=intent.getBooleanExtra("hold",false);
						if(!remoteHold)
							setAudioEnabled(!localHold,true);

						callSignaling.sendHold(destNumber, CallType.E_VOICECALL, callId, localHold);
						Intent newIntent=new Intent(CSEvents.CSCALL_HOLD_UNHOLD_RESPONSE);
						newIntent.putExtra("RESULT", "success");
						newIntent.putExtra("destnumber", destNumber);
						newIntent.putExtra("callid", callId);
						newIntent.putExtra("hold", localHold);
						newIntent.putExtra("isremotehold",false);
						LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(newIntent);
					}

				} else if (intent.getAction().equals("sendIceCandidatesInDirectAVCallReqsuccess")) {
					// Applies the stored remote candidates for this call. Unlike the callee's
					// timer and callback path, this is not limited by candidatesSent.
					if (intent.getStringExtra("callid").equals(callId)) {
						addRemoteCandidates();
					}

				} else if (intent.getAction().equals(CSEvents.CSCLIENT_LOGIN_RESPONSE)) {
					// After a successful login, every candidate queued while logged out is sent in
					// one message, and nothing is sent when the queue is empty.
					if (intent.getStringExtra("RESULT").equals("success")) {
						firstIceWait=true;
						List<String> iceCndList = new ArrayList<String>();
						List<String> iceCndListJson = new ArrayList<String>();
						// onIceCandidate adds to and drains the same queues on the peer connection thread
						synchronized (CallSession.this) {
							if (!iceCandidateSdps.isEmpty()) {
								while (!iceCandidateSdps.isEmpty()) {
									iceCndList.add(iceCandidateSdps.getFirst());
									iceCandidateSdps.removeFirst();
								}

							}

							if (!iceCandidateJsons.isEmpty()) {
								while (!iceCandidateJsons.isEmpty()) {
									iceCndListJson.add(iceCandidateJsons.getFirst());
									iceCandidateJsons.removeFirst();
								}

							}
						}


						if (!iceCndList.isEmpty()) {

							AppConstants.logger.info("Yes candidates sent after switching");

							if (isInitiator)
								callSignaling.sendIceCandidates(destNumber, iceCndList, 0, String.valueOf(callId), iceCndListJson);
							else {
								callSignaling.sendIceCandidates(remoteNumber, iceCndList, 0, String.valueOf(callId), iceCndListJson);
							}
							iceCndList.clear();
							iceCndListJson.clear();

						}
					}
				}


			} catch (Exception e) {

			}
		}
	}

	/**
	 * Each stage sits in its own try block, so a failure while unregistering, stopping audio or
	 * recording, or closing the peer connection does not skip the call-log and active-call cleanup
	 * after it. Log rows are matched by callStartTime. Durations are whole units of the clock
	 * difference divided by 1000, truncated; for example, an answer at 10,000 and an end at 75,500
	 * store "65".
	 */
	public void finishCall(String message, List<String> values) {

		try {
			try {
				try {
					try {
						LocalBroadcastManager.getInstance(CACommonService.appContext).unregisterReceiver(receiver);
						noAnswerHandler.removeCallbacks(noAnswerTask);
						mediaHandler.removeCallbacks(noMediaTask);
						timerHandler.removeCallbacks(candidateTimer);

					} catch (Exception e) {

					}

					CallHelper.onCallEnded();
					if(audioManager!=null){
						audioManager.setAudioMode(AudioManager.MODE_NORMAL);
						audioManager.stop();
					}
					speakerOn = false;

					// Recording mode 4 is passed with empty prefix and number.
					CallHelper.handleCallRecording(peerClient, 4,callId,"","");
				} catch (Exception e) {
					e.printStackTrace();
				}

				AppConstants.logger.info("Yes closing reason:" + message);

				// Only a user-initiated end passes true to close.
				if (message.equals("UserTerminated"))
					peerClient.close(callId, true);
				else
					peerClient.close(callId, false);
				eglBase.release();
			} catch (Exception e) {

			}
			long now = AppConstants.clock.now();
			// This start-based duration is only logged. The branches below recompute the duration
			// from callAnswerTime when the call was answered.
			long difference = (now - callStartTime);
			String duration = String.valueOf((difference / 1000));
			AppConstants.logger.info("difference in sec duration:" + duration);
			AppConstants.logger.info("destinationnumbettocall:" + destNumber);

			if (message.equals(CSEvents.CSCALL_CALLENDED)) {

				if (answered) {

					difference = (now - callAnswerTime);
					duration = String.valueOf((difference / 1000));
					CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", duration);
				} else {
					CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", "0");
				}
			} else if (message.equals(CSEvents.CSCALL_NOANSWER)) {
				CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", "0");

				Intent newIntent = new Intent(CSEvents.CSCALL_NOANSWER);
				newIntent.putExtra("callid", callId);
				LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(newIntent);
			} else if (message.equals("UserTerminated")) {

				if (answered) {
					difference = (now - callAnswerTime);
					duration = String.valueOf((difference / 1000));
					CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", duration);
				} else {
					AppConstants.logger.info("test my_isinitiatior:" + isInitiator);
					// If the call was neither answered nor initiated here, a new incoming row is
					// written. It uses the number and callid from values 0 and 1 and is stamped
					// with the current time.
					if (isInitiator) {
						CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", "0");
					} else {
						callStartTime = AppConstants.clock.now();
						String name = "";
						Cursor cr = CallDatabase.getContactByNumber(values.get(0));
						if (cr.getCount() > 0) {
							cr.moveToNext();
							name = cr.getString(cr.getColumnIndexOrThrow("contact_name"));
						}
						cr.close();

						if (name.equals("")) {
							name = "Unknown";
						}
						CallDatabase.insertCallLog(name, values.get(0), "INCOMING AUDIO CALL", callStartTime, "0", "",values.get(1));
						CallDatabase.updateCallLogByCallId(callId,"callog_calle_context_message",contextMessage);
						CallDatabase.updateCallLogByCallId(callId,"callog_calle_location",location);
						if(AppConstants.callerContextMessages.containsKey(callId)) {
							CallDatabase.updateCallLogByCallId(callId,"callog_caller_context_message",AppConstants.callerContextMessages.get(callId));
							AppConstants.callerContextMessages.remove(callId);
						}
						if(AppConstants.callerLocations.containsKey(callId)) {
							CallDatabase.updateCallLogByCallId(callId,"callog_caller_location",AppConstants.callerLocations.get(callId));
							AppConstants.callerLocations.remove(callId);
						}

						Intent newIntent = new Intent(CSEvents.CSCALL_CALLLOGUPDATED);
						LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(newIntent);
					}

				}
			} else if (message.equals(CSEvents.CSCALL_NOMEDIA)) {

				if (answered) {
					difference = (now - callAnswerTime);
					duration = String.valueOf((difference / 1000));
					CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", duration);
				} else {
					CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", "0");
				}
				Intent newIntent = new Intent(CSEvents.CSCALL_NOMEDIA);
				newIntent.putExtra("callid", callId);
				LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(newIntent);
			}
			// These steps run for every end reason: recording is cleared, listeners refresh the
			// call log, and the call is dropped from the active-call collections.
			this.recording=false;
			Intent newIntent = new Intent(CSEvents.CSCALL_CALLLOGUPDATED);
			LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(newIntent);
			AppConstants.activeCalls.remove(callId);
			if(AppConstants.activeCallIds.contains(callId))
				AppConstants.activeCallIds.remove(callId);

			// Stored call data is cleared only when media never connected during the session.
			if(!iceConnected)
			{
				CallDatabase.clearCallData(callId);
			}

			// Resetting the role means that a later finishCall on this object follows the callee
			// branches.
			isInitiator=false;

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Scans the shared incallicecandidates list for entries with this callId. The value stored
	 * under "ice" is read as text and parsed again to get the candidate line, which is then added
	 * with an empty sdpMid and index 0. Matching entries are collected first and removed after the
	 * indexed loop, so the list is not changed while it is being walked. An entry that fails to
	 * parse is still removed, and entries for other calls stay in the list.
	 */
	public void addRemoteCandidates() {
		try {
			if (!AppConstants.incallicecandidates.isEmpty()) {
				List<IceCandidateEntry> removeList = new ArrayList<>();
				AppConstants.logger.info("CoreApis.incallicecandidates.size()" + AppConstants.incallicecandidates.size());
				for (int i = 0; i < AppConstants.incallicecandidates.size();i++){
					IceCandidateEntry ice=AppConstants.incallicecandidates.get(i);
					AppConstants.logger.info("CoreApis.incallicecandidates my callid:" + callId);
					AppConstants.logger.info("CoreApis.incallicecandidates my ice callid:" + ice.getCallId());
					AppConstants.logger.info("CoreApis.incallicecandidates my ice candidate:" + ice.getCandidate());


					if (ice.getCallId().equals(callId)) {
						AppConstants.logger.info("adding candidate:" + ice.getCandidate());
						try {
							AppConstants.logger.info("candidate being receieved:" + ice.getCandidate());
							String iceJson = new JSONObject(ice.getCandidate()).getString("ice");
							AppConstants.logger.info("finalcandidate str1:" + iceJson);
							String finalcandidate = new JSONObject(iceJson).getString("candidate");
							AppConstants.logger.info("finalcandidate:" + finalcandidate);
							peerClient.addRemoteIceCandidate(new IceCandidate("", 0, finalcandidate));
						} catch (Exception e) {
							e.printStackTrace();
						}

						removeList.add(AppConstants.incallicecandidates.get(i));
					}

				}


				AppConstants.logger.info("removing candidate size:" + removeList.size());
				for (IceCandidateEntry ice : removeList) {
					AppConstants.incallicecandidates.remove(ice);
				}
				removeList.clear();
				AppConstants.logger.info("CoreApis.incallicecandidates.size() here:" + AppConstants.incallicecandidates.size());
			}

		} catch (Exception e) {

		}

	}
}
