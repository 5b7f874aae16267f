/*
 * Runs one WebRTC video call from setup to teardown and keeps the call log and app broadcasts in
 * step with it. startCall stores the call's parties, renderers and start times, registers a
 * broadcast receiver, routes audio and starts a ring timer. It then builds the peer connection on
 * a background thread, which either creates an offer or applies a remote offer and answers it.
 * PeerConnectionClient reports back through the callback methods: local SDP and server-derived ICE
 * candidates go out through CallSignaling, and connection loss arms a 30-second no-media timer.
 * Broadcasts reach the inner receiver, which answers, holds, ends, and applies queued remote
 * candidates. finishCall is the one exit path: it stops timers, closes media, writes the duration
 * or a new log row for the end reason, and releases the renderers.
 */
package com.calbelia.call;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSConstants;
import com.ca.Utils.CSEvents;
import com.ca.views.CSPercentFrameLayout;
import com.ca.views.CSSurfaceViewRenderer;
import com.calbelia.services.CACommonService;
import com.calbelia.core.CallHelper;
import com.calbelia.core.CallSignaling;
import com.calbelia.model.IceCandidateEntry;
import com.calbelia.db.CallDatabase;
import com.calbelia.common.AppConstants;
import com.calbelia.common.CallActions;
import com.calbelia.protocol.MessagingProto.MediaType;
import com.calbelia.protocol.BaseTypes.CallType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.app.AppRTCAudioManager;
import org.webrtc.app.PeerConnectionClient;

/**
 * Serves as the PeerConnectionEvents listener for the PeerConnectionClient it creates. All state
 * for one call lives in the instance fields, and the callback methods, the public controls and the
 * inner receiver all read and write them.
 */
public class VideoCallManager implements PeerConnectionClient.PeerConnectionEvents {

    /**
     * Assigned only inside the background thread started by startCall, so it is null for a short
     * time after startCall returns. The public controls that check for null do nothing during that
     * window.
     */
    PeerConnectionClient peerClient;
    /**
     * The sender for call start, answer, end, mute and hold messages. onIceCandidate uses a fresh
     * CallSignaling of its own for candidates.
     */
    CallSignaling callSignaling = new CallSignaling();
    Random random = new Random();
    List<IceCandidate> localIceCandidates = new ArrayList<>();
    List<IceCandidate> remoteIceCandidates = new ArrayList<>();
    List<String> pendingStrings = new ArrayList<>();
    /**
     * Holds audio routing for the call. finishCall resets it to MODE_NORMAL and stops it.
     */
    AppRTCAudioManager audioManager = null;
    /**
     * When true on Lollipop or newer, the full display size replaces the stored capture width and
     * height.
     */
    boolean useRealMetrics = false;
    /**
     * Most receiver branches compare the intent's "callid" extra to this value. endCallWithCode
     * can overwrite it for incoming calls.
     */
    String callId = "";
    boolean defaultFlag = true;
    /**
     * Built on the background thread from the codec and size preferences, then passed to the
     * PeerConnectionClient constructor.
     */
    PeerConnectionClient.PeerConnectionParameters connectionParams;
    String localSdp = "";
    /**
     * Trimmed candidate SDP strings that wait to be sent. Entries pair by position with
     * pendingCandidateMessages, and both queues are drained together and in order, either in
     * onIceCandidate or after a successful login response.
     */
    LinkedList<String> pendingLocalCandidates = new LinkedList<>();
    /**
     * The JSON {"ice": {...}} form of each entry in pendingLocalCandidates, kept in the same
     * order.
     */
    LinkedList<String> pendingCandidateMessages = new LinkedList<>();
    /**
     * Decided on the background thread before the offer or answer is created. It is then sent in
     * the call start or answer message, and finishCall resets it.
     */
    public boolean recording = false;
    RendererCommon.ScalingType localScaling = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    RendererCommon.ScalingType remoteScaling = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    /**
     * Period in milliseconds of each no-answer tick. The call is ended on tick 50.
     */
    int ringIntervalMs = 1000;
    boolean unusedFlag = true;
    boolean speakerOn = false;
    /**
     * Set at start for incoming calls and in onCallAnswered for outgoing ones. finishCall uses it
     * to choose between a measured duration and "0".
     */
    boolean answered = false;
    public boolean outgoing = false;
    /**
     * Ensures renderer dragging is enabled at most once per instance, from onIceConnected.
     */
    public boolean layoutApplied = false;
    /**
     * The user's own mute choice. A hold override restores it when the hold ends, so muting during
     * a hold survives the unhold.
     */
    public boolean audioEnabled = true;
    public boolean videoEnabled = true;
    public String peerNumber = "";
    public String remoteNumberOriginal = "";
    public boolean remoteHold = false;
    public boolean localHold = false;
    /**
     * 1 while mirroring is on, 0 while it is off. switchCamera flips it only when more than one
     * camera exists.
     */
    int frontCamera = 1;
    /**
     * Toggles between 0 and 1 and is passed to switchLayouts.
     */
    int layoutIndex = 0;
    boolean unusedState = false;
    /**
     * Set by onIceDisconnected and cleared only by onIceConnected. While it is true,
     * onPeerConnectionError does not arm the no-media timer or broadcast a second time.
     */
    boolean iceDisconnected = false;
    /**
     * Once true, finishCall keeps the stored call data instead of clearing it.
     */
    boolean iceConnected = false;
    /**
     * Prevents a second login request while one is pending. It is set back to true by a successful
     * login response.
     */
    boolean loginReady = true;
    /**
     * Used for incoming calls only. Whichever comes first, the candidate timer or the first
     * forwarded local candidate, sets it and flushes the queued remote candidates, so that flush
     * happens once.
     */
    boolean candidatesSent = false;
    /**
     * One EGL context shared by both renderers and the peer client. It is created in startCall and
     * released in finishCall.
     */
    EglBase eglBase = null;
    public CSSurfaceViewRenderer localRenderer = null;
    public CSSurfaceViewRenderer remoteRenderer = null;
    public VideoCapturer videoCapturer = null;
    int pendingCount = 0;
    int retryCount = 0;
    /**
     * Key used by updateCallLogByTime, so it must equal the time stored in this call's log row.
     * Outgoing calls read it from the existing row. Incoming calls reset it when their row is
     * inserted.
     */
    long callStartTime = 0;
    /**
     * Duration base. For incoming calls it is set at start and sent in the answer message. For
     * outgoing calls onCallAnswered resets it.
     */
    long answerTime = 0;
    String callContext = "";
    String callLocation = "";
    /**
     * Replaced by a new instance in registerReceivers. finishCall unregisters whichever instance
     * the field holds.
     */
    CallEventReceiver callEventReceiver = new CallEventReceiver();
    /**
     * The no-argument Handler constructor binds each of these handlers to the looper of the thread
     * that constructs this object, so that thread must have a looper.
     */
    final Handler mainHandler = new Handler();
    final Handler noAnswerHandler = new Handler();
    final Handler noMediaHandler = new Handler();
    final Handler candidateHandler = new Handler();

    Runnable noAnswerTask;
    Runnable noMediaTask;
    Runnable candidateTimer;

    /**
     * Sets up one call, either outgoing or incoming. Fields are filled first, then receivers,
     * audio, cameras, renderers and the ring timer on the calling thread. The peer connection is
     * then built on a new thread. An outgoing call ends in createOffer. An incoming call applies
     * remoteSdp as an OFFER and creates the answer. The SDP produced in either case reaches
     * onLocalDescription, which sends it.
     */
    public void startCall(final boolean outgoing, final String remoteNumber, final String dialNumber, final String remoteSdp, final String callId,
                          final CSSurfaceViewRenderer localRenderer, CSSurfaceViewRenderer remoteRenderer, String pCallContext, String pCallLocation) {
        try {
            this.callContext = pCallContext;
            this.callLocation = pCallLocation;
            this.localRenderer = localRenderer;
            this.remoteRenderer = remoteRenderer;

            // Publishes the local renderer and call id through static fields of the layout class,
            // so each new call overwrites the previous values.
            CSPercentFrameLayout.localRender = localRenderer;
            CSPercentFrameLayout.callid = callId;
            AppConstants.logger.info("video call init");

            eglBase = EglBase.create();

            // For outgoing calls the start time comes from the log row already stored under this
            // call id, so later duration updates by time hit that row. If no row exists,
            // callStartTime keeps its current value, 0 on a fresh instance.
            if(outgoing) {
                Cursor callLogCursor = CallDatabase.queryCallLog("calllog_callid", callId);
                if (callLogCursor.getCount() > 0) {
                    callLogCursor.moveToNext();
                    callStartTime = callLogCursor.getLong(callLogCursor.getColumnIndexOrThrow("calllog_time"));
                }
                callLogCursor.close();
            } else {
                callStartTime = AppConstants.clock.now();
            }
            // Replaced by the real answer moment in onCallAnswered for outgoing calls.
            answerTime = AppConstants.clock.now();

            this.callId = callId;
            this.outgoing = outgoing;
            remoteNumberOriginal = remoteNumber;
            // Registered before the background thread sends the offer or answer, so replies for
            // this call id reach the receiver.
            registerReceivers();

            if (outgoing) {
                peerNumber = dialNumber;
            } else {
                peerNumber = remoteNumber;
                // Starting an incoming call means accepting it, so it counts as answered from here
                // on.
                answered = true;
                AppConstants.logger.info("remote sdp receieved in incoming\\n");
            }

            // Routing priority is Bluetooth, then wired headset, then speaker. speakerOn is set
            // only when the speaker is chosen. The receiver repeats the same choice when the call
            // start succeeds.
            audioManager = new AppRTCAudioManager(CACommonService.appContext);
            if (audioManager != null) {
                if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.BLUETOOTH)) {
                    audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.BLUETOOTH);
                } else if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.WIRED_HEADSET)) {
                    audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.WIRED_HEADSET);
                } else {
                    audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                    this.speakerOn = true;
                }
            } else {
                AppConstants.logger.info("YES audioManager is null");
            }
            // With two or more cameras, mirroring starts on and frontCamera is 1. With one or none
            // it stays off, and switchCamera never changes it.
            if (hasMultipleCameras()) {
                frontCamera = 1;
                localRenderer.setMirror(true);
            } else {
                frontCamera = 0;
                localRenderer.setMirror(false);
            }
            // Both renderers are initialised with the shared EGL context before the background
            // thread passes them to createPeerConnection.
            localRenderer.init(this.eglBase.getEglBaseContext(), null);
            remoteRenderer.init(this.eglBase.getEglBaseContext(), null);

            // Reposts itself every ringIntervalMs and ends the call on the 50th tick. With 1000
            // ms that is 50 × 1000 = about 50 s without an answer. It is removed in onCallAnswered
            // for outgoing calls and right after createAnswer for incoming ones.
            noAnswerTask = new Runnable() {
                // Counts runs since the task was first posted. It is not reset, because the task
                // is never reposted from outside once removed.
                int ticks = 0;

                @Override
                public void run() {
                    // Reposted before counting, so the task keeps running after tick 50 until
                    // finishCall removes it from noAnswerHandler.
                    noAnswerHandler.postDelayed(this, ringIntervalMs);
                    ++ticks;
                    // On the 50th run it sends an end with code 487 "NoAnswer" to peerNumber and
                    // finishes with CSCALL_NOANSWER, which writes a duration of "0".
                    if (ticks >= 50) {
                        callSignaling.sendCallEnd(peerNumber, 2, callId, AppConstants.clock.now(), 487, "NoAnswer", callContext, callLocation);
                        List<String> params = new ArrayList<>();
                        finishCall(CSEvents.CSCALL_NOANSWER, params);
                    }
                }
            };
            noAnswerHandler.postDelayed(noAnswerTask, ringIntervalMs);

            // Armed 30 s after an ICE disconnect or a peer connection error, and cancelled by
            // onIceConnected. When it runs, it sends an end with code 415 "NoMedia" and finishes
            // with CSCALL_NOMEDIA.
            noMediaTask = new Runnable() {
                @Override
                public void run() {
                    // Drops any other pending posts of this task, since onIceDisconnected can post
                    // it more than once.
                    noMediaHandler.removeCallbacks(noMediaTask);
                    // Reads the field rather than startCall's parameter of the same name. The
                    // field picks the outgoing or incoming peer address.
                    if (VideoCallManager.this.outgoing) {
                        callSignaling.sendCallEnd(peerNumber, 2, callId, AppConstants.clock.now(), 415, "NoMedia", callContext, callLocation);
                    } else {
                        callSignaling.sendCallEnd(remoteNumberOriginal, 2, callId, AppConstants.clock.now(), 415, "NoMedia", callContext, callLocation);
                    }
                    List<String> params = new ArrayList<>();
                    finishCall(CSEvents.CSCALL_NOMEDIA, params);
                }
            };
            // Codec settings, factory, capturer and peer connection are created off the calling
            // thread. Exceptions thrown here are not caught by the catch block of startCall.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String audioCodec = "OPUS";
                    String videoCodec = "VP8";
                    int videoWidth = 320, videoHeight = 240;
                    //get preferences
                    try {
                        audioCodec = CallDatabase.getMediaSetting("mediasettings_prefaudiocodec");
                        videoCodec = CallDatabase.getMediaSetting("mediasettings_prefvideocodec");
                        String temp = "";
                        temp = CallDatabase.getMediaSetting("mediasettings_prefvideowidth");
                        if (temp.equals("")) {
                            videoWidth = 0;
                        } else {
                            videoWidth = Integer.parseInt(temp);
                        }
                        temp = CallDatabase.getMediaSetting("mediasettings_prefvideolength");
                        if (temp.equals("")) {
                            videoHeight = 0;
                        } else {
                            videoHeight = Integer.parseInt(temp);
                        }
                    } catch (Exception e) {
                    }
                    // An empty codec setting falls back to OPUS or VP8. A single missing dimension
                    // resets both to 320 by 240, so the aspect stays consistent.
                    if (audioCodec.equals("")) {
                        audioCodec = "OPUS";
                    }
                    if (videoCodec.equals("")) {
                        videoCodec = "VP8";
                    }
                    if (videoWidth == 0 || videoHeight == 0) {
                        videoWidth = 320;
                        videoHeight = 240;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useRealMetrics) {
                        DisplayMetrics displayMetrics = getRealDisplayMetrics();
                        videoWidth = displayMetrics.widthPixels;
                        videoHeight = displayMetrics.heightPixels;
                    }
                    AppConstants.logger.info("My preferedAudioCodec:" + audioCodec);
                    AppConstants.logger.info("My preferedVideoCodec:" + videoCodec);
                    AppConstants.logger.info("My preferedwidth:" + videoWidth);
                    AppConstants.logger.info("My preferedheight:" + videoHeight);
                    // Only the size and the two codec names vary here. The other positional flags
                    // and numbers are fixed.
                    connectionParams =
                            new PeerConnectionClient.PeerConnectionParameters(
                                    true, false, false, videoWidth, videoHeight, 15, 1000, videoCodec, true, false, 16, audioCodec, false, false, false, false, false, false, true, false, false, true, null);
                    PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

                    peerClient = new PeerConnectionClient(
                            CACommonService.appContext, eglBase, connectionParams, VideoCallManager.this, callId);
                    // The factory has to exist before createPeerConnection is called on the same
                    // client.
                    peerClient.createPeerConnectionFactory(options);

                    // Null when no camera is enumerated or creation fails, and it is passed on as
                    // is.
                    videoCapturer = createCameraCapturer();
                    peerClient.createPeerConnection(localRenderer, remoteRenderer, videoCapturer, null);

                    try {
                        // A per-call record option is consumed once and removed from the shared
                        // map. RECORD starts recording in mode 5, and DONTRECORD forces false. An
                        // empty or other value leaves recording unchanged. Without an option, the
                        // helper decides in mode 3.
                        if(AppConstants.callRecordOptions.containsKey(callId)){
                            String videorecordoption = AppConstants.callRecordOptions.get(callId).toString();
                            AppConstants.callRecordOptions.remove(callId);
                            AppConstants.logger.info("directcallrecordoption:"+videorecordoption);
                            if(videorecordoption!=null && !videorecordoption.equals("")){
                                if(videorecordoption.equals(CSConstants.CALLRECORD.RECORD.toString())){
                                    recording = startRecording(5);
                                }else if(videorecordoption.equals(CSConstants.CALLRECORD.DONTRECORD.toString())){
                                    recording = false;
                                }
                            }
                        }else {
                            recording = CallHelper.handleCallRecording(peerClient, 3, callId, "Video_", peerNumber);
                        }

                        AppConstants.logger.info("iscallrecord:"+recording);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // createOffer leads to onLocalDescription, which sends the call start with the
                    // SDP and the recording flag settled above.
                    if (outgoing) {
                        peerNumber = dialNumber;
                        peerClient.createOffer();
                    } else {

                        peerNumber = remoteNumber;
                        // sends the queued remote candidates once if the candidate callback has not done so yet
                        candidateTimer = new Runnable() {
                            int ticks = 0;

                            // First run at 2000 ms reposts and counts 1. The second run at about
                            // 4000 ms counts 2, removes the repost it just queued, and flushes
                            // queued remote candidates unless the first local candidate already
                            // did.
                            @Override
                            public void run() {
                                candidateHandler.postDelayed(this, 2000);
                                ++ticks;
                                if (ticks >= 2) {
                                    candidateHandler.removeCallbacks(candidateTimer);
                                    if (!candidatesSent) {
                                        AppConstants.logger.info("being sent setting candidates from timer");
                                        candidatesSent = true;
                                        flushIceCandidates();
                                    }

                                }
                            }
                        };
                        candidateHandler.postDelayed(candidateTimer, 2000);

                        // The remote offer must be set before createAnswer, and the answer is then
                        // sent from onLocalDescription.
                        SessionDescription remoteDescription = new SessionDescription(SessionDescription.Type.OFFER, remoteSdp);
                        peerClient.setRemoteDescription(remoteDescription);
                        peerClient.createAnswer();
                        // Answering an incoming call stops the ring timer armed on the calling
                        // thread.
                        noAnswerHandler.removeCallbacks(noAnswerTask);
                    }
                }
            });
            thread.start();
        } catch (Exception ex) {
            CallHelper.logException(ex);
        }
    }

    /**
     * Returns false when peerClient is still null or the helper throws. Otherwise it returns the
     * helper's result for the given mode.
     */
    public boolean startRecording(int mode){
        boolean recording=false;
        try {
            if (peerClient != null) {
                recording = CallHelper.handleCallRecording(peerClient, mode, callId, "Video_", peerNumber);
            }
        }catch (Exception e){
            CallHelper.logException(e);
        }
        return recording;
    }

    /**
     * When fromHold is false, this is a user mute: enabled is the new enabled state, which is
     * stored, signalled to the peer as mute = !enabled, and broadcast. When fromHold is true, this
     * is a hold override that changes only the track. true restores the user's stored choice, and
     * false forces the track off without touching audioEnabled.
     */
    public void setAudioEnabled(boolean enabled, boolean fromHold) {
        try {
            // Before the peer client exists nothing happens, and that includes not storing the new
            // enabled state.
            if (peerClient != null) {

                if(fromHold==false) {
                    audioEnabled = enabled;
                    peerClient.setAudioEnabled(enabled);
                    //send remote Mute
                    callSignaling.sendMute(peerNumber, MediaType.E_MEDIA_TYPE_VOICE, callId, !enabled);
                    // isremotemute false marks a local change. mediatype carries the enum ordinal,
                    // so receivers compare against ordinal().
                    Intent returnIntent = new Intent(CSEvents.CSCALL_MUTE_OR_UNMUTE);
                    returnIntent.putExtra("RESULT", "success");
                    returnIntent.putExtra("destnumber", peerNumber);
                    returnIntent.putExtra("isremotemute", false);
                    returnIntent.putExtra("callid", callId);
                    returnIntent.putExtra("mute", !enabled);
                    returnIntent.putExtra("mediatype", MediaType.E_MEDIA_TYPE_VOICE.ordinal());
                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(returnIntent);
                }else{
                    if(enabled){
                        peerClient.setAudioEnabled(audioEnabled);
                    }else{
                        peerClient.setAudioEnabled(enabled);
                    }
                }
            }
        } catch (Exception ex) {
            CallHelper.logException(ex);
        }
    }

    /**
     * Same contract as setAudioEnabled, for the video track. A hold override passes true as the
     * second argument to setVideoEnabled1, and a user toggle passes false.
     */
    public void setVideoEnabled(boolean enabled, boolean fromHold) {
        try {
            // Same null rule as setAudioEnabled: before the peer client exists the stored
            // videoEnabled is not updated either.
            if (peerClient != null) {

                if(fromHold==false) {
                    videoEnabled = enabled;
                    peerClient.setVideoEnabled1(enabled, false, enabled);
                    //send remote Mute
                    callSignaling.sendMute(peerNumber, MediaType.E_MEDIA_TYPE_VIDEO, callId, !enabled);
                    // Broadcasts the same fields as the audio case, with the video media type
                    // ordinal.
                    Intent returnIntent = new Intent(CSEvents.CSCALL_MUTE_OR_UNMUTE);
                    returnIntent.putExtra("RESULT", "success");
                    returnIntent.putExtra("destnumber", peerNumber);
                    returnIntent.putExtra("isremotemute", false);
                    returnIntent.putExtra("callid", callId);
                    returnIntent.putExtra("mute", !enabled);
                    returnIntent.putExtra("mediatype", MediaType.E_MEDIA_TYPE_VIDEO.ordinal());
                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(returnIntent);
                }else{
                    if(enabled){
                        peerClient.setVideoEnabled1(videoEnabled, true, enabled);
                    }else{
                        peerClient.setVideoEnabled1(enabled, true, enabled);
                    }
                }
            }
        } catch (Exception ex) {
            CallHelper.logException(ex);
        }
    }

    /**
     * Turning the speaker off picks Bluetooth, then wired headset, then earpiece. If none of these
     * is listed, the route is left as it was while speakerOn becomes false. Nothing happens until
     * peerClient exists.
     */
    public void setSpeakerphone(boolean onOff) {
        try {
            if (peerClient != null) {
                if (audioManager != null) {
                    if (onOff) {
                        speakerOn = true;
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                    } else {
                        speakerOn = false;
                        if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.BLUETOOTH)) {
                            audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.BLUETOOTH);
                        } else if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.WIRED_HEADSET)) {
                            audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.WIRED_HEADSET);
                        } else if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.EARPIECE)) {
                            audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            CallHelper.logException(ex);
        }
    }

    /**
     * The camera switch is always requested. Mirroring flips only when more than one camera
     * exists, with frontCamera tracking the state, 1 to 0 or 0 to 1.
     */
    public void switchCamera() {
        try {
            if (peerClient != null) {
                peerClient.switchCamera();
                if (hasMultipleCameras()) {
                    if (frontCamera == 1) {
                        frontCamera = 0;
                        localRenderer.setMirror(false);
                    } else {
                        frontCamera = 1;
                        localRenderer.setMirror(true);
                    }
                }
            }
        } catch (Exception ex) {
            CallHelper.logException(ex);
        }
    }

    @Override
    public void onLocalDescription(SessionDescription sd) {

        try {
            localSdp = sd.description;
            AppConstants.logger.info("local sdp created\n");
            // Replaces one exact fmtp line for payload type 111 with a longer parameter list plus
            // ptime and maxptime lines. When the SDP lacks that exact text, replace leaves it
            // unchanged.
            localSdp = localSdp.replace("a=fmtp:111 minptime=10;useinbandfec=1",
                    "a=fmtp:111 maxplaybackrate=8000; sprop-maxcapturerate=8000;maxaveragebitrate=8000; stereo=1; sprop-stereo=1; useinbandfec=1; usedtx=1\na=ptime:60\na=maxptime:120");

            //change ptime based on preffered codec
            String preferredCodec = CallDatabase.getSetting("setings_preferred_audio_codec");
            // A null, empty or opus preference rewrites any "a=ptime:80" line to 60. Other codec
            // preferences keep the SDP as it is.
            if (preferredCodec == null || (preferredCodec.equals("") || preferredCodec.equals(CSConstants.PreferredAudioCodec.opus.name()))) {
                AppConstants.logger.info("removing ptime for opus which is 80");
                localSdp = localSdp.replace("a=ptime:80","a=ptime:60");
            } else {
                AppConstants.logger.info("not removing ptime for other codecs except opus");
            }

            AppConstants.logger.info(localSdp);
            if (outgoing) {
                AppConstants.logger.info("number to dial:" + peerNumber);
                AppConstants.logger.info("mycallid:" + callId);
                callSignaling.sendCallStart(peerNumber, 2, callId, localSdp, true, AppConstants.clock.now(), recording, callContext, callLocation);
            } else {
                callSignaling.sendCallAnswer(remoteNumberOriginal, 2, callId, localSdp, answerTime, recording, callContext, callLocation);
            }
        } catch (Exception ex) {
            CallHelper.logException(ex);
        }
    }

    @Override
    public synchronized void onIceCandidate(IceCandidate candidate) {
        try {
            AppConstants.logger.info("on Ice candidate:" + candidate.toString());
            if (candidate.toString().contains("srflx") || candidate.toString().contains("relay") || candidate.toString().contains("prflx")) {
                // Fields taken from the colon-split toString are best effort; the server URL is the
                // candidate's own. Any field that does not exist is sent as an empty string and does
                // not abort the candidate.
                String candidateFields[] = candidate.toString().split(":");
                String finalcandidate = candidate.sdp.trim();
                AppConstants.logger.info("candidate being sent:" + finalcandidate);
                CallSignaling signaling = new CallSignaling();

                // Both forms are queued before any send is attempted, so a candidate produced
                // while logged out is kept for the login response to send.
                pendingLocalCandidates.add(finalcandidate);
                JSONObject message = new JSONObject();
                message.put("candidate", finalcandidate);
                try {
                    message.put("sdpMid", candidateFields[0]);
                } catch (Exception e) {
                    message.put("sdpMid", "");
                }
                try {
                    message.put("sdpMLineIndex", candidateFields[1]);
                } catch (Exception e) {
                    message.put("sdpMLineIndex", "");
                }
                try {
                    message.put("serverUrl", candidate.serverUrl);
                } catch (Exception e) {
                    message.put("serverUrl", "");
                }

                JSONObject jsonmessage = new JSONObject();
                jsonmessage.put("ice", message);
                String strcandidateMessage = jsonmessage.toString();
                AppConstants.logger.info("MEssage:" + strcandidateMessage);
                pendingCandidateMessages.add(strcandidateMessage);

                // For incoming calls the first forwarded local candidate also applies the remote
                // candidates queued for this call, unless the timer already did.
                if (!outgoing) {
                    if (!finalcandidate.contains("typ relay")) {
                        AppConstants.logger.info("being sent test waiting for relay candidate");
                    }
                    if (!candidatesSent) {
                        candidatesSent = true;
                        AppConstants.logger.info("being sent setting candidates from callback");
                        flushIceCandidates();
                    }
                }
                // When logged in, everything queued is sent in one message, oldest first. For
                // example, if two candidates were queued while logged out and the login response
                // has not yet drained them, the next candidate sends all three together.
                if (CallDatabase.getSetting("setings_loginstatus").equals("1")) {
                    List<String> candidateslist = new ArrayList<>();
                    if (!pendingLocalCandidates.isEmpty()) {
                        while (!pendingLocalCandidates.isEmpty()) {
                            candidateslist.add(pendingLocalCandidates.getFirst());
                            pendingLocalCandidates.removeFirst();
                        }
                    }
                    List<String> candidateslist1 = new ArrayList<>();
                    if (!pendingCandidateMessages.isEmpty()) {
                        while (!pendingCandidateMessages.isEmpty()) {
                            candidateslist1.add(pendingCandidateMessages.getFirst());
                            pendingCandidateMessages.removeFirst();
                        }
                    }
                    if (outgoing) {
                        signaling.sendIceCandidates(peerNumber, candidateslist, 0, String.valueOf(callId), candidateslist1);
                    } else {
                        signaling.sendIceCandidates(remoteNumberOriginal, candidateslist, 0, String.valueOf(callId), candidateslist1);
                    }
                    candidateslist.clear();
                    candidateslist1.clear();
                } else {
                    // loginReady makes sure requestLogin runs only once per logged-out
                    // period. The login-success broadcast re-arms it.
                    if (loginReady) {
                        loginReady = false;
                        CallHelper.requestLogin();
                    }
                }
            }
        } catch (Exception ex) {
            CallHelper.logException(ex);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        AppConstants.logger.info("Ice candidate removed");
    }

    @Override
    public void onIceConnected() {
        AppConstants.logger.info("onIceConnected");
        iceDisconnected = false;
        iceConnected = true;
        noMediaHandler.removeCallbacks(noMediaTask);
        Intent returnIntent = new Intent(CSEvents.CSCALL_MEDIACONNECTED);
        returnIntent.putExtra("callid", callId);
        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(returnIntent);

        // View changes are posted to the main looper. Dragging is enabled only for outgoing calls
        // and only once, guarded by layoutApplied.
        if (CallDatabase.getIntSetting("setings_videocalldrag_enable") == 1) {
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (outgoing && layoutApplied == false) {
                            CallHelper.enableRendererDrag(localRenderer, remoteRenderer);
                            layoutApplied = true;
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onIceDisconnected() {
        iceDisconnected = true;
        AppConstants.logger.info("onIceDisconnected");
        noMediaHandler.postDelayed(noMediaTask, 30000);
        Intent returnIntent = new Intent(CSEvents.CSCALL_MEDIADISCONNECTED);
        returnIntent.putExtra("callid", callId);
        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(returnIntent);
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(String description) {
        AppConstants.logger.info("onIceConnection failure");
        if (!iceDisconnected) {
            noMediaHandler.postDelayed(noMediaTask, 30000);
            Intent returnIntent = new Intent(CSEvents.CSCALL_MEDIADISCONNECTED);
            returnIntent.putExtra("callid", callId);
            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(returnIntent);
        }
    }

    /**
     * Network errors are only logged. The call keeps running.
     */
    public void handleNetworkError(String actionName) {
        try {
            if (actionName.equals(CSEvents.CSCLIENT_NETWORKERROR)) {
                AppConstants.logger.info("CSCLIENT_NETWORKERROR receieved");
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Handles the peer's answer to an outgoing call. It applies the SDP as an ANSWER, stops the
     * ring timer, marks the call answered and restarts answerTime, so durations count from this
     * moment. Caller context and location are forwarded in the broadcast. Exceptions are swallowed
     * without logging.
     */
    public void onCallAnswered(String sdp, String context, Double lat, Double lng, String address) {
        try {
            AppConstants.logger.info("remote sdp created1\\n");
            AppConstants.logger.info(sdp.toString());
            SessionDescription remoteDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
            peerClient.setRemoteDescription(remoteDescription);
            noAnswerHandler.removeCallbacks(noAnswerTask);
            answered = true;
            answerTime = AppConstants.clock.now();
            Intent returnIntent = new Intent(CSEvents.CSCALL_CALLANSWERED);
            returnIntent.putExtra("callid", callId);
            returnIntent.putExtra("callcontext", context);
            returnIntent.putExtra("location_lat", lat);
            returnIntent.putExtra("location_lng", lng);
            returnIntent.putExtra("location_address", address);
            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(returnIntent);
        } catch (Exception ex) {

        }
    }

    /**
     * A new receiver replaces the field on each call, and the same instance is registered
     * separately for eleven actions. finishCall later unregisters it from all of them at once.
     */
    public void registerReceivers() {
        try {
            callEventReceiver = new CallEventReceiver();
            IntentFilter CSCLIENT_NETWORKERROR_Filter = new IntentFilter(CSEvents.CSCLIENT_NETWORKERROR);
            IntentFilter directAudioVideoCallStartRessuccess_Filter = new IntentFilter("directAudioVideoCallStartRessuccess");
            IntentFilter directAudioVideoCallAnswerReq_Filter = new IntentFilter("directAudioVideoCallAnswerReq");
            IntentFilter sendIceCandidatesInDirectAVCallReqsuccess_Filter = new IntentFilter("sendIceCandidatesInDirectAVCallReqsuccess");
            IntentFilter directAudioVideoCallAnswerRessuccess_Filter = new IntentFilter("directAudioVideoCallAnswerRessuccess");
            IntentFilter directAudioVideoCallEndReq_Filter = new IntentFilter("directAudioVideoCallEndReq");
            IntentFilter directAudioVideoCallStartResfailure_filter = new IntentFilter("directAudioVideoCallStartResfailure");
            IntentFilter CSCLIENT_LOGIN_RESPONSE_filter = new IntentFilter(CSEvents.CSCLIENT_LOGIN_RESPONSE);
            IntentFilter remote_hold_filter = new IntentFilter(CallActions.ACTION_REMOTE_HOLD);
            IntentFilter local_hold_filter = new IntentFilter(CallActions.ACTION_LOCAL_HOLD);
            IntentFilter directAudioVideoCallAnswerResfailure_filter = new IntentFilter("directAudioVideoCallAnswerResfailure");
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(callEventReceiver, CSCLIENT_NETWORKERROR_Filter);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(callEventReceiver, directAudioVideoCallStartRessuccess_Filter);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(callEventReceiver, directAudioVideoCallAnswerReq_Filter);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(callEventReceiver, sendIceCandidatesInDirectAVCallReqsuccess_Filter);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(callEventReceiver, directAudioVideoCallEndReq_Filter);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(callEventReceiver, directAudioVideoCallStartResfailure_filter);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(callEventReceiver, directAudioVideoCallAnswerRessuccess_Filter);

            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(callEventReceiver, CSCLIENT_LOGIN_RESPONSE_filter);

            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(callEventReceiver, remote_hold_filter);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(callEventReceiver, local_hold_filter);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(callEventReceiver, directAudioVideoCallAnswerResfailure_filter);

        } catch (Exception ex) {

        }
    }

    /**
     * For outgoing calls the stored peer and this call's own id are used. For incoming calls the
     * arguments are used, and peerNumber and callId are overwritten with them. The params holding peer
     * and id are what the incoming-unanswered branch of finishCall writes to the call log.
     */
    public boolean endCallWithCode(String remoteNumber, String callId, int errorCode, String errorString) {
        try {
            if(outgoing) {
                callSignaling.sendCallEnd(peerNumber, 2, this.callId, AppConstants.clock.now(), errorCode, errorString, callContext, callLocation);
            } else {
                this.peerNumber = remoteNumber;
                this.callId = callId;
                callSignaling.sendCallEnd(peerNumber, 2, callId, AppConstants.clock.now(), errorCode, errorString, callContext, callLocation);
            }
            List<String> params = new ArrayList<>();
            params.add(peerNumber);
            params.add(callId);

            // Ends with "UserTerminated" whatever the error code. That closes the peer connection
            // with the true flag and, for an unanswered incoming call, creates its log row.
            finishCall("UserTerminated", params);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Each nested try limits a failure to its own stage, so later stages still run. The order is:
     * receiver and timers, audio and recording, peer close, call log by end reason, renderer and
     * EGL release, then the shared call registries. Exceptions are swallowed at every level.
     */
    public void finishCall(final String callEndString, List<String> params) {
        try {
            try {
                try {
                    try {
                        // A failure here skips only the remaining timer removals in this block.
                        // The audio and recording teardown below still runs.
                        LocalBroadcastManager.getInstance(CACommonService.appContext).unregisterReceiver(callEventReceiver);
                        noAnswerHandler.removeCallbacks(noAnswerTask);
                        noMediaHandler.removeCallbacks(noMediaTask);
                        candidateHandler.removeCallbacks(candidateTimer);
                    } catch (Exception e) {

                    }


                    CallHelper.onCallEnded();
                    if (audioManager != null) {
                        audioManager.setAudioMode(AudioManager.MODE_NORMAL);
                        audioManager.stop();
                    }
                    speakerOn = false;
                    // Mode 4 is passed with empty name fields, the same call that the start path
                    // makes with modes 3 and 5.
                    CallHelper.handleCallRecording(peerClient, 4, callId, "", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                AppConstants.logger.info("Yes closing reason:" + callEndString);
                // Only a "UserTerminated" end closes the peer connection with the true flag.
                if (callEndString.equals("UserTerminated")) {
                    peerClient.close(callId, true);
                } else {
                    peerClient.close(callId, false);
                }

            } catch (Exception e) {

            }


            String callType = "0";
            long currentTime = AppConstants.clock.now();
            // Seconds are truncated, so a 65,900 ms difference gives "65". This value counts from
            // callStartTime and is only logged. The branches below recompute from answerTime.
            long diff = currentTime - callStartTime;
            String durationStr = String.valueOf(diff / 1000L);
            AppConstants.logger.info("difference in sec duration:" + durationStr);
            AppConstants.logger.info("destinationnumbettocall:" + peerNumber);

            // A remote end of an answered call stores seconds since answerTime in the row found by
            // callStartTime. An unanswered call stores "0".
            if (callEndString.equals(CSEvents.CSCALL_CALLENDED)) {
                if (answered) {
                    diff = currentTime - answerTime;
                    durationStr = String.valueOf(diff / 1000L);
                    CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", durationStr);
                } else {
                    CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", "0");
                }
            } else if (callEndString.equals(CSEvents.CSCALL_NOANSWER)) {
                CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", "0");

                Intent returnIntent = new Intent(CSEvents.CSCALL_NOANSWER);
                returnIntent.putExtra("callid", callId);
                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(returnIntent);

            } else if (callEndString.equals("UserTerminated")) {

                if (answered) {
                    diff = currentTime - answerTime;
                    durationStr = String.valueOf(diff / 1000L);
                    CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", durationStr);
                } else {
                    if (outgoing) {
                        CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", "0");

                    } else {
                        // An unanswered incoming call has no row yet. It gets one timed now, named
                        // from the contacts or "Unknown".
                        callStartTime = AppConstants.clock.now();
                        String name = "";
                        Cursor contactCursor = CallDatabase.getContactByNumber(params.get(0));
                        if (contactCursor.getCount() > 0) {
                            contactCursor.moveToNext();
                            name = contactCursor.getString(contactCursor.getColumnIndexOrThrow("contact_name"));
                        }
                        contactCursor.close();

                        if (name.equals("")) {
                            name = "Unknown";
                        }
                        CallDatabase.insertCallLog(name, params.get(0), "INCOMING VIDEO CALL", callStartTime,
                                "0", "", params.get(1));
                        // Copies this side's context and location into the new row, then moves the
                        // caller's entries from the shared maps into it and removes them from the
                        // maps.
                        CallDatabase.updateCallLogByCallId(callId, "callog_calle_context_message", callContext);
                        CallDatabase.updateCallLogByCallId(callId, "callog_calle_location", callLocation);
                        if (AppConstants.callerContextMessages.containsKey(callId)) {
                            CallDatabase.updateCallLogByCallId(callId, "callog_caller_context_message", AppConstants.callerContextMessages.get(callId));
                            AppConstants.callerContextMessages.remove(callId);
                        }
                        if (AppConstants.callerLocations.containsKey(callId)) {
                            CallDatabase.updateCallLogByCallId(callId, "callog_caller_location", AppConstants.callerLocations.get(callId));
                            AppConstants.callerLocations.remove(callId);
                        }

                        Intent returnIntent = new Intent(CSEvents.CSCALL_CALLLOGUPDATED);
                        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(returnIntent);
                    }
                }
            } else if (callEndString.equals(CSEvents.CSCALL_NOMEDIA)) {
                if (answered) {
                    diff = currentTime - answerTime;
                    durationStr = String.valueOf(diff / 1000L);
                    CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", durationStr);
                } else {
                    CallDatabase.updateCallLogByTime(callStartTime, "calllog_duration", "0");
                }
                Intent returnIntent = new Intent(CSEvents.CSCALL_NOMEDIA);
                returnIntent.putExtra("callid", callId);
                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(returnIntent);
            }

            // Renderers are released before the EGL context they were initialised with.
            localRenderer.release();
            remoteRenderer.release();
            eglBase.release();


            recording = false;
            // Sent for every end reason, so the incoming unanswered case broadcasts the call log
            // update twice.
            Intent returnIntent = new Intent(CSEvents.CSCALL_CALLLOGUPDATED);
            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(returnIntent);
            // Removes this call from both shared registries of active calls.
            AppConstants.activeCalls.remove(callId);
            if (AppConstants.activeCallIds.contains(callId)) {
                AppConstants.activeCallIds.remove(callId);
            }
            // Stored call data is cleared only when ICE never connected.
            if(!iceConnected){
                CallDatabase.clearCallData(callId);
            }
            outgoing = false;
        } catch (Exception e) {

        }
    }

    /**
     * Uses the Camera1 enumerator. With two or more devices it takes the second name, with one it
     * takes the first, and with none or on failure it returns null.
     */
    public VideoCapturer createCameraCapturer() {
        VideoCapturer capturer = null;
        try {

            final String[] deviceNames = new Camera1Enumerator(false).getDeviceNames();
            if (deviceNames.length > 1) {
                capturer = new Camera1Enumerator(false).createCapturer(deviceNames[1], null);
            } else if (deviceNames.length == 1) {
                capturer = new Camera1Enumerator(false).createCapturer(deviceNames[0], null);
            }

        } catch (Exception ex) {
            CallHelper.logException(ex);
        }
        return capturer;
    }

    /**
     * Returns true only when more than one camera is enumerated. Any enumeration failure counts as
     * a single camera.
     */
    private boolean hasMultipleCameras() {
        boolean hasMultipleCameras = false;
        try {
            // Camera2 is not used on the SM-G531F model
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Build.MODEL.equals("SM-G531F")) {
                if (new Camera2Enumerator(CACommonService.appContext).getDeviceNames().length > 1) {
                    hasMultipleCameras = true;
                }
            } else if (new Camera1Enumerator(false).getDeviceNames().length > 1) {
                hasMultipleCameras = true;
            }

        } catch (Exception ex) {
            CallHelper.logException(ex);
            hasMultipleCameras = false;
        }
        return hasMultipleCameras;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private DisplayMetrics getRealDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) CACommonService.appContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

        return displayMetrics;
    }

    /**
     * Scans the shared list of queued remote candidates and applies each entry for this call. The
     * "ice" value is read as text and parsed again, and its "candidate" string is added with an
     * empty sdpMid and index 0. Entries whose parsing fails are still removed. Removal happens
     * after the loop so indices do not shift while iterating.
     */
    public void flushIceCandidates() {
        try {
            if (!AppConstants.incallicecandidates.isEmpty()) {
                List<IceCandidateEntry> temptoremove = new ArrayList<>();
                AppConstants.logger.info("CoreApis.incallicecandidates.size()" + AppConstants.incallicecandidates.size());
                for (int i = 0; i < AppConstants.incallicecandidates.size(); i++) {
                    IceCandidateEntry candidate = AppConstants.incallicecandidates.get(i);
                    AppConstants.logger.info("CoreApis.incallicecandidates my callid:" + callId);
                    AppConstants.logger.info("CoreApis.incallicecandidates my ice callid:" + candidate.getCallId());
                    AppConstants.logger.info("CoreApis.incallicecandidates my ice candidate:" + candidate.getCandidate());
                    if (candidate.getCallId().equals(callId)) {
                        AppConstants.logger.info("adding candidate:" + candidate.getCandidate());
                        try {
                            AppConstants.logger.info("candidate being receieved:" + candidate.getCandidate());
                            JSONObject InfocandidateMessage = new JSONObject(candidate.getCandidate());
                            String iceJson = InfocandidateMessage.getString("ice");
                            AppConstants.logger.info("finalcandidate str1:" + iceJson);

                            JSONObject InfoMessageObject = new JSONObject(iceJson);

                            String finalcandidate = InfoMessageObject.getString("candidate");
                            AppConstants.logger.info("finalcandidate:" + finalcandidate);
                            peerClient.addRemoteIceCandidate(new IceCandidate("", 0, finalcandidate));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        temptoremove.add(AppConstants.incallicecandidates.get(i));
                    }
                }
                AppConstants.logger.info("removing candidate size:" + temptoremove.size());
                for (IceCandidateEntry item : temptoremove) {
                    AppConstants.incallicecandidates.remove(item);
                }
                temptoremove.clear();
                AppConstants.logger.info("CoreApis.incallicecandidates.size() here:" + AppConstants.incallicecandidates.size());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Flips between layouts 0 and 1. Nothing here checks that peerClient exists.
     */
    public void toggleLayout() {
        if (layoutIndex == 0) {
            layoutIndex = 1;
        } else {
            layoutIndex = 0;
        }
        peerClient.switchLayouts(layoutIndex);
    }

    /**
     * Dispatches on the intent action. Every branch except network error and login response acts
     * only when the "callid" extra equals this call's id. An intent without that extra throws and
     * is ignored by the outer catch.
     */
    public class CallEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AppConstants.logger.info("Yes Something receieved in RecentReceiver");
                if (intent.getAction().equals(CSEvents.CSCLIENT_NETWORKERROR)) {
                    handleNetworkError(CSEvents.CSCLIENT_NETWORKERROR);
                } else if (intent.getAction().equals("directAudioVideoCallStartRessuccess")) {
                    // A successful call start reapplies the Bluetooth, wired headset, speaker
                    // routing priority.
                    if (intent.getStringExtra("callid").equals(callId)) {
                        if (audioManager != null) {
                            if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.BLUETOOTH)) {
                                audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.BLUETOOTH);
                            } else if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.WIRED_HEADSET)) {
                                audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.WIRED_HEADSET);
                            } else {
                                audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                                speakerOn = true;
                            }
                        } else {
                            AppConstants.logger.info("YES audioManager is null");
                        }
                    }
                } else if (intent.getAction().equals("directAudioVideoCallStartResfailure")) {
                    if (intent.getStringExtra("callid").equals(callId)) {
                        // Start failure marks this call's row as a failed outgoing video call.
                        CallDatabase.updateCallLogType(callId, AppConstants.clock.now(), "FAILED_OUTGOING VIDEO CALL", 0);
                    }
                } else if (intent.getAction().equals("directAudioVideoCallAnswerReq")) {
                    if (intent.getStringExtra("callid").equals(callId)) {
                        String myNumber = CallDatabase.getSetting("setings_phoneNumber");
                        // The answer is applied only when it is addressed to this device's stored
                        // number. Missing location extras default to 0.
                        if (intent.getStringExtra("dstnumber").equals(myNumber)) {
                            onCallAnswered(intent.getStringExtra("sdp"), intent.getStringExtra("callcontext"), intent.getDoubleExtra("location_lat", 0), intent.getDoubleExtra("location_lng", 0), intent.getStringExtra("location_address"));
                        }
                    }
                } else if (intent.getAction().equals("directAudioVideoCallAnswerRessuccess")) {
                    // A successful answer response inserts the incoming row. callStartTime is
                    // reset to the row's time, so later duration updates by time find it. Context
                    // and location are copied as in finishCall.
                    if (intent.getStringExtra("callid").equals(callId)) {
                        String name = "";
                        Cursor contactCursor = CallDatabase.getContactByNumber(peerNumber);
                        if (contactCursor.getCount() > 0) {
                            contactCursor.moveToNext();
                            name = contactCursor.getString(contactCursor.getColumnIndexOrThrow("contact_name"));
                        }
                        contactCursor.close();
                        if (name.equals("")) {
                            name = "Unknown";
                        }
                        callStartTime = AppConstants.clock.now();

                        CallDatabase.insertCallLog(name, peerNumber, "INCOMING VIDEO CALL", callStartTime,
                                "0", "", String.valueOf(callId));
                        CallDatabase.updateCallLogByCallId(callId, "callog_calle_context_message", callContext);
                        CallDatabase.updateCallLogByCallId(callId, "callog_calle_location", callLocation);
                        if (AppConstants.callerContextMessages.containsKey(callId)) {
                            CallDatabase.updateCallLogByCallId(callId, "callog_caller_context_message", AppConstants.callerContextMessages.get(callId));
                            AppConstants.callerContextMessages.remove(callId);
                        }
                        if (AppConstants.callerLocations.containsKey(callId)) {
                            CallDatabase.updateCallLogByCallId(callId, "callog_caller_location", AppConstants.callerLocations.get(callId));
                            AppConstants.callerLocations.remove(callId);
                        }

                    }
                } else if (intent.getAction().equals("directAudioVideoCallAnswerResfailure")) {
                    if (intent.getStringExtra("callid").equals(callId)) {

                        // Answer failure marks this call's row as a failed incoming video call.
                        CallDatabase.updateCallLogType(callId, AppConstants.clock.now(), "FAILED_INCOMING VIDEO CALL", 0);

                    }
                } else if (intent.getAction().equals("directAudioVideoCallEndReq")) {
                    if (intent.getStringExtra("callid").equals(callId)) {
                        if (callId.equals(intent.getStringExtra("callid"))) {
                            List<String> params = new ArrayList<>();
                            // A remote end finishes with CSCALL_CALLENDED, a branch that does not
                            // read params, so an empty list is enough.
                            finishCall(CSEvents.CSCALL_CALLENDED, params);
                        }
                    }
                } else if (intent.getAction().equals(CallActions.ACTION_LOCAL_HOLD)) {
                    if (intent.getStringExtra("callid").equals(callId)) {
                        // Local hold only records the flag. The tracks are left alone, so later
                        // remote hold changes do not touch them.
                        localHold = intent.getBooleanExtra("hold", false);
                    }
                } else if (intent.getAction().equals(CallActions.ACTION_REMOTE_HOLD)) {
                    if (intent.getStringExtra("callid").equals(callId)) {
                        // While there is no local hold, the tracks follow the remote hold through
                        // the hold override. For example, if audio was muted by the user, holding
                        // then unholding calls setAudioEnabled(true, true), which restores
                        // audioEnabled false, so the track stays muted.
                        remoteHold = intent.getBooleanExtra("hold", false);
                        if (!localHold) {
                            setAudioEnabled(!remoteHold, true);
                            setVideoEnabled(!remoteHold, true);
                        }

                        // Echoes the remote hold state to the peer and broadcasts it with
                        // isremotehold true.
                        callSignaling.sendHoldState(peerNumber, CallType.E_VIDEOCALL, callId, remoteHold);
                        //send broadcast events
                        Intent returnIntent = new Intent(CSEvents.CSCALL_HOLD_UNHOLD_RESPONSE);
                        returnIntent.putExtra("RESULT", "success");
                        returnIntent.putExtra("destnumber", peerNumber);
                        returnIntent.putExtra("callid", callId);
                        returnIntent.putExtra("hold", remoteHold);
                        returnIntent.putExtra("isremotehold", true);
                        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(returnIntent);
                    }
                } else if (intent.getAction().equals("sendIceCandidatesInDirectAVCallReqsuccess")) {
                    if (intent.getStringExtra("callid").equals(callId)) {
                        // Once candidate sending succeeds, the remote candidates queued for this
                        // call are applied.
                        flushIceCandidates();
                    }
                } else if (intent.getAction().equals(CSEvents.CSCLIENT_LOGIN_RESPONSE)) {

                    // A successful login re-arms the login request. Candidates queued while logged
                    // out are drained under the same lock as onIceCandidate.
                    if (intent.getStringExtra("RESULT").equals("success")) {
                        loginReady = true;
                        List<String> candidateslist = new ArrayList<>();
                        List<String> candidateslist1 = new ArrayList<>();
                        // onIceCandidate adds to and drains the same queues on the peer connection thread
                        synchronized (VideoCallManager.this) {
                            if (!pendingLocalCandidates.isEmpty()) {
                                while (!pendingLocalCandidates.isEmpty()) {
                                    candidateslist.add(pendingLocalCandidates.getFirst());
                                    pendingLocalCandidates.removeFirst();
                                }
                            }
                            if (!pendingCandidateMessages.isEmpty()) {
                                while (!pendingCandidateMessages.isEmpty()) {
                                    candidateslist1.add(pendingCandidateMessages.getFirst());
                                    pendingCandidateMessages.removeFirst();
                                }
                            }
                        }
                        // A send happens only when candidate strings were queued. The JSON list
                        // was drained in the same pass, so both are sent together.
                        if (!candidateslist.isEmpty()) {
                            AppConstants.logger.info("Yes candidates sent after switching");
                            if (outgoing) {
                                callSignaling.sendIceCandidates(peerNumber, candidateslist, 0, String.valueOf(callId), candidateslist1);
                            } else {
                                callSignaling.sendIceCandidates(remoteNumberOriginal, candidateslist, 0, String.valueOf(callId), candidateslist1);
                            }
                            candidateslist.clear();
                            candidateslist1.clear();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

}
