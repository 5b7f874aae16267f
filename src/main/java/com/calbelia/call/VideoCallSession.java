/*
 * Runs one WebRTC video call from setup to teardown. It builds the peer connection on a worker
 * thread, exchanges SDP offers, answers and ICE candidates with the remote side through
 * AccountSync, arms timers for missing answers and lost media, and records the call in the call
 * log. startCall must run first: it sets the renderers, EGL context, audio manager, timers and the
 * broadcast receiver that every later method depends on. Local media events arrive through the
 * PeerConnectionEvents callbacks, while remote signaling arrives as local broadcasts handled by
 * CallEventReceiver. The no-answer, no-media, user-terminate and remote-end paths all finish in
 * endCall, which cancels timers, unregisters the receiver, writes the duration and releases the
 * renderers.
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
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ca.Utils.CSConstants;
import com.ca.Utils.CSEvents;
import com.ca.views.CSPercentFrameLayout;
import com.ca.views.CSSurfaceViewRenderer;
import com.calbelia.services.CACommonService;
import com.calbelia.common.AccountSync;
import com.calbelia.common.AppHelper;
import com.calbelia.model.IceCandidateRecord;
import com.calbelia.db.CallDatabase;
import com.calbelia.state.AppState;
import com.calbelia.state.CallActions;
import com.calbelia.protocol.types.CallType;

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
 * Implements the peer connection event interface so that PeerConnectionClient reports SDP,
 * candidates and ICE state changes back into this instance.
 */
public class VideoCallSession implements PeerConnectionClient.PeerConnectionEvents
{

    /**
     * Decided once inside startCall's worker thread, sent with the call start or answer message,
     * and reset to false by endCall.
     */
    public boolean isCallRecording = false;

    PeerConnectionClient peerConnectionClient;

    public boolean audioEnabled = true;
    public boolean videoEnabled = true;


    /**
     * A value of 1 goes with a mirrored local preview and 0 with an unmirrored one; switchCamera
     * flips it only on devices with more than one camera.
     */
    int cameraFacing = 1;
    EglBase eglBase = null;
    public String remoteNumber = "";
    public boolean remoteHold = false;
    public boolean localHold = false;
    /**
     * Set by onIceDisconnected and cleared by onIceConnected; onPeerConnectionError checks it so
     * it does not re-arm the no-media timer or re-broadcast after a disconnect was already
     * reported.
     */
    boolean iceDisconnected = false;
    /**
     * Once true it stays true, and endCall then keeps the stored call data instead of clearing it.
     */
    boolean iceConnected = false;
    /**
     * Allows only one login request while candidates wait for login; the receiver sets it back to
     * true on a successful login response.
     */
    boolean loginReady = true;
    /**
     * Makes the remote-candidate flush for incoming calls happen once, whether it is triggered by
     * the candidate timer or by the first local candidate.
     */
    boolean candidatesSent = false;

    public VideoCapturer videoCapturer = null ;
    int pendingCount = 0;
    int timerIntervalMs2 = 0;
    /**
     * Acts as the key that endCall passes to updateCallLogByTime, so it must equal the timestamp
     * used when the log row was inserted.
     */
    long callStartTime = 0;
    /**
     * Base for the logged duration when the call was answered; it is reset in onRemoteAnswer for
     * outgoing calls.
     */
    long callAnswerTime = 0;
    final Handler unusedHandler = new Handler();
    /**
     * Handler() binds to the Looper of the thread that constructs this object, so the session must
     * be created on a thread that has a Looper, and the timer tasks run on that thread.
     */
    final Handler noAnswerHandler = new Handler();
    final Handler noMediaHandler = new Handler();
    final Handler candidateHandler = new Handler();


    AccountSync signalingApi = new AccountSync();
    Random random = new Random();
    List<IceCandidate> localIceCandidates = new ArrayList<IceCandidate>();
    List<IceCandidate> remoteIceCandidates = new ArrayList<IceCandidate>();
    List<String> pendingDirectCandidates = new ArrayList<String>();
    AppRTCAudioManager audioManager = null;
    boolean useRealMetrics = false;
    String callId = "";

    boolean holdEnabled = true;
    PeerConnectionClient.PeerConnectionParameters peerParams;

    String localSdp = "";
    /**
     * Paired FIFO queues: one holds the raw candidate lines and the other holds the JSON messages
     * built from them. Both are drained together when the candidates are sent.
     */
    LinkedList<String> pendingLocalCandidates = new LinkedList<String>();
    LinkedList<String> pendingMessages = new LinkedList<String>();

    RendererCommon.ScalingType localScalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    RendererCommon.ScalingType remoteScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    /**
     * Tick length for the no-answer task. At 1000 ms, the 50-tick limit ends an unanswered call
     * after about 50 seconds.
     */
    int timerIntervalMs=1000;
    boolean speakerAllowed = true ;
    boolean speakerOn = false ;
    boolean callAnswered = false;
    public boolean isOutgoing = false;
    public boolean callRendered = false;
    public String remoteAddress = "";
    /**
     * Alternates between 0 and 1 on each swapLayouts call.
     */
    int layoutIndex = 0;
    Runnable candidateTimer;
    boolean switchPending = false;
    public CSSurfaceViewRenderer    localRenderer=null;
    public CSSurfaceViewRenderer  remoteRenderer=null;
    Runnable noAnswerTask;
    Runnable noMediaTask;
    /**
     * registerReceivers replaces this instance, so the one unregistered in endCall is always the
     * most recently registered receiver.
     */
    CallEventReceiver receiver = new CallEventReceiver();

    public VideoCallSession()
    {

    }
    /**
     * Returns whatever AppHelper.handleCallRecording reports for the given record type. It returns
     * false when the peer connection does not exist yet or when the helper throws.
     */
    public boolean toggleRecording(int recordType)
    {

        boolean isrecording=false;
        try
        {
            if(peerConnectionClient!=null)
                isrecording=AppHelper.handleCallRecording(peerConnectionClient,recordType,callId,"Video_",remoteNumber);
            else
                isrecording=false;
        }
        catch(Exception e)
        {
            AppHelper.logException(e);
        }
        return isrecording;

    }




    /**
     * With updateCoreApis false, the value is a user choice: it is stored and applied. With it
     * true, used for hold handling, enabling restores the stored user choice and disabling forces
     * audio off without changing that choice. For example, if the user muted (audioEnabled false)
     * and a remote unhold calls setAudioEnabled(true, true), audio stays off.
     */
    public void setAudioEnabled(boolean audioEnabled,boolean updateCoreApis)
    {
        try {

            if (peerConnectionClient != null) {
                if (!updateCoreApis) {
                    this.audioEnabled = audioEnabled;
                    peerConnectionClient.setAudioEnabled(audioEnabled);
                } else {
                    if (audioEnabled)
                        peerConnectionClient.setAudioEnabled(this.audioEnabled);
                    else
                        peerConnectionClient.setAudioEnabled(audioEnabled);
                }

            }
        }catch(Exception e)
        {
            AppHelper.logException(e);
        }
    }

    /**
     * Follows the same stored-choice rule as setAudioEnabled. updateCoreApis is also passed
     * through as the second argument of setVideoEnabled1, and the requested value is passed as the
     * third.
     */
    public void setVideoEnabled(boolean videoEnabled,boolean updateCoreApis)
    {
        try {

            if (peerConnectionClient != null) {
                if (!updateCoreApis) {
                    this.videoEnabled = videoEnabled;
                    peerConnectionClient.setVideoEnabled1(videoEnabled,false,videoEnabled);
                } else {
                    if (videoEnabled)
                        peerConnectionClient.setVideoEnabled1(this.videoEnabled,true,videoEnabled);
                    else
                        peerConnectionClient.setVideoEnabled1(videoEnabled,true,videoEnabled);
                }
            }
        }catch(Exception e)
        {
            AppHelper.logException(e);
        }
    }
    /**
     * Does nothing unless both the peer connection and the audio manager exist. When turning the
     * speaker off, it routes to the first available device in the order Bluetooth, wired headset,
     * earpiece. If none of these is listed, the device is left as is, but speakerOn still becomes
     * false.
     */
    public void setSpeakerphone(boolean enable)
    {
        try {

            if (peerConnectionClient != null && audioManager != null) {

                if (enable) {
                    speakerOn = true;
                    audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);

                } else {
                    speakerOn = false;
                    if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.BLUETOOTH))
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.BLUETOOTH);
                    else if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.WIRED_HEADSET))
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.WIRED_HEADSET);
                    else if (audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.EARPIECE))
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);

                }
            }
        }catch(Exception e)
        {
            AppHelper.logException(e);
        }

    }
    /**
     * The client switches camera on every call, but cameraFacing and the preview mirror change
     * only when more than one camera is reported, so single-camera devices keep their current
     * mirror setting.
     */
    public void switchCamera()
    {
        try {

            if (peerConnectionClient != null) {
                peerConnectionClient.switchCamera();
                if( hasMultipleCameras() ) {
                    if (cameraFacing == 1) {
                        cameraFacing = 0;
                        this.localRenderer.setMirror(false);


                    } else {
                        cameraFacing = 1;
                        this.localRenderer.setMirror(true);

                    }
                }
            }
        }catch(Exception e) {
            AppHelper.logException(e);
        }
    }
    /**
     * Must be called once per session, before any other method, with renderers that are not yet
     * initialised. The quick setup runs on the calling thread, and peer connection creation plus
     * offer or answer creation run on a separate thread.
     */
    public void startCall(boolean isOutgoing, String remoteNumber, final String destinationnumbertocall,final String inComingSdp,final String callId,CSSurfaceViewRenderer localRenderer,CSSurfaceViewRenderer remoteRenderer) {

        try{

            this.localRenderer=localRenderer;
            this.remoteRenderer=remoteRenderer;
            // These are static fields, so they hold the renderer and call id of the most recently
            // started session.
            CSPercentFrameLayout.localRender = localRenderer;
            CSPercentFrameLayout.callid = callId;
            AppState.logger.info("video call init");
            // This single EGL context is shared by both renderers and by the PeerConnectionClient
            // created on the worker thread.
            eglBase = EglBase.create();

            // Both timestamps start at the same instant. For outgoing calls, onRemoteAnswer later
            // moves the answer time; for incoming calls it stays equal to the start time.
            callStartTime = AppState.clock.now();
            callAnswerTime = AppState.clock.now();

            this.callId = callId;
            this.isOutgoing = isOutgoing;
            this.remoteAddress = remoteNumber;
            // Receivers are registered before any signaling goes out, so that start, answer and
            // candidate responses for this call are not missed.
            registerReceivers();

            // An outgoing call dials the destination number. An incoming session is created when
            // the call is already being answered, so callAnswered is set to true at once.
            if(isOutgoing)
                this.remoteNumber = destinationnumbertocall;
            else
            {
                this.remoteNumber = remoteNumber;
                this.callAnswered = true;
                AppState.logger.info("remote sdp receieved in incoming\\n");
            }

            // Speaker output is the default route for video calls; setSpeakerphone and the
            // start-success broadcast can change it later.
            audioManager = new AppRTCAudioManager(CACommonService.appContext);
            if(audioManager!=null) {
                audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                speakerOn = true;
            }
            else
                AppState.logger.info("YES audioManager is null");



                if( hasMultipleCameras() )
                {
                    cameraFacing=1;
                    localRenderer.setMirror(true);
                }
                else
                {
                    cameraFacing=0;
                    localRenderer.setMirror(false);
                }

            // Both renderers must be initialised with the shared EGL context before the worker
            // thread hands them to createPeerConnection.
            localRenderer.init(eglBase.getEglBaseContext(), null);
            remoteRenderer.init(eglBase.getEglBaseContext(), null);

            // ends the call with "NoAnswer" after 50 timer ticks
            this.noAnswerTask = new Runnable() {
                int ticks = 0;

                @Override
                public void run() {
                    // Reposts itself before counting, so it keeps ticking until removeCallbacks
                    // cancels it. endCall does that, so the repost made on the 50th tick never
                    // runs.
                    noAnswerHandler.postDelayed(this, timerIntervalMs);
                    ticks++;
                    if (ticks >= 50) {
                        // Reads the remoteNumber field when the timer fires, not when the call
                        // starts, and signals code 487 with reason "NoAnswer" before ending
                        // locally.
                        signalingApi.sendCallEnd(VideoCallSession.this.remoteNumber, 2, callId,AppState.clock.now(),487,"NoAnswer");
                        List<String> noanswerList = new ArrayList<String>();

                        endCall(CSEvents.CSCALL_NOANSWER, noanswerList);
                    }




                }
            };
            noAnswerHandler.postDelayed(noAnswerTask, timerIntervalMs);

            // Not posted here. onIceDisconnected and onPeerConnectionError arm it with a 30 second
            // delay, and onIceConnected cancels it. The end message goes to the dialed number for
            // outgoing calls and to the caller's address for incoming ones.
            this.noMediaTask = new Runnable() {

                @Override
                public void run() {
                    noMediaHandler.removeCallbacks(noMediaTask);
                    if(VideoCallSession.this.isOutgoing)
                    signalingApi.sendCallEnd(VideoCallSession.this.remoteNumber, 2, callId,AppState.clock.now(),415,"NoMedia");
                    else
                        signalingApi.sendCallEnd(remoteAddress, 2, callId,AppState.clock.now(),415,"NoMedia");

                    List<String> noanswerList = new ArrayList<String>();
                    endCall(CSEvents.CSCALL_NOMEDIA, noanswerList);



                }
            };
            // Database reads, factory creation and peer connection setup run here, away from the
            // thread that called startCall.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // These defaults survive only if a lookup throws before the value is assigned.
                    // Empty settings are normalised after the try block.
                    String preferedaudiocodec = "OPUS";
                    String preferedvideocodec = "VP8";
                    int preferedwidth = 320;
                    int preferedheight = 240;

                    try {
                        preferedaudiocodec = CallDatabase.getMediaSetting("mediasettings_prefaudiocodec");
                        preferedvideocodec = CallDatabase.getMediaSetting("mediasettings_prefvideocodec");
                        String str_preferedwidth = CallDatabase.getMediaSetting("mediasettings_prefvideowidth");
                        String str_preferedheight = CallDatabase.getMediaSetting("mediasettings_prefvideolength");

                        // If parseInt throws, the catch swallows it and every later value keeps
                        // its default. For example, a width of "abc" leaves 320x240 and the height
                        // setting is never read.
                        if (str_preferedwidth.equals("")) {
                            preferedwidth = 0;
                        } else {

                            preferedwidth = Integer.parseInt(str_preferedwidth);
                        }

                        if (str_preferedheight.equals("")) {
                            preferedheight = 0;
                        } else {

                            preferedheight = Integer.parseInt(str_preferedheight);
                        }


                    } catch (Exception e) {

                    }



                    if(preferedaudiocodec.equals(""))
                        preferedaudiocodec = "OPUS";

                    if(preferedvideocodec.equals(""))
                        preferedvideocodec = "VP8";



                    // A missing width or height resets both. For example, a width of "640" with an
                    // empty height gives 0 for height, so the call uses 320x240.
                    if (preferedwidth == 0 || preferedheight == 0) {
                        preferedwidth = 320;
                        preferedheight = 240;
                    }

                    // Only when useRealMetrics is set on API 21 or later does the full physical
                    // screen size replace the stored preference.
                    if (Build.VERSION.SDK_INT >= 21 && useRealMetrics) {
                        DisplayMetrics displayMetrics = getRealDisplayMetrics();

                        preferedwidth = displayMetrics.widthPixels;
                        preferedheight = displayMetrics.heightPixels;

                    }



                    AppState.logger.info("My preferedwidth:" + preferedaudiocodec);
                    AppState.logger.info("My preferedheight:" + preferedvideocodec);
                    AppState.logger.info("My preferedwidth:" + preferedwidth);
                    AppState.logger.info("My preferedheight:" + preferedheight);

                    // The chosen width, height and codec names are placed in their positional
                    // slots; every other flag and number is fixed.
                    peerParams = new PeerConnectionClient.PeerConnectionParameters(
                            true, false, false,preferedwidth,preferedheight,15,1000,preferedvideocodec,true,false,16,preferedaudiocodec,false,false,false,false,false,false,true,false,false,true,null);



                        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

                        // From here on, the client reports events into this session, so callbacks
                        // such as onLocalDescription can arrive on other threads.
                        peerConnectionClient = new PeerConnectionClient(CACommonService.appContext,eglBase, peerParams, VideoCallSession.this,callId);


                        // The factory must exist before createPeerConnection is called below.
                        peerConnectionClient.createPeerConnectionFactory(options);


                    // May be null when no camera is found or enumeration fails.
                    videoCapturer = createVideoCapturer();

                        peerConnectionClient.createPeerConnection(localRenderer, remoteRenderer, videoCapturer,null);

                    try{

                        // A record option stored for this call id is used once and then removed.
                        // RECORD sets the flag, DONTRECORD clears it, and any other value leaves
                        // it unchanged. With no stored option, handleCallRecording with type 3
                        // decides.
                        if(AppState.callRecordOptions.containsKey(callId))
                        {
                            String recordobject=AppState.callRecordOptions.get(callId).toString();
                            AppState.callRecordOptions.remove(callId);
                            AppState.logger.info("directcallrecordoption:" + recordobject);
                            if(recordobject!=null && !recordobject.equals("") && recordobject.equals(CSConstants.CALLRECORD.RECORD.toString()))
                            {
                                isCallRecording=true;
                            }
                            else if(recordobject!=null && !recordobject.equals("") && recordobject.equals(CSConstants.CALLRECORD.DONTRECORD.toString()))
                            {
                                isCallRecording=false;
                            }
                        }
                        else
                        {
                            isCallRecording=AppHelper.handleCallRecording(peerConnectionClient,3,callId,"Video_",VideoCallSession.this.remoteNumber);
                        }

                        AppState.logger.info("iscallrecord:"+isCallRecording);
                    }
                    catch(Exception e)
                    {
                       e.printStackTrace();
                    }


                    // The offer's SDP comes back through onLocalDescription, which sends it to the
                    // callee as the call start message.
                    if (isOutgoing) {

                        VideoCallSession.this.remoteNumber = destinationnumbertocall;


                        peerConnectionClient.createOffer();


                    }
                    else {
                        // The remote offer is applied first and then an answer is created;
                        // onLocalDescription sends that answer back to the caller.
                        VideoCallSession.this.remoteNumber = remoteNumber;

                        final String sdp = inComingSdp;


                        // applies the queued remote candidates once, after the second tick
                        candidateTimer = new Runnable() {
                            int ticks = 0;

                            @Override
                            public void run() {
                                candidateHandler.postDelayed(this, 2000);
                                ticks++;
                                if(ticks>=2)
                                {
                                    candidateHandler.removeCallbacks(candidateTimer);

                                    if(!candidatesSent)
                                    {

                                        AppState.logger.info("being sent setting candidates from timer");
                                        candidatesSent = true;
                                        flushRemoteCandidates();
                                    }
                                }
                            }
                        };
                        // The task runs at about 2 s and again at about 4 s. On the second run it
                        // cancels itself and flushes the stored remote candidates, unless
                        // onIceCandidate has already done so.
                        candidateHandler.postDelayed(candidateTimer, 2000);


                        final SessionDescription sdp1 = new SessionDescription(SessionDescription.Type.OFFER,
                                sdp);




                        // WebRTC requires the remote offer to be set before createAnswer is
                        // called.
                        peerConnectionClient.setRemoteDescription(sdp1);

                        peerConnectionClient.createAnswer();

                        // An incoming call is already answered at this point, so the no-answer
                        // timeout must not end it.
                        noAnswerHandler.removeCallbacks(noAnswerTask);


                    }
                }

            });
            thread.start();


        }catch(Exception e)
        {
            AppHelper.logException(e);
        }

    }

    /**
     * Rewrites the Opus parameters in the local SDP and then sends it as a call start for outgoing
     * calls or as a call answer for incoming ones. The rewritten SDP is only sent to the peer; the
     * copy logged afterwards is the unmodified description.
     */
    @Override
    public void onLocalDescription(SessionDescription sdp) {
        try {

            localSdp = sdp.description;
            AppState.logger.info("local sdp created\n");

            // Applies only if the exact default fmtp text for payload 111 is present. It appends
            // playback, capture and average bitrate caps of 8000, stereo and DTX flags, and ptime
            // 60 with maxptime 120 lines.
            localSdp = localSdp.replace("a=fmtp:111 minptime=10;useinbandfec=1", "a=fmtp:111 maxplaybackrate=8000; sprop-maxcapturerate=8000;" +
                    "maxaveragebitrate=8000; stereo=1; sprop-stereo=1; useinbandfec=1; usedtx=1\n" +
                    "a=ptime:60\n" +
                    "a=maxptime:120");


            String str_audiocodec = CallDatabase.getSetting("setings_preferred_audio_codec");

            // A null or empty setting counts as Opus, so ptime 80 is rewritten to 60 unless
            // another codec is explicitly preferred.
            if (str_audiocodec != null && !str_audiocodec.equals("") && !str_audiocodec.equals(CSConstants.PreferredAudioCodec.opus.name())) {
                AppState.logger.info("not removing ptime for other codecs except opus");

            } else {
                AppState.logger.info("removing ptime for opus which is 80");
                String ptime = "a=ptime:80";

                localSdp = localSdp.replace(ptime, "a=ptime:60");

            }
            AppState.logger.info(sdp.description);
            // Outgoing calls send the current clock time; incoming calls send callAnswerTime,
            // which startCall set.
            if (isOutgoing) {
                AppState.logger.info("number to dial:" + remoteNumber);
                AppState.logger.info("mycallid:" + callId);

                signalingApi.sendCallStart(remoteNumber, 2, callId, localSdp, true,  AppState.clock.now(),isCallRecording);

            } else {

                signalingApi.sendCallAnswer(remoteAddress, 2, callId, localSdp, callAnswerTime, isCallRecording);

            }
        }catch(Exception e)
        {
            AppHelper.logException(e);
        }


    }

    /**
     * Only server-reflexive, relayed and peer-reflexive candidates are signaled; host candidates
     * are ignored. Each kept candidate is queued and sent at once when logged in, or held until
     * login succeeds.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate) {


        try{

            AppState.logger.info("on Ice candidate:"+candidate.toString());
            if(candidate.toString().contains("srflx")||candidate.toString().contains("relay")||candidate.toString().contains("prflx"))
            {
                // Any index missing from this split falls back to an empty string in the JSON
                // below, so short strings do not abort the send.
                String splitarray[] = candidate.toString().split(":");


                String candidatetobesent = candidate.sdp.trim();

                AppState.logger.info("candidate being sent:" + candidatetobesent);
                AccountSync signalingApi = new AccountSync();

                // The raw line and its JSON wrapper, {"ice":{...}}, are queued together so both
                // lists stay in step.
                pendingLocalCandidates.add(candidatetobesent);

                JSONObject finaljson = new JSONObject();
                JSONObject innerjson = new JSONObject();
                innerjson.put("candidate", candidatetobesent);

                try {
                    innerjson.put("sdpMid", splitarray[0]);
                } catch (Exception e) {
                    innerjson.put("sdpMid", "");
                }
                try {
                    innerjson.put("sdpMLineIndex", splitarray[1]);
                } catch (Exception e) {
                    innerjson.put("sdpMLineIndex", "");
                }
                try {
                    innerjson.put("serverUrl", splitarray[4]);
                } catch (Exception e) {
                    innerjson.put("serverUrl", "");
                }


                finaljson.put("ice", innerjson);

                String candidatestr = finaljson.toString();
                AppState.logger.info("MEssage:" + candidatestr);
                pendingMessages.add(candidatestr);

                // For incoming calls, the first kept local candidate also applies the stored
                // remote candidates if the 2 second timer has not already done so. The relay check
                // only logs.
                if (!isOutgoing) {

                    if (!candidatetobesent.contains("typ relay")) {

                        AppState.logger.info("being sent test waiting for relay candidate");
                    }

                    if (!candidatesSent) {
                        candidatesSent = true;


                        AppState.logger.info("being sent setting candidates from callback");
                        flushRemoteCandidates();
                    }
                }


                // A login status of "1" drains both queues in FIFO order into one
                // sendIceCandidates call, addressed to the dialed number or the caller's address.
                // Otherwise the candidates stay queued, and at most one login request is made
                // until the login-success broadcast sends the backlog.
                String loginstatus = CallDatabase.getSetting("setings_loginstatus");

                if (loginstatus.equals("1")) {
                    List<String> noanswerList = new ArrayList<String>();
                    if (!pendingLocalCandidates.isEmpty()) {
                        while (!pendingLocalCandidates.isEmpty()) {
                            noanswerList.add(pendingLocalCandidates.getFirst());
                            pendingLocalCandidates.removeFirst();
                        }
                    }

                    List<String> pendingmessages = new ArrayList<String>();
                    if (!pendingMessages.isEmpty()) {
                        while (!pendingMessages.isEmpty()) {
                            pendingmessages.add(pendingMessages.getFirst());
                            pendingMessages.removeFirst();
                        }
                    }

                    if (isOutgoing) {
                        signalingApi.sendIceCandidates(remoteNumber, noanswerList, 0, String.valueOf(callId), pendingmessages);
                    } else {
                        signalingApi.sendIceCandidates(remoteAddress, noanswerList, 0, String.valueOf(callId), pendingmessages);
                    }

                    noanswerList.clear();
                    pendingmessages.clear();
                } else {

                    if (loginReady) {
                        loginReady = false;

                        AppHelper.requestLogin();

                    }
                }

            }
        }catch(Exception e)
        {
            AppHelper.logException(e);
        }

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        AppState.logger.info("Ice candidate removed");
    }

    /**
     * Cancels the no-media timer and announces that media is connected. When the drag setting is
     * 1, it enables renderer dragging on the main looper, but only for outgoing calls and only
     * once, guarded by callRendered.
     */
    @Override
    public void onIceConnected() {

        AppState.logger.info("onIceConnected");
        iceDisconnected = false;
        iceConnected = true;
        noMediaHandler.removeCallbacks(noMediaTask);

        Intent intent = new Intent(CSEvents.CSCALL_MEDIACONNECTED);
        intent.putExtra("callid",this.callId);
        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);
        int videocallrender = CallDatabase.getIntSetting("setings_videocalldrag_enable");

        if (videocallrender == 1) {

            try {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isOutgoing && !callRendered) {
                            AppHelper.enableRendererDrag(localRenderer,remoteRenderer);

                            callRendered = true;


                        }

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts the 30 second no-media countdown. If onIceConnected runs before it expires, the
     * countdown is cancelled and the call continues.
     */
    @Override
    public void onIceDisconnected() {
        iceDisconnected = true;
        AppState.logger.info("onIceDisconnected");
        noMediaHandler.postDelayed(noMediaTask,30000);

        Intent intent = new Intent(CSEvents.CSCALL_MEDIADISCONNECTED);
        intent.putExtra("callid",this.callId);
        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);

    }

    @Override
    public void onPeerConnectionClosed() {

    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {

    }

    /**
     * Does nothing when a disconnect is already being handled. iceDisconnected is not set here, so
     * repeated errors before a disconnect each arm the timer again.
     */
    @Override
    public void onPeerConnectionError(String description) {
        AppState.logger.info("onIceConnection failure");

        if(!iceDisconnected) {
            noMediaHandler.postDelayed(noMediaTask,30000);
            Intent intent = new Intent(CSEvents.CSCALL_MEDIADISCONNECTED);
            intent.putExtra("callid",this.callId);
            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);

        }
    }

    /**
     * Only the network-error action produces a log line; every other value passed in is ignored.
     */
    public void onNetworkError(String networkeveent) {

        try{

            if(networkeveent.equals(CSEvents.CSCLIENT_NETWORKERROR))
            {
                AppState.logger.info("CSCLIENT_NETWORKERROR receieved");
            }




        }catch(Exception e)
        {

        }

    }
    /**
     * Handles the callee's answer for an outgoing call. It applies the answer SDP, stops the
     * no-answer timer, marks the call answered and restarts the duration clock from now. Any
     * exception, including one thrown when the peer connection is not built yet, is silently
     * dropped.
     */
    public void onRemoteAnswer(String incomingsdp) {

        try{

            AppState.logger.info("remote sdp created1\\n");

            AppState.logger.info(incomingsdp.toString());


            SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER,
                    incomingsdp);

            peerConnectionClient.setRemoteDescription(sdp);

            noAnswerHandler.removeCallbacks(noAnswerTask);
            callAnswered = true;
            this.callAnswerTime = AppState.clock.now();


            Intent intent = new Intent(CSEvents.CSCALL_CALLANSWERED);
            intent.putExtra("callid",this.callId);
            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);
        }catch(Exception e)
        {

        }

    }
    /**
     * Registers one receiver instance for eleven actions; CallEventReceiver tells them apart by
     * action and call id.
     */
    public void registerReceivers() {
        try {

            receiver = new CallEventReceiver();
            IntentFilter localintentFilter = new IntentFilter(CSEvents.CSCLIENT_NETWORKERROR);

            IntentFilter localintentFilter1 = new IntentFilter("directAudioVideoCallStartResfailure");
            IntentFilter localintentFilter3 = new IntentFilter("directAudioVideoCallAnswerReq");
            IntentFilter localintentFilter4 = new IntentFilter("directAudioVideoCallAnswerRessuccess");
            IntentFilter localintentFilter5 = new IntentFilter("sendIceCandidatesInDirectAVCallReqsuccess");
            IntentFilter localintentFilter6 = new IntentFilter("directAudioVideoCallEndReq");
            IntentFilter localintentFilter7 = new IntentFilter("directAudioVideoCallStartRessuccess");
            IntentFilter localintentFilter9 = new IntentFilter(CSEvents.CSCLIENT_LOGIN_RESPONSE);
            IntentFilter localintentFilter10 = new IntentFilter(CallActions.ACTION_REMOTE_HOLD);
            IntentFilter localintentFilter11 = new IntentFilter(CallActions.ACTION_LOCAL_HOLD);
            IntentFilter localintentFilter12 = new IntentFilter("directAudioVideoCallAnswerResfailure");


            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    receiver, localintentFilter);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    receiver, localintentFilter7);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    receiver, localintentFilter3);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    receiver, localintentFilter5);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    receiver, localintentFilter6);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    receiver, localintentFilter1);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    receiver, localintentFilter4);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    receiver, localintentFilter9);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    receiver, localintentFilter10);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    receiver, localintentFilter11);
            LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(
                    receiver, localintentFilter12);


        } catch (Exception e) {
        }
    }

    /**
     * For outgoing calls, the stored number and this.callId are used. For incoming calls,
     * remoteNumber is overwritten with the given destination and the callid parameter is used. The
     * list [remoteNumber, callid] is passed to endCall, whose unanswered-incoming branch reads
     * both entries. It returns false only when an exception escapes first.
     */
    public boolean terminateCall(String destinationnumbertocall,String callid,int reasoncode,String reason) {

        try{

            if(isOutgoing)
            signalingApi.sendCallEnd(remoteNumber, 2, callId,AppState.clock.now(),reasoncode,reason);
            else {
                this.remoteNumber = destinationnumbertocall;
                signalingApi.sendCallEnd(remoteNumber, 2, callid,AppState.clock.now(),reasoncode,reason);
            }

            List<String> noanswerList = new ArrayList<String>();
            noanswerList.add(this.remoteNumber);
            noanswerList.add(callid);
            endCall("UserTerminated", noanswerList);



            return  true;

        }catch(Exception e)
        {


        }

        return false;

    }

    /**
     * Every branch except network error and login response acts only when the broadcast's "callid"
     * extra equals this session's callId, so events for other calls pass through unused.
     */
    public class CallEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AppState.logger.info("Yes Something receieved in RecentReceiver");

                if (intent.getAction().equals(CSEvents.CSCLIENT_NETWORKERROR)) {
                    onNetworkError(CSEvents.CSCLIENT_NETWORKERROR);
                } else if (intent.getAction().equals("directAudioVideoCallStartRessuccess") && intent.getStringExtra("callid").equals(callId)) {
                    onNetworkError("directAudioVideoCallStartRessuccess");


                    // The recording flag from the start response is only logged; isCallRecording
                    // is not changed here.
                    boolean iscallrecording = intent.getBooleanExtra("iscallrecording", false);

                    AppState.logger.info("iscallrecording:" + iscallrecording);


                    String userName = "";
                    // Takes contact_name from the first matching contact, falling back to
                    // "Unknown" when no row exists or the name is empty.
                    Cursor cursor = CallDatabase.getContactByNumber(remoteNumber);


                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        userName = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
                    }
                    cursor.close();
                    if (userName.equals("")) {
                        userName = "Unknown";
                    }
                    // Resets callStartTime when the start succeeds. The log row inserted below is
                    // keyed by this value, and endCall later updates the row by the same value.
                    callStartTime = AppState.clock.now();;
                    CallDatabase.insertCallLog(userName, remoteNumber, "OUTGOING VIDEO CALL",
                            callStartTime, "0", "", String.valueOf(callId));
                    if (audioManager != null) {
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                        speakerOn = true;
                    }
                    else
                        AppState.logger.info("YES audioManager is null");

                } else if (intent.getAction().equals("directAudioVideoCallStartResfailure") && intent.getStringExtra("callid").equals(callId)) {


                    // Only the log type is changed, looked up by call id; the call itself is not
                    // ended here.
                    CallDatabase.updateCallLogType(callId, AppState.clock.now(), "FAILED_OUTGOING VIDEO CALL", 0);


                } else if (intent.getAction().equals("directAudioVideoCallAnswerReq") && intent.getStringExtra("callid").equals(callId)) {


                    // The answer is applied only when its destination matches this device's stored
                    // phone number.
                    String dstNumber = CallDatabase.getSetting("setings_phoneNumber");

                    if (intent.getStringExtra("dstnumber").equals(dstNumber)) {
                        onRemoteAnswer(intent.getStringExtra("sdp"));
                    }


                } else if (intent.getAction().equals("directAudioVideoCallAnswerRessuccess") && intent.getStringExtra("callid").equals(callId)) {

                    String userName = "";
                    Cursor cursor = CallDatabase.getContactByNumber(remoteNumber);


                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        userName = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
                    }
                    cursor.close();
                    if (userName.equals("")) {
                        userName = "Unknown";
                    }

                    // As in the outgoing case, the new row's timestamp becomes callStartTime so
                    // that endCall can find it.
                    callStartTime = AppState.clock.now();
                    CallDatabase.insertCallLog(userName, remoteNumber, "INCOMING VIDEO CALL",
                            callStartTime, "0", "", String.valueOf(callId));


                } else if (intent.getAction().equals("directAudioVideoCallAnswerResfailure") && intent.getStringExtra("callid").equals(callId)) {
                    CallDatabase.updateCallLogType(callId, AppState.clock.now(), "FAILED_INCOMING VIDEO CALL", 0);


                } else if (intent.getAction().equals("directAudioVideoCallEndReq") && intent.getStringExtra("callid").equals(callId)) {

                    if (callId.equals(intent.getStringExtra("callid"))) {

                        List<String> noanswerList = new ArrayList<String>();
                        endCall(CSEvents.CSCALL_CALLENDED, noanswerList);
                    }

                } else if (intent.getAction().equals(CallActions.ACTION_LOCAL_HOLD) && intent.getStringExtra("callid").equals(callId)) {

                    // Only stored; it decides whether a later remote hold may switch media on or
                    // off.
                    localHold = intent.getBooleanExtra("hold", false);
                } else if (intent.getAction().equals(CallActions.ACTION_REMOTE_HOLD) && intent.getStringExtra("callid").equals(callId)) {

                    // Unless the call is on local hold, remote hold turns audio and video off, and
                    // remote unhold restores the user's stored choices through the updateCoreApis
                    // path. The hold state is then signaled and a hold response broadcast is sent
                    // with isremotehold set to true.
                    remoteHold = intent.getBooleanExtra("hold", false);

                    if(!localHold)
                    {
                        setAudioEnabled(!remoteHold,true);
                        setVideoEnabled(!remoteHold,true);

                    }



                    signalingApi.sendHoldRequest(remoteNumber, CallType.E_VIDEOCALL, callId, remoteHold);


                    Intent intent1 = new Intent(CSEvents.CSCALL_HOLD_UNHOLD_RESPONSE);
                    intent1.putExtra("RESULT", "success");

                    intent1.putExtra("destnumber", remoteNumber);
                    intent1.putExtra("callid", callId);
                    intent1.putExtra("hold", remoteHold);
                    intent1.putExtra("isremotehold", true);
                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent1);


                } else if (intent.getAction().equals("sendIceCandidatesInDirectAVCallReqsuccess") && intent.getStringExtra("callid").equals(callId)) {

                    // Applies remote candidates that arrived for this call, each time the
                    // candidate request succeeds.
                    flushRemoteCandidates();

                } else if (intent.getAction().equals(CSEvents.CSCLIENT_LOGIN_RESPONSE) && intent.getStringExtra("RESULT").equals("success")) {

                    // Lets a later failed login trigger a new request. It then drains both
                    // candidate queues, but sends only if raw candidates were queued; queued JSON
                    // messages with no raw candidates are dropped.
                    loginReady = true;

                    List<String> noanswerList = new ArrayList<String>();
                    if (!pendingLocalCandidates.isEmpty()) {
                        while (!pendingLocalCandidates.isEmpty()) {
                            noanswerList.add(pendingLocalCandidates.getFirst());
                            pendingLocalCandidates.removeFirst();
                        }
                    }


                    List<String> pendingmessages = new ArrayList<String>();
                    if (!pendingMessages.isEmpty()) {
                        while (!pendingMessages.isEmpty()) {
                            pendingmessages.add(pendingMessages.getFirst());
                            pendingMessages.removeFirst();
                        }
                    }

                    if (!noanswerList.isEmpty()) {
                        AppState.logger.info("Yes candidates sent after switching");
                        if (isOutgoing)
                            signalingApi.sendIceCandidates(remoteNumber, noanswerList, 0, String.valueOf(callId), pendingmessages);
                        else {
                            // This local variable shadows the field, so the field is not changed
                            // when sending to the caller's address.
                            String remoteNumber = remoteAddress;
                            signalingApi.sendIceCandidates(remoteNumber, noanswerList, 0, String.valueOf(callId), pendingmessages);


                        }


                        noanswerList.clear();
                        pendingmessages.clear();
                    }
                }
            } catch (Exception e) {

            }
        }
    }
    /**
     * Teardown order: stop audio and recording, close the peer connection, unregister the receiver
     * and timers, write the log duration for the given reason, release the renderers, and remove
     * the call from the global active sets. Each step is wrapped so that one failure does not skip
     * the rest of its block. The calllog list is read only by the unanswered-incoming
     * UserTerminated branch.
     */
    public void endCall(String reason,List<String> calllog)
    {
        try {


            try{


                try {
                    AppHelper.onCallEnded();


                    // Clamped at zero, so ending the same call twice cannot drive the global count
                    // negative.
                    AppState.activeCallCount-= 1;
                    if (AppState.activeCallCount < 0) {
                        AppState.activeCallCount = 0;
                    }
                    if(audioManager!=null)
                    {
                        audioManager.setAudioMode(AudioManager.MODE_NORMAL);
                        audioManager.stop();
                    }

                    speakerOn = false;
                    // Record type 4 is passed with empty name parts once the call is over.
                    AppHelper.handleCallRecording(peerConnectionClient,4,callId,"","");
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }


                AppState.logger.info("Yes closing reason:" + reason);


                // The second argument of close is true only when the user ended the call.
                if (reason.equals("UserTerminated"))
                    peerConnectionClient.close(callId,true);
                else {
                    peerConnectionClient.close(callId,false);
                }

            }catch(Exception e)
            {

            }

            try {

                LocalBroadcastManager.getInstance(CACommonService.appContext).unregisterReceiver(receiver);
                noAnswerHandler.removeCallbacks(noAnswerTask);
                noMediaHandler.removeCallbacks(noMediaTask);

                candidateHandler.removeCallbacks(candidateTimer);

            }catch(Exception e)
            {
            }

            long currentTime = AppState.clock.now();

            // Integer division by 1000, so a difference of 65400 logs "65".
            String timediff = String.valueOf((currentTime - callStartTime) / 1000);


            AppState.logger.info("difference in sec duration:" + timediff);


            AppState.logger.info("destinationnumbettocall:" + remoteNumber);

            // The duration counts from the answer time, or is "0" when the call was never
            // answered. Each branch updates the row found by callStartTime.
            if(reason.equals(CSEvents.CSCALL_CALLENDED))
            {
                if(callAnswered)
                {
                    timediff = String.valueOf((currentTime - callAnswerTime) / 1000);
                    CallDatabase.updateCallLogByTime(callStartTime,"calllog_duration",timediff);

                }
                else
                {
                    timediff = String.valueOf("0");
                    CallDatabase.updateCallLogByTime(callStartTime,"calllog_duration",timediff);

                }


            }
            else if(reason.equals(CSEvents.CSCALL_NOANSWER))
            {
                timediff = String.valueOf("0");
                CallDatabase.updateCallLogByTime(callStartTime,"calllog_duration",timediff);


                Intent intent = new Intent(CSEvents.CSCALL_NOANSWER);
                intent.putExtra("callid",this.callId);
                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);

            }
            else if(reason.equals("UserTerminated"))
            {
                if(callAnswered) {
                    timediff = String.valueOf((currentTime - callAnswerTime) / 1000);
                    CallDatabase.updateCallLogByTime(callStartTime,"calllog_duration",timediff);


                }
                else if(isOutgoing)
                {
                    timediff = String.valueOf("0");
                    CallDatabase.updateCallLogByTime(callStartTime,"calllog_duration",timediff);

                }
                else
                {
                    callStartTime = AppState.clock.now();
                    String userName = "";
                    Cursor cursor = CallDatabase.getContactByNumber(calllog.get(0));


                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        userName = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
                    }
                    cursor.close();
                    if (userName.equals("")) {
                        userName = "Unknown";
                    }
                    CallDatabase.insertCallLog(userName, calllog.get(0), "INCOMING VIDEO CALL",
                            callStartTime, "0", "", calllog.get(1));

                    Intent intent1 = new Intent(CSEvents.CSCALL_CALLLOGUPDATED);
                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent1);
                }

            }
            else if(reason.equals(CSEvents.CSCALL_NOMEDIA))
            {
                if(callAnswered)
                {
                    timediff = String.valueOf((currentTime - callAnswerTime) / 1000);
                    CallDatabase.updateCallLogByTime(callStartTime,"calllog_duration",timediff);

                }
                else
                {
                    timediff = String.valueOf("0");
                    CallDatabase.updateCallLogByTime(callStartTime,"calllog_duration",timediff);

                }
                Intent intent = new Intent(CSEvents.CSCALL_NOMEDIA);
                intent.putExtra("callid",this.callId);
                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);

            }

            // The renderers were initialised in startCall; releasing them here frees their EGL
            // resources once per session.
            localRenderer.release();
            remoteRenderer.release();
            isCallRecording=false;
            Intent intent = new Intent(CSEvents.CSCALL_CALLLOGUPDATED);
            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);

            AppState.activeCalls.remove(callId);

            if(AppState.activeCallIds.contains(callId))
            {
                AppState.activeCallIds.remove(callId);
            }

            // Stored data for this call id is cleared only for calls whose media never connected.
            if(!iceConnected)
            {
                CallDatabase.clearCallData(callId);
            }
            // cleared only now: the UserTerminated branch above tells an outgoing call by it
            isOutgoing = false;



        }catch(Exception e)
        {

        }
    }
    /**
     * Uses Camera1 without textures. It picks the second listed device when more than one exists
     * and the only device otherwise, and returns null when there are no cameras or enumeration
     * throws.
     */
    public VideoCapturer createVideoCapturer()
    {


        try {

            VideoCapturer videoCapturer2 = null;
            String[] deviceNames = new Camera1Enumerator(false).getDeviceNames();

            if (deviceNames.length > 1) {
                videoCapturer2 = new Camera1Enumerator(false).createCapturer(deviceNames[1], null);


                return videoCapturer2;

            } else if (deviceNames.length == 1) {
                videoCapturer2 = new Camera1Enumerator(false).createCapturer(deviceNames[0], null);

                return videoCapturer2;

            }


        }
        catch(Exception e){
            AppHelper.logException(e);
        }
        return null;
    }


    /**
     * Uses Camera2 enumeration on API 21 or later, except for the one listed model string, which
     * uses Camera1 instead. It reports true only for more than one device and false on any
     * exception.
     */
    private boolean hasMultipleCameras() {

        boolean hasMultipleCameras = false;

        try{

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && ! Build.MODEL.equals("SM-G531F")) {


                Camera2Enumerator enumerator = new Camera2Enumerator(CACommonService.appContext);
                if (enumerator.getDeviceNames().length > 1) {
                    hasMultipleCameras = true;
                }

            }
            else
            {
                    Camera1Enumerator enumerator = new Camera1Enumerator(false);
                    if (enumerator.getDeviceNames().length > 1) {
                        hasMultipleCameras = true;
                    }



            }
        }catch(Exception e)
        {
            AppHelper.logException(e);
            hasMultipleCameras = false;
        }

        return hasMultipleCameras;
    }

    /**
     * getRealMetrics reports the full physical display size, including areas taken by system bars.
     * startCall calls it only on API 21 or later, which covers the API 17 requirement.
     */
    @TargetApi(17)
    private DisplayMetrics getRealDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) CACommonService.appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        return displayMetrics;
    }


    /**
     * Scans the global incoming-candidate list, applies every record for this call id to the peer
     * connection, then removes those records. Removal happens after the loop so that the
     * index-based iteration is not disturbed. A record whose JSON does not parse is still removed.
     * For example, with three stored records, two of them for this call, both are applied and one
     * record remains.
     */
    public void flushRemoteCandidates()
    {
        try{
        if (!AppState.incallIceCandidates.isEmpty())
        {
            List<IceCandidateRecord> add = new ArrayList<IceCandidateRecord>();

            AppState.logger.info("CoreApis.incallicecandidates.size()" + AppState.incallIceCandidates.size());
            for (int i = 0; i < AppState.incallIceCandidates.size(); i++) {

                IceCandidateRecord candidatedata = AppState.incallIceCandidates.get(i);
                AppState.logger.info("CoreApis.incallicecandidates my callid:" + callId);
                AppState.logger.info("CoreApis.incallicecandidates my ice callid:" + candidatedata.getCallId());
                AppState.logger.info("CoreApis.incallicecandidates my ice candidate:" + candidatedata.getCandidate());

                if (candidatedata.getCallId().equals(callId)) {


                    AppState.logger.info("adding candidate:" + candidatedata.getCandidate());


                    try {
                        AppState.logger.info("candidate being receieved:" + candidatedata.getCandidate());
                        // Expects the shape {"ice":"{\"candidate\":...}"} or an equivalent object,
                        // the same envelope onIceCandidate builds for outgoing messages.
                        JSONObject jsonObject1 = new JSONObject(candidatedata.getCandidate());

                        String str1 = jsonObject1.getString("ice");
                        AppState.logger.info("finalcandidate str1:" + str1);
                        JSONObject jsonObject2 = new JSONObject(str1);

                        String finalcandidate = jsonObject2.getString("candidate");
                        AppState.logger.info("finalcandidate:" + finalcandidate);

                        // Every remote candidate is added with an empty sdpMid and index 0,
                        // whatever values the sender put in its JSON.
                        IceCandidate candidate = new IceCandidate("", 0, finalcandidate);
                        peerConnectionClient.addRemoteIceCandidate(candidate);



                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    add.add(AppState.incallIceCandidates.get(i));

                }



            }


            AppState.logger.info("removing candidate size:" + add.size());
            for (IceCandidateRecord addcandidates : add) {
                AppState.incallIceCandidates.remove(addcandidates);
            }


            add.clear();
            AppState.logger.info("CoreApis.incallicecandidates.size() here:" + AppState.incallIceCandidates.size());

        }
        }catch(Exception e)
        {

        }
    }

    /**
     * Must be called only after startCall's worker thread has created the client; before that,
     * peerConnectionClient is null.
     */
    public void swapLayouts()
    {
        if(layoutIndex==0)
        {
            layoutIndex = 1;
        }
        else
            layoutIndex = 0;

        peerConnectionClient.switchLayouts(layoutIndex);
    }
}
