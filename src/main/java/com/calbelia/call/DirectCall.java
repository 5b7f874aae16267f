/*
 * Runs one two-party audio call on a WebRTC peer connection. startCall builds the connection on a
 * background thread and either creates an offer or answers a received offer. The
 * PeerConnectionEvents callbacks turn the local SDP and local ICE candidates into signaling
 * requests sent through AccountSync, while CallReceiver reacts to local broadcasts carrying
 * signaling results, the remote answer, hold changes, end requests and login completion. Remote
 * ICE candidates wait in the shared AppState.incallIceCandidates list until addRemoteIceCandidates
 * applies them, and three Handler timers end the call on no answer or lasting media loss.
 * startCall must run before the other methods, and endCall releases audio, closes the connection,
 * unregisters the receiver, cancels the timers and updates the call log row keyed by
 * callStartTime.
 */
package com.calbelia.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.ca.Utils.CSConstants;
import com.ca.Utils.CSEvents;
import com.calbelia.api.AccountSync;
import com.calbelia.api.AppHelper;
import com.calbelia.model.IceCandidateRecord;
import com.calbelia.db.CallDatabase;
import com.calbelia.signaling.enums.CallType;
import com.calbelia.common.AppState;
import com.calbelia.common.CallActions;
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

/**
 * Receives the PeerConnectionClient callbacks for a single call; every timer it arms and every
 * broadcast it sends carries this instance's call id.
 */
public class DirectCall implements PeerConnectionClient.PeerConnectionEvents {
    /**
     * Set from a stored per-call record option or from AppHelper.handleRecording once the
     * connection is built, sent with the call start or answer, and reset by endCall.
     */
    public boolean isCallRecording = false;
    public String destNumber = "";
    /**
     * The user's own mute choice. Hold changes call setMicEnabled with remotehold=true, which
     * leaves this value alone so it can be restored on unhold.
     */
    public boolean micEnabled = true;
    EglBase eglBase = null;
    /**
     * Local hold state taken from the HOLD_ACTION broadcast; while remoteHold is true, a local
     * hold change does not touch the mic.
     */
    public boolean onHold = false;
    public boolean remoteHold = false;
    /**
     * Set on ICE disconnect and cleared only when ICE connects again; onPeerConnectionError checks
     * it so the no-media timer is not armed a second time.
     */
    boolean iceDisconnected = false;
    /**
     * Stays true once ICE has connected at least once; endCall clears stored call data only while
     * it is still false.
     */
    boolean iceConnected = false;
    /**
     * Allows one login request while local candidates are waiting; cleared when that request is
     * made and set again by a successful login response.
     */
    boolean sendCandidatesOnLogin = true;
    /**
     * On incoming calls, makes sure remote candidates are applied once, by whichever comes first:
     * the candidate timer or the first local candidate.
     */
    boolean candidatesSent = false;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so DirectCall must be created on a thread that has one, and every timer runnable
     * runs on that thread.
     */
    final Handler mainHandler = new Handler();
    /**
     * Used only on incoming calls; created on the background thread in startCall.
     */
    Runnable candidateTimer;
    /**
     * Also serves as the key for CallDatabase.updateCallLogByTime in endCall, so it must equal the
     * time passed to insertCallLog when the log row was written; the receiver resets both
     * together.
     */
    long callStartTime = 0;
    /**
     * Base for the reported duration of answered calls: set when the call starts and set again
     * when the remote answer arrives.
     */
    long answerTime = 0;
    final Handler idleHandler = new Handler();
    final Handler noAnswerHandler = new Handler();
    final Handler noMediaHandler = new Handler();
    /**
     * Both timers end the call through endCall; noAnswerTimeout counts ticks, and noMediaTimeout
     * fires once after its delay.
     */
    Runnable noAnswerTimeout, noMediaTimeout;
    AccountSync callApi = new AccountSync();
    Random random = new Random();
    List<IceCandidate> queuedIceCandidates = new ArrayList<IceCandidate>();
    List<IceCandidate> remoteIceCandidates = new ArrayList<IceCandidate>();
    List<String> candidateLog = new ArrayList<String>();
    AppRTCAudioManager audioManager = null;
    PeerConnectionClient peerClient;
    String callId = "";
    boolean initiated = true;
    PeerConnectionClient.PeerConnectionParameters peerParams;
    String localSdp = "";
    /**
     * Raw candidate lines and their JSON ice messages are queued in step, one entry each per
     * candidate, and both queues are drained together into a single sendIceCandidates call.
     */
    LinkedList<String> pendingLocalCandidates = new LinkedList<>();
    LinkedList<String> pendingIceMessages = new LinkedList<>();
    /**
     * Tick period of the no-answer timer; with the 50-tick limit the call ends about 50 × 1000 ms
     * = 50 s after startCall.
     */
    int noAnswerIntervalMs = 1000;
    boolean ready = true;
    boolean speakerOn = false;
    /**
     * Chooses whether endCall measures the duration from answerTime or records zero; incoming
     * calls are set true in startCall.
     */
    boolean answered = false;
    /**
     * Chooses the signaling peer (destNumber when true, incomingNumber otherwise); endCall resets
     * it to false, which is why it saves the old value first.
     */
    public boolean outgoing = false;
    /**
     * The number passed to startCall; incoming calls send their answer, candidates and no-media
     * end to it.
     */
    public String incomingNumber = "";

    /**
     * All setup happens in startCall; a freshly constructed instance has no peer connection and no
     * registered receiver.
     */
    public DirectCall() {
    }

    /**
     * registerReceivers replaces this with a new instance, and endCall unregisters whatever
     * instance is stored here, so it must not be swapped between those two calls.
     */
    CallReceiver callReceiver = new CallReceiver();

    /**
     * Starts an outgoing call or answers an incoming one. Field setup, receiver registration and
     * the no-answer timer happen on the calling thread, but the peer connection is built on a new
     * thread, so peerClient stays null for a short time after this returns. When outgoing,
     * destNumber is the peer and number is only stored; when incoming, number is the peer and
     * remoteSdp holds its offer.
     */
    public void startCall(final boolean mOutgoing, final String number, final String destNumber, final String remoteSdp, String mcallid) {
        try {
            eglBase = EglBase.create();
            // Start and answer times begin equal; an incoming call, marked answered below, keeps
            // answerTime at this value, so its duration counts from the start.
            callStartTime = AppState.clock.now();
            answerTime = AppState.clock.now();
            callId = mcallid;
            outgoing = mOutgoing;
            incomingNumber = number;
            // Registered before any signaling is sent so that results for this call id reach
            // CallReceiver as soon as the local description goes out.
            registerReceivers();
            if (mOutgoing) {
                this.destNumber = destNumber;
            } else {
                this.destNumber = number;
                answered = true;
            }

            audioManager = new AppRTCAudioManager(CACommonService.appContext);
            // Reposts itself on every run and counts runs; on the 50th it sends a call end with
            // code 487 and reason NoAnswer, then ends the call. The repost happens before endCall,
            // whose removeCallbacks then cancels that pending run.
            noAnswerTimeout = new Runnable() {
                int ticks = 0;

                @Override
                public void run() {
                    noAnswerHandler.postDelayed(this, noAnswerIntervalMs);
                    ticks++;
                    if (ticks >= 50) {
                        callApi.sendCallEnd(DirectCall.this.destNumber, 1, callId, AppState.clock.now(), 487, "NoAnswer");
                        List<String> details = new ArrayList<String>();
                        endCall(CSEvents.CSCALL_NOANSWER, details);
                    }
                }
            };
            // Armed for both directions here; the background thread cancels it for incoming calls
            // after creating the answer, and handleAnswer cancels it for outgoing calls.
            noAnswerHandler.postDelayed(noAnswerTimeout, noAnswerIntervalMs);
            // Not armed here; onIceDisconnected and onPeerConnectionError post it with a 30000 ms
            // delay, and onIceConnected cancels it.
            noMediaTimeout = new Runnable() {
                @Override
                public void run() {
                    // Removing itself first cancels any second copy queued by a repeated
                    // disconnect or error before endCall runs.
                    noMediaHandler.removeCallbacks(noMediaTimeout);
                    // The end with code 415 and reason NoMedia goes to destNumber when outgoing
                    // and to incomingNumber otherwise.
                    if (outgoing)
                        callApi.sendCallEnd(DirectCall.this.destNumber, 1, callId, AppState.clock.now(), 415, "NoMedia");
                    else
                        callApi.sendCallEnd(incomingNumber, 1, callId, AppState.clock.now(), 415, "NoMedia");
                    List<String> details = new ArrayList<String>();
                    endCall(CSEvents.CSCALL_NOMEDIA, details);
                }
            };


            new Thread(new Runnable() {
                @Override
                public void run() {

                    peerParams = new PeerConnectionClient.PeerConnectionParameters(false,
                            false, false, 320, 240, 15, 1000, "H264", true, false, 16,
                            "OPUS", false, false, false, false, false, false, true, false,
                            false, true, null);
                    PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                    peerClient = new PeerConnectionClient(CACommonService.appContext, eglBase, peerParams, DirectCall.this, callId);
                    peerClient.createPeerConnectionFactory(options);
                    peerClient.createPeerConnection((VideoSink) null, (VideoSink) null, (VideoCapturer) null,
                            (AppRTCClient.SignalingParameters) null);
                    try {
                        // A record option stored for this call id is used once and removed. RECORD
                        // turns recording on, DONTRECORD turns it off, and any other value leaves
                        // the default false; without a stored option, AppHelper.handleRecording
                        // decides, with type 3.
                        if (AppState.callRecordOptions.containsKey(callId)) {
                            String recordOption = AppState.callRecordOptions.get(callId).toString();
                            AppState.callRecordOptions.remove(callId);
                            AppState.logger.info("directcallrecordoption:" + recordOption);
                            if (recordOption != null && !recordOption.equals("") && recordOption.equals(CSConstants.CALLRECORD.RECORD.toString())) {
                                isCallRecording = true;
                            } else if (recordOption != null && !recordOption.equals("") && recordOption.equals(CSConstants.CALLRECORD.DONTRECORD.toString())) {
                                isCallRecording = false;
                            }
                        } else {
                            isCallRecording = AppHelper.handleRecording(peerClient, 3, callId, "Audio_", DirectCall.this.destNumber);
                        }
                        AppState.logger.info("iscallrecord:" + isCallRecording);
                    } catch (Exception ex) {
                        // Failures in the recording step are only printed, so the offer or answer
                        // below still goes ahead.
                        ex.printStackTrace();
                    }
                    if (mOutgoing) {
                        DirectCall.this.destNumber = destNumber;
                        AppState.logger.info("conference creating offer");
                        // The offer comes back through onLocalDescription, which sends it as the
                        // call start.
                        peerClient.createOffer();
                    } else {
                        DirectCall.this.destNumber = number;
                        final String sdp1 = remoteSdp;
                        // Runs at 2000 ms and again at 4000 ms; on the second run it removes its
                        // own repost and, unless the first local candidate already did so, applies
                        // the remote candidates stored for this call.
                        candidateTimer = new Runnable() {
                            int ticks = 0;

                            @Override
                            public void run() {
                                mainHandler.postDelayed(this, 2000);
                                ticks++;
                                if (ticks >= 2) {
                                    mainHandler.removeCallbacks(candidateTimer);
                                    if (!candidatesSent) {
                                        AppState.logger.info("being sent setting candidates from timer");
                                        candidatesSent = true;
                                        addRemoteIceCandidates();
                                    }
                                }
                            }
                        };
                        mainHandler.postDelayed(candidateTimer, 2000);

                        AppState.logger.info("remote sdp created1\n");
                        AppState.logger.info(sdp1.toString());
                        // The remote offer must be set before createAnswer; the answer then
                        // reaches onLocalDescription, which sends it to incomingNumber.
                        SessionDescription remoteDesc = new SessionDescription(SessionDescription.Type.OFFER, sdp1);
                        peerClient.setRemoteDescription(remoteDesc);
                        peerClient.createAnswer();
                        // An incoming call is answered by this side, so the no-answer limit no
                        // longer applies.
                        noAnswerHandler.removeCallbacks(noAnswerTimeout);
                    }
                }
            }).start();
        } catch (Exception ex) {
            AppHelper.logException(ex);
        }
    }

    /**
     * Hands the given type to AppHelper.handleRecording for this call; returns false while the
     * peer connection is not built yet or when the helper throws.
     */
    public boolean startRecording(int type) {
        boolean status = false;
        if(peerClient!=null)
        try {
            if(peerClient!=null)
                status = AppHelper.handleRecording(peerClient, type, callId, "Audio_", destNumber);
        } catch (Exception ex) {
            AppHelper.logException(ex);
        }
        return status;
    }

    /**
     * Handles every action registered in registerReceivers. Apart from network errors and login
     * responses, each branch acts only when the callid extra equals this call's id, so receivers
     * of several calls can share the same actions. Any exception in a branch is swallowed.
     */
    public class CallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AppState.logger.info("Yes Something receieved in RecentReceiver");
                if (intent.getAction()
                        .equals(CSEvents.CSCLIENT_NETWORKERROR)) {
                    handleNetworkError(CSEvents.CSCLIENT_NETWORKERROR);

                } else if (intent.getAction()
                        .equals("directAudioVideoCallStartRessuccess") && intent.getStringExtra("callid").equals(callId)) {
                    handleNetworkError("directAudioVideoCallStartRessuccess");
                    boolean iscallrecord = intent.getBooleanExtra("iscallrecording", false);
                    AppState.logger.info("iscallrecording:" + iscallrecord);
                    String contactName = "";
                    // Takes contact_name from the first matching contact row; with no match, or an
                    // empty name, the log shows Unknown.
                    Cursor c = CallDatabase.getContactByNumber(destNumber);
                    if (c.getCount() > 0) {
                        c.moveToNext();
                        contactName = c.getString(c.getColumnIndexOrThrow("contact_name"));
                    }
                    c.close();
                    if (contactName.equals("")) {
                        contactName = "Unknown";
                    }
                    // Reset to the same value written into the new log row, because endCall finds
                    // that row by this time.
                    callStartTime = AppState.clock.now();
                    CallDatabase.insertCallLog(contactName, destNumber, "OUTGOING AUDIO CALL", callStartTime, "0", "", String.valueOf(callId));
                } else if (intent.getAction()
                        .equals("directAudioVideoCallStartResfailure") && intent.getStringExtra("callid").equals(callId)) {
                    // A failed start keeps its log row but changes its type, found by call id,
                    // with duration 0.
                    CallDatabase.updateCallLogType(callId, AppState.clock.now(), "FAILED_OUTGOING AUDIO CALL", 0);
                } else if (intent.getAction()
                        .equals("directAudioVideoCallAnswerReq") && intent.getStringExtra("callid").equals(callId)) {
                    // The answer is applied only when its dstnumber equals this device's stored
                    // phone number.
                    String myNumber = CallDatabase.getSetting("setings_phoneNumber");
                    if (intent.getStringExtra("dstnumber").equals(myNumber))
                        handleAnswer(intent.getStringExtra("sdp"));
                } else if (intent.getAction()
                        .equals("directAudioVideoCallAnswerRessuccess") && intent.getStringExtra("callid").equals(callId)) {
                    String contactName = "";
                    // Same lookup as for a successful start: first row's contact_name, or Unknown
                    // when missing or empty.
                    Cursor c = CallDatabase.getContactByNumber(destNumber);
                    if (c.getCount() > 0) {
                        c.moveToNext();
                        contactName = c.getString(c.getColumnIndexOrThrow("contact_name"));
                    }
                    c.close();
                    if (contactName.equals("")) {
                        contactName = "Unknown";
                    }
                    // Reset together with the inserted row so endCall can later find it by this
                    // time.
                    callStartTime = AppState.clock.now();
                    CallDatabase.insertCallLog(contactName, destNumber, "INCOMING AUDIO CALL", callStartTime, "0", "", String.valueOf(callId));
                } else if (intent.getAction()
                        .equals("directAudioVideoCallAnswerResfailure") && intent.getStringExtra("callid").equals(callId)) {
                    CallDatabase.updateCallLogType(callId, AppState.clock.now(), "FAILED_INCOMING AUDIO CALL", 0);
                } else if (intent.getAction()
                        .equals("directAudioVideoCallEndReq") && intent.getStringExtra("callid").equals(callId)) {
                    if (callId.equals(intent.getStringExtra("callid"))) {
                        List<String> details = new ArrayList<String>();
                        endCall(CSEvents.CSCALL_CALLENDED, details);
                    }
                } else if (intent.getAction().equals(CallActions.REMOTE_HOLD_ACTION) && intent.getStringExtra("callid").equals(callId)) {
                    //remote hold
                    remoteHold = intent.getBooleanExtra("hold", false);
                } else if (intent.getAction().equals(CallActions.HOLD_ACTION) && intent.getStringExtra("callid").equals(callId)) {
                    // The mic follows the local hold only while the peer is not holding;
                    // setMicEnabled with remotehold=true keeps the user's mute choice. The hold
                    // request goes to destNumber, and success is reported at once without waiting
                    // for a reply.
                    onHold = intent.getBooleanExtra("hold", false);
                    if (!remoteHold) {
                        setMicEnabled(!onHold, true);
                    }
                    callApi.sendHoldRequest(destNumber, CallType.E_VIDEOCALL, callId, onHold);
                    Intent i1 = new Intent(
                            CSEvents.CSCALL_HOLD_UNHOLD_RESPONSE);
                    i1.putExtra("RESULT", "success");
                    i1.putExtra("destnumber", destNumber);
                    i1.putExtra("callid", callId);
                    i1.putExtra("hold", onHold);
                    i1.putExtra("isremotehold", true);
                    LocalBroadcastManager.getInstance(CACommonService.appContext)
                            .sendBroadcast(i1);

                } else if (intent.getAction().equals("sendIceCandidatesInDirectAVCallReqsuccess") && intent.getStringExtra("callid").equals(callId)) {
                    // Signaling confirmed the candidate exchange, so candidates stored for this
                    // call are applied now.
                    addRemoteIceCandidates();
                } else if (intent.getAction().equals(CSEvents.CSCLIENT_LOGIN_RESPONSE) && intent.getStringExtra("RESULT").equals("success")) {
                    // Not filtered by call id: any successful login allows a new login request and
                    // drains both queues, sending them only if at least one candidate was waiting.
                    sendCandidatesOnLogin = true;
                    List<String> candidates = new ArrayList<String>();
                    if (!pendingLocalCandidates.isEmpty()) {
                        while (!pendingLocalCandidates.isEmpty()) {
                            candidates.add(pendingLocalCandidates.getFirst());
                            pendingLocalCandidates.removeFirst();
                        }
                    }
                    List<String> iceMessages = new ArrayList<String>();
                    if (!pendingIceMessages.isEmpty()) {
                        while (!pendingIceMessages.isEmpty()) {
                            iceMessages.add(pendingIceMessages.getFirst());
                            pendingIceMessages.removeFirst();
                        }
                    }
                    if (!candidates.isEmpty()) {
                        AppState.logger.info("Yes candidates sent after switching");
                        // The peer is destNumber when outgoing and incomingNumber otherwise, as in
                        // onIceCandidate.
                        if (outgoing)
                            callApi.sendIceCandidates(destNumber,

                                    candidates,
                                    0,

                                    String.valueOf(callId),
                                    iceMessages
                            );
                        else
                            callApi.sendIceCandidates(incomingNumber,

                                    candidates,
                                    0,

                                    String.valueOf(callId),
                                    iceMessages
                            );

                        candidates.clear();
                        iceMessages.clear();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * With remotehold false, stores the user's choice and applies it. With remotehold true,
     * disabling mutes without storing, and enabling restores the stored choice. Example: user
     * mutes (micEnabled=false), holds (audio off), unholds: setMicEnabled(true, true) applies
     * micEnabled=false, so the mic stays muted; had the user not muted, audio comes back on.
     */
    public void setMicEnabled(boolean micenabled, boolean remotehold) {
        try {
            if (peerClient != null) {
                if (!remotehold) {
                    micEnabled = micenabled;
                    peerClient.setAudioEnabled(micenabled);
                } else {
                    if (micenabled)
                        peerClient.setAudioEnabled(micEnabled);
                    else
                        peerClient.setAudioEnabled(micenabled);
                }
            }
        } catch (Exception ex) {
            AppHelper.logException(ex);
        }
    }

    /**
     * Does nothing until both the peer connection and the audio manager exist. Turning the speaker
     * off picks the first available device in the order Bluetooth, wired headset, earpiece; if
     * none is listed, speakerOn becomes false but the device is left as it was.
     */
    public void toggleSpeaker(boolean speaker) {
        try {
            if (peerClient != null && audioManager != null) {
                AppState.logger.info("AppRTCAudioManager toggleSpeaker: toggle:" + speaker);
                if (speaker) {
                    speakerOn = true;
                    audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                } else {
                    speakerOn = false;
                    if(audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.BLUETOOTH))
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.BLUETOOTH);
                    else if(audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.WIRED_HEADSET))
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.WIRED_HEADSET);
                    else  if(audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.EARPIECE))
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                }
            }
        } catch (Exception ex) {
            AppHelper.logException(ex);
        }

    }

    /**
     * Edits the local SDP, then sends it: as a call start with the current time when outgoing, or
     * as an answer stamped with answerTime when incoming. Either way the recording flag decided in
     * startCall goes along.
     */
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        try {
            localSdp = sdp.description;
            AppState.logger.info("local sdp created\n");

            // Only an exact match of this Opus fmtp line for payload 111 is rewritten; the new
            // text sets 8000 playback, capture and average bitrate values, stereo, FEC and DTX,
            // and appends ptime 60 and maxptime 120 lines. If the line differs, the SDP passes
            // through unchanged.
            localSdp = localSdp.replace("a=fmtp:111 minptime=10;useinbandfec=1", "a=fmtp:111 maxplaybackrate=8000; sprop-maxcapturerate=8000;maxaveragebitrate=8000; stereo=1; sprop-stereo=1; useinbandfec=1; usedtx=1\na=ptime:60\na=maxptime:120");
            String codecpreference = CallDatabase.getSetting("setings_preferred_audio_codec");
            // A missing, empty or opus codec setting lowers any ptime 80 line to 60; other codec
            // settings keep it.
            if (codecpreference == null || codecpreference.equals("") || codecpreference.equals(CSConstants.PreferredAudioCodec.opus.name())) {
                AppState.logger.info("removing ptime for opus which is 80");
                localSdp = localSdp.replace("a=ptime:80", "a=ptime:60");
            } else {
                AppState.logger.info("not removing ptime for other codecs except opus");
            }
            AppState.logger.info(localSdp);
            if (outgoing) {
                AppState.logger.info("number to dial:"
                        + destNumber);
                AppState.logger.info("mycallid:"
                        + callId);

                callApi.sendCallStart(destNumber,

                        1,

                        callId,

                        localSdp,

                        true,
                        AppState.clock.now(),
                        isCallRecording);
            } else {
                callApi.sendCallAnswer(incomingNumber,

                        1,

                        callId,

                        localSdp,

                        answerTime,
                        isCallRecording
                );
            }


        } catch (Exception ex) {
            AppHelper.logException(ex);
        }
    }

    /**
     * Local candidates are queued, wrapped as JSON ice messages and sent at once if the stored
     * login status is 1; otherwise a login request is made, and CallReceiver sends the queue after
     * a successful login response. Any failure is logged and the candidate is not retried.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate) {
        try {
            AppState.logger.info("on Ice candidate:" + candidate.toString());

            // Only candidates whose text mentions srflx, relay or prflx are queued and sent;
            // others, such as host candidates, are dropped.
            if (candidate.toString().contains("srflx") ||
                    candidate.toString().contains("relay") || candidate.toString().contains("prflx")) {
                // The candidate's text is split on colons and read by position: field 0 as sdpMid,
                // field 1 as sdpMLineIndex and field 4 as serverUrl.
                String[] serverRtpPortNumbers = candidate.toString().
                        split(":");

                String finalcandstring = candidate.sdp.trim();
                pendingLocalCandidates.add(finalcandstring);

                AppState.logger.info("candidate being sent:"
                        + finalcandstring);
                JSONObject finallocaljson = new JSONObject();
                finallocaljson.put("candidate",
                        finalcandstring);
                // A missing position throws, and the field is then sent as an empty string
                // instead.
                try {
                    finallocaljson.put("sdpMid",
                            serverRtpPortNumbers[0]);
                } catch (Exception ex) {
                    finallocaljson.put("sdpMid",
                            "");
                }
                try {
                    finallocaljson.put(
                            "sdpMLineIndex",
                            serverRtpPortNumbers[1]);
                } catch (Exception ex) {
                    finallocaljson.put(
                            "sdpMLineIndex", "");
                }
                try {
                    finallocaljson.put("serverUrl",
                            serverRtpPortNumbers[4]);
                } catch (Exception ex) {
                    finallocaljson.put("serverUrl",
                            "");
                }
                // The message has the shape {"ice": {candidate, sdpMid, sdpMLineIndex,
                // serverUrl}}, the same shape addRemoteIceCandidates reads from received records.
                JSONObject iceJSONObj = new JSONObject();
                iceJSONObj.put("ice", finallocaljson);
                String iceMessage = iceJSONObj.toString();
                AppState.logger.info("MEssage:"
                        + iceMessage);

                pendingIceMessages
                        .add(iceMessage);

                // On incoming calls the first queued local candidate also applies the stored
                // remote candidates, if the candidate timer has not done so yet.
                if (!outgoing) {
                    if (!finalcandstring.contains("typ relay")) {
                        String logMessage = "being sent test waiting for relay candidate";
                        AppState.logger.info(logMessage);
                    }
                    if (!candidatesSent) {
                        candidatesSent = true;
                        String logMessage = "being sent setting candidates from callback";
                        AppState.logger.info(logMessage);
                        addRemoteIceCandidates();
                    }
                }


                // Drains both queues into one request; at least one candidate is waiting here
                // because one was just added above.
                if (CallDatabase.getSetting("setings_loginstatus").equals("1")) {
                    List<String> candidates = new ArrayList<String>();
                    if (!pendingLocalCandidates.isEmpty()) {
                        while (!pendingLocalCandidates.isEmpty()) {
                            candidates.add(pendingLocalCandidates.getFirst());
                            pendingLocalCandidates.removeFirst();
                        }
                    }
                    List<String> iceMessages = new ArrayList<String>();
                    if (!pendingIceMessages.isEmpty()) {
                        while (!pendingIceMessages.isEmpty()) {
                            iceMessages.add(pendingIceMessages.getFirst());
                            pendingIceMessages.removeFirst();
                        }
                    }

                    if (outgoing)
                        callApi.sendIceCandidates(destNumber,

                                candidates,
                                0,

                                String.valueOf(callId),
                                iceMessages
                        );
                    else
                        callApi.sendIceCandidates(incomingNumber,

                                candidates,
                                0,

                                String.valueOf(callId),
                                iceMessages
                        );

                    candidates.clear();
                    iceMessages.clear();
                } else {
                    // Both directions behave the same: one login request is made, and further
                    // candidates only queue until a successful login response sets the flag again.
                    if (outgoing && sendCandidatesOnLogin) {
                        sendCandidatesOnLogin = false;
                        AppHelper.requestLogin();
                    }
                    else if (!outgoing && sendCandidatesOnLogin) {
                        sendCandidatesOnLogin = false;
                        AppHelper.requestLogin();
                    }
                }

            }
        } catch (Exception ex) {
            AppHelper.logException(ex);
        }
    }

    /**
     * Only logged; candidates already queued or sent are left as they are.
     */
    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        String logMessage = "Ice candidate removed";
        AppState.logger.info(logMessage);
    }

    /**
     * Cancels any pending no-media end armed by a disconnect or error and tells listeners media is
     * flowing for this call id.
     */
    @Override
    public void onIceConnected() {
        String logMessage = "onIceConnected";
        AppState.logger.info(logMessage);
        iceConnected = true;
        iceDisconnected = false;
        noMediaHandler.removeCallbacks(noMediaTimeout);


        Intent mediaConnected = new Intent(
                CSEvents.CSCALL_MEDIACONNECTED);
        mediaConnected.putExtra("callid", callId);
        LocalBroadcastManager.getInstance(CACommonService.appContext)
                .sendBroadcast(mediaConnected);
    }

    /**
     * Arms the no-media end after 30000 ms. Example: disconnect at t and reconnect at t+10 s, and
     * onIceConnected cancels it; with no reconnect, at t+30 s a 415 NoMedia end is sent and the
     * call ends.
     */
    @Override
    public void onIceDisconnected() {
        String logMessage = "onIceDisconnected";
        AppState.logger.info(logMessage);
        iceDisconnected = true;
        noMediaHandler.postDelayed(noMediaTimeout, 30000);
        Intent mediaDisconnected = new Intent(
                CSEvents.CSCALL_MEDIADISCONNECTED);
        mediaDisconnected.putExtra("callid",
                callId);
        LocalBroadcastManager.getInstance(CACommonService.appContext)
                .sendBroadcast(
                        mediaDisconnected);
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    /**
     * Treated like an ICE disconnect, but the timer and broadcast are skipped when a disconnect
     * has already armed them; iceDisconnected itself is not set here.
     */
    @Override
    public void onPeerConnectionError(String description) {
        String logMessage;
        logMessage = "onIceConnection failure";
        AppState.logger.info(logMessage);

        if (!iceDisconnected) {
            noMediaHandler.postDelayed(noMediaTimeout, 30000);
            Intent mediaDisconnected = new Intent(
                    CSEvents.CSCALL_MEDIADISCONNECTED);
            mediaDisconnected.putExtra("callid",
                    callId);
            LocalBroadcastManager.getInstance(CACommonService.appContext)
                    .sendBroadcast(
                            mediaDisconnected);
        }
    }

    /**
     * Only logs, and only for the network error action; other values, such as the start-success
     * action passed by CallReceiver, do nothing.
     */
    public void handleNetworkError(String networkerrordesc) {
        try {
            if (networkerrordesc.equals(CSEvents.CSCLIENT_NETWORKERROR)) {
                String logMessage = "CSCLIENT_NETWORKERROR receieved";
                AppState.logger.info(logMessage);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the remote answer to an outgoing call, cancels the no-answer timer and restarts
     * answerTime so the reported duration counts from now. If peerClient is not built yet, the
     * exception is swallowed and none of the later steps run.
     */
    public void handleAnswer(final String sdp) {
        try {
            AppState.logger.info("remote sdp created\n");
            AppState.logger.info(sdp.toString());
            SessionDescription remoteDesc = new SessionDescription(SessionDescription.Type.ANSWER,
                    sdp);
            peerClient.setRemoteDescription(remoteDesc);
            noAnswerHandler.removeCallbacks(noAnswerTimeout);
            answered = true;
            answerTime = AppState.clock.now();
            Intent mediaDisconnected = new Intent(
                    CSEvents.CSCALL_CALLANSWERED);
            mediaDisconnected.putExtra("callid", callId);
            LocalBroadcastManager.getInstance(CACommonService.appContext)
                    .sendBroadcast(
                            mediaDisconnected);

        } catch (Exception ex) {

        }
    }

    /**
     * A single CallReceiver instance is registered under eleven filters; unregistering it in
     * endCall removes all of them at once.
     */
    public void registerReceivers() {
        try {
            callReceiver = new CallReceiver();
            IntentFilter mdisconnect = new IntentFilter(
                    CSEvents.CSCLIENT_NETWORKERROR);
            IntentFilter cstart = new IntentFilter(
                    "directAudioVideoCallStartRessuccess");
            IntentFilter uanswer = new IntentFilter(
                    "directAudioVideoCallAnswerReq");
            IntentFilter uice = new IntentFilter(
                    "sendIceCandidatesInDirectAVCallReqsuccess");
            IntentFilter answer = new IntentFilter(
                    "directAudioVideoCallAnswerRessuccess");
            IntentFilter end = new IntentFilter(
                    "directAudioVideoCallEndReq");
            IntentFilter startfailure = new IntentFilter(
                    "directAudioVideoCallStartResfailure");
            IntentFilter logincomplete = new IntentFilter(
                    CSEvents.CSCLIENT_LOGIN_RESPONSE);
            IntentFilter hold = new IntentFilter(CallActions.HOLD_ACTION);
            IntentFilter remotehold = new IntentFilter(CallActions.REMOTE_HOLD_ACTION);
            IntentFilter answerresfailure = new IntentFilter(
                    "directAudioVideoCallAnswerResfailure");

            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    callReceiver, mdisconnect);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    callReceiver, cstart);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    callReceiver, uanswer);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    callReceiver, uice);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    callReceiver, end);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    callReceiver, startfailure);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    callReceiver, answer);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    callReceiver, logincomplete);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    callReceiver, hold);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    callReceiver, remotehold);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    callReceiver, answerresfailure);
        } catch (Exception ex) {

        }
    }

    /**
     * Tears the call down, then records the outcome. endstatus picks how the log row found by
     * callStartTime is updated: CALLENDED, NOMEDIA and UserTerminated use the answered duration or
     * zero, NOANSWER always zero. details is read only for an unanswered, not outgoing
     * UserTerminated end, as [number, call id].
     */
    public void endCall(String endstatus, List<String> details) {
        try {
            // direction is reset below, so remember it for the call log
            boolean wasOutgoing = outgoing;
            // Audio and recording cleanup sit in their own try so a failure there still lets the
            // peer connection close below.
            try {
                try {
                    AppHelper.releaseCallResources();
                    if (audioManager != null) {
                        audioManager.setAudioMode(AudioManager.MODE_NORMAL);
                        audioManager.stop();
                    }
                    speakerOn = false;
                    outgoing = false;
                    AppHelper.handleRecording(peerClient, 4, callId, "", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Only a user-terminated end passes true to close.
                if (endstatus.equals("UserTerminated")) {
                    peerClient.close(callId, true);
                } else {
                    peerClient.close(callId, false);
                }
            } catch (Exception ex) {

            }
            // After this no timer can call endCall again and no further broadcasts for this call
            // reach the receiver.
            try {
                LocalBroadcastManager.getInstance(CACommonService.appContext).unregisterReceiver(callReceiver);
                noAnswerHandler.removeCallbacks(noAnswerTimeout);
                noMediaHandler.removeCallbacks(noMediaTimeout);
                mainHandler.removeCallbacks(candidateTimer);
            }catch (Exception ex){
                //ignoring exception deliberately
            }
            // Duration in whole seconds, truncated; this first value, measured from callStartTime,
            // is only logged. Example: callStartTime 10000 ms, answerTime 12000 ms, end 75500 ms
            // gives 65 here, while answered branches store (75500 − 12000) / 1000 = 63.
            String callDuration = "0";
            long callEndTime = AppState.clock.now();
            callDuration = String.valueOf((callEndTime - callStartTime) / 1000);

            AppState.logger.info("difference in sec duration:" + callDuration);

            AppState.logger.info("destinationnumbettocall:"
                    + destNumber);


            if (endstatus.equals(CSEvents.CSCALL_CALLENDED)) {
                // Answered calls store the duration from answerTime; unanswered ones store 0.
                if(answered) {
                    callDuration = String.valueOf((callEndTime - answerTime) / 1000);
                    CallDatabase.updateCallLogByTime(callStartTime,
                            "calllog_duration", callDuration);
                }
                else {
                    CallDatabase.updateCallLogByTime(callStartTime,
                            "calllog_duration", "0");
                }

            } else if (endstatus.equals(CSEvents.CSCALL_NOANSWER)) {
                // Unanswered calls store zero and listeners are told the call had no answer.
                CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", "0");
                Intent ntif = new Intent(CSEvents.CSCALL_NOANSWER);
                ntif.putExtra("callid",
                        callId);
                LocalBroadcastManager.getInstance(CACommonService.appContext)
                        .sendBroadcast(
                                ntif);
            } else if (endstatus.equals("UserTerminated")) {
                // Same rule as a normal end; an unanswered outgoing call stores 0.
                if(answered) {
                    callDuration = String.valueOf((callEndTime - answerTime) / 1000);
                    CallDatabase.updateCallLogByTime(callStartTime,
                            "calllog_duration", callDuration);
                }
               else  if (wasOutgoing)
                    CallDatabase.updateCallLogByTime(callStartTime,
                            "calllog_duration", "0");
                else {
                    // Reached only when the call is unanswered and was not outgoing: a new
                    // incoming log row is written from details, with a fresh callStartTime as its
                    // time.
                    callStartTime = AppState.clock.now();
                    String name="";
                    Cursor c = CallDatabase.getContactByNumber(details.get(0));
                        if (c.getCount() > 0) {
                            c.moveToNext();
                        name =c.getString(c
                                    .getColumnIndexOrThrow("contact_name"));
                        }
                    c.close();
                    if(name.equals(""))
                         name="Unknown";
                    CallDatabase.insertCallLog(name, details.get(0),
                            "INCOMING AUDIO CALL", callStartTime,
                            "0", "", details.get(1)
                           );

                    Intent iCallLogUpdated = new Intent(
                            CSEvents.CSCALL_CALLLOGUPDATED);
                    LocalBroadcastManager.getInstance(CACommonService.appContext)
                            .sendBroadcast(iCallLogUpdated);
                }
            } else if (endstatus.equals(CSEvents.CSCALL_NOMEDIA)) {
                // Answered calls keep their measured duration even when media loss ended them;
                // listeners then get the no-media event.
                if(answered) {
                    callDuration = String.valueOf((callEndTime - answerTime) / 1000);
                    CallDatabase
                            .updateCallLogByTime(callStartTime, "calllog_duration",
                                    callDuration);
                }else {
                    CallDatabase
                            .updateCallLogByTime(callStartTime, "calllog_duration",
                                    "0");
                }
                Intent ndif = new Intent(CSEvents.CSCALL_NOMEDIA);
                ndif.putExtra("callid",
                        callId);
                LocalBroadcastManager.getInstance(CACommonService.appContext)
                        .sendBroadcast(ndif);
            }
            // Every end status, including unknown ones, resets recording, announces a call log
            // change and removes the call id from the shared ongoing and pending sets.
            isCallRecording = false;
            Intent iCallLogUpdated = new Intent(
                    CSEvents.CSCALL_CALLLOGUPDATED);
            LocalBroadcastManager.getInstance(CACommonService.appContext)
                    .sendBroadcast(iCallLogUpdated);
            AppState.ongoingCalls.remove(callId);
            if (AppState.pendingCallIds.contains(callId))
                AppState.pendingCallIds.remove(callId);
            // Data for calls whose media never connected is cleared by call id.
            if(!iceConnected){
                CallDatabase.clearCallData(callId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a call end with the given code and reason, then runs endCall as UserTerminated. The
     * parameter callId hides the field: the outgoing branch sends this.callId, while the incoming
     * branch and details use the parameter. Returns false only if the send or list building
     * throws, because endCall handles its own errors.
     */
    public boolean terminateCall(String callerNumber, String callId, int code, String reason) {
        boolean result;
        try {
            if (outgoing)
                callApi.sendCallEnd(destNumber,

                        1,

                        this.callId,
                        AppState.clock.now(),
                        code,
                        reason
                );
            else {
                // For incoming calls the caller's number replaces destNumber, so endCall logs and
                // looks up that number.
                destNumber = callerNumber;
                callApi.sendCallEnd(destNumber,

                        1,

                        callId,

                        AppState.clock.now(),

                        code,
                        reason
                );
            }
            // details must hold the number first and the call id second, the order endCall reads
            // them in.
            List<String> details = new ArrayList<String>();
            details.add(destNumber);
            details.add(callId);
            endCall("UserTerminated", details);
            result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Applies every record in the shared AppState.incallIceCandidates list whose call id matches
     * this call, then removes those records. Each record holds JSON shaped {"ice": {"candidate":
     * ...}}; only the candidate line is used. Records for other calls stay in the list for their
     * own instance.
     */
    public void addRemoteIceCandidates() {
        try {
            if (!AppState.incallIceCandidates.isEmpty()) {
                final List<IceCandidateRecord> deletecandidates = new ArrayList<IceCandidateRecord>();
                AppState.logger.info("CoreApis.incallicecandidates.size()"
                        + AppState.incallIceCandidates.size());
                for (int i = 0; i < AppState.incallIceCandidates.size(); i++) {
                    IceCandidateRecord druShmIceCand = AppState.incallIceCandidates
                            .get(i);
                    AppState.logger.info("CoreApis.incallicecandidates my callid:"
                            + callId);
                    AppState.logger.info("CoreApis.incallicecandidates my ice callid:"
                            + druShmIceCand.getCallId());
                    AppState.logger.info("CoreApis.incallicecandidates my ice candidate:"
                            + druShmIceCand.getCandidate());

                    // Records for other call ids are skipped and kept.
                    if (druShmIceCand.getCallId().equals(callId)) {
                        AppState.logger.info("adding candidate:"
                                + druShmIceCand.getCandidate());
                        try {
                            AppState.logger.info("candidate being receieved:"
                                    + druShmIceCand.getCandidate());
                            // getString on "ice" yields the nested object as text, which is parsed
                            // again to reach the candidate line.
                            JSONObject s = new JSONObject(
                                    druShmIceCand.getCandidate());

                            String finalcandidatestring = s
                                    .getString("ice");
                            AppState.logger.info("finalcandidate str1:"
                                    + finalcandidatestring);
                            JSONObject json = new JSONObject(
                                    finalcandidatestring);

                            finalcandidatestring = json
                                    .getString("candidate");
                            AppState.logger.info("finalcandidate:"
                                    + finalcandidatestring);

                            // sdpMid is given as an empty string and the line index as 0 for every
                            // remote candidate.
                            peerClient.addRemoteIceCandidate(new IceCandidate("",
                                    0, finalcandidatestring));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Added outside the inner try, so a record that fails to parse is still
                        // removed and not tried again.
                        deletecandidates.add(AppState.incallIceCandidates.get(i));
                    }
                }
                AppState.logger.info("removing candidate size:"
                        + deletecandidates.size());
                // Removal waits until the indexed loop is done, since removing inside it would
                // shift later indexes and skip records.
                for (IceCandidateRecord druShmIceCand : deletecandidates) {
                    AppState.incallIceCandidates.remove(druShmIceCand);
                }
                deletecandidates.clear();
                AppState.logger.info("CoreApis.incallicecandidates.size() here:"
                        + AppState.incallIceCandidates.size());
            }
        } catch (Exception ex) {

        }
    }


}
