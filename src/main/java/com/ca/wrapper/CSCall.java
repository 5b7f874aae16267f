package com.ca.wrapper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.ca.Utils.CSConstants;
import com.ca.Utils.CSEvents;
import com.ca.views.CSPercentFrameLayout;
import com.ca.views.CSSurfaceViewRenderer;
import com.calbelia.core.CallSignaling;
import com.calbelia.core.CallHelper;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.BaseTypes.CallType;
import com.calbelia.common.AppConstants;
import com.calbelia.services.CACommonService;

import java.util.UUID;

/************************************************************************************** 
 * @fileName: CSCall.java
 * @Description: This call handles all the actions of the call
 * @ClassRespponsibilties: Handles all the actions which user would take on the call
 **************************************************************************************/
public class CSCall {
    /**
     * Sender half of the core: ringing and hold signalling go through this object, while call
     * setup, teardown and media control go through IAmLiveCoreObj.
     */
    private CallSignaling IAmLiveCoreSendObj;
    private CallHelper IAmLiveCoreObj;

    /**
     * Static, so it is shared by every CSCall instance and lives as long as the process; nothing
     * in this class reads or writes it.
     */
    private static Intent mediaProjectionPermissionResultData;
    private static int mediaProjectionPermissionResultCode;

    /**
     * Each instance builds its own core helpers, so per-call state kept in those objects is not
     * shared between CSCall instances.
     */
    public CSCall() {
        IAmLiveCoreSendObj=new CallSignaling();
        IAmLiveCoreObj=new CallHelper();
    }

    /**
     * startVoiceCall: THis method starts the voice call
     * @param remoteid: The recepient of the call
     * @param callrecord : Indicates to record the call
     * @return Retrns call id of the call
     */
    public String startVoiceCall(final String remoteid, CSConstants.CALLRECORD callrecord) {
        // The id is generated before any check and returned even when no call is placed, so
        // callers cannot tell from the return value alone that the call started; they must watch
        // the broadcast events.
        String callid = UUID.randomUUID().toString();
        try {
             // Permissions are checked one at a time, so only the first missing one is reported; a
             // user missing both RECORD_AUDIO and READ_PHONE_STATE learns of the second only on
             // the next attempt.
             if(ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                 if(ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                     // READ_PHONE_STATE is checked first because reading the cellular call state
                     // needs it; an outgoing call is refused while the phone is ringing or
                     // off-hook.
                     if(((TelephonyManager)CACommonService.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                         // The record choice is stored under the call id before setupCall, so it
                         // is in place by the time the core starts the call. A null callrecord
                         // matches neither branch and stores nothing.
                         if(callrecord == CSConstants.CALLRECORD.RECORD) {
                             AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.RECORD.toString());
                         } else if(callrecord == CSConstants.CALLRECORD.DONTRECORD) {
                             AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.DONTRECORD.toString());
                         }
                         // Outgoing calls pass the literal "sdp" as the description; only answer
                         // paths pass a real SDP read from the database.
                         IAmLiveCoreObj.setupCall(true, remoteid, "audio", "sdp", callid, null, null, null, null, null, null, null, null, null, false, null);
                     } else {
                         Intent intentforgsmcallinprogress = new Intent(CSEvents.CSCLIENT_GSM_CALL_INPROGRESS);
                         LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforgsmcallinprogress);
                     }
                 } else {
                     Intent intentforpermissionrequest = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                     intentforpermissionrequest.putExtra("neededpermission", "READ_PHONE_STATE");
                     LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforpermissionrequest);

                 }
             } else {
                 Intent intentforpermissionrequest = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                 intentforpermissionrequest.putExtra("neededpermission", "RECORD_AUDIO");
                 LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforpermissionrequest);
             }

        } catch (Exception e){
            CallHelper.logException(e);
        }
        return callid;
    }

    /**
     * answerVoiceCall: THis method answers thte voice call
     * @param remoteid: The recepient of the call
     * @param callid : The Id of the call which has to be answered
     */
    public void answerVoiceCall(final String remoteid, final String callid) {
        // Answered calls are never recorded: the value is fixed here, so the RECORD branch below
        // cannot run.
        CSConstants.CALLRECORD callrecord = CSConstants.CALLRECORD.DONTRECORD;
        // The SDP wait below can sleep for close to 50 seconds, so it runs on its own thread
        // rather than the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                        String  mysdp = "";
                        //get local sdp (up to 50 attempts, one second apart)
                        for (int i = 0; i < 50; i++) {
                            AppConstants.logger.info("get sdp attempt:" + i);
                            mysdp = CallDatabase.getCallSdp(callid);
                            // A null from getCallSdp would throw here; the outer catch logs it and
                            // no end event is sent.
                            if (mysdp.equals("")) {
                                Thread.sleep(1000);
                            } else if (mysdp.equals("CallEnded")) {
                                Intent intent = new Intent(CSEvents.CSCALL_CALLENDED);
                                intent.putExtra("dstmumber", AppConstants.phoneNumber);
                                intent.putExtra("srcnumber", remoteid);
                                intent.putExtra("callid", callid);
                                intent.putExtra("endStatus", 500);
                                intent.putExtra("endReason", "useralreadyendedthecall");
                                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);
                                AppConstants.logger.info("Call not answered1");
                                // Return, not break, so the "unknownsdpornumber" event below is
                                // not sent as well for the same call.
                                return;
                            } else {
                                break;
                            }
                        }
                        // An empty remote id also ends the call. A null remote id throws here and
                        // is only logged.
                        if (!remoteid.equals("") && !mysdp.equals("")) {
                            final String mysdp1 = mysdp;
                            // Setup is posted to the main looper, and the cellular state is
                            // checked again there, because it may have changed during the wait.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // A busy phone line only raises CSCLIENT_GSM_CALL_INPROGRESS;
                                    // no CSCALL_CALLENDED is sent for this call id.
                                    if(((TelephonyManager)CACommonService.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                                        if(callrecord == CSConstants.CALLRECORD.RECORD) {
                                            AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.RECORD.toString());
                                        } else if(callrecord == CSConstants.CALLRECORD.DONTRECORD) {
                                            AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.DONTRECORD.toString());
                                        }
                                        IAmLiveCoreObj.setupCall(false, remoteid, "audio", mysdp1, callid, null, null, null, null, null, null, null, null, null, false, null);
                                    } else {
                                        Intent intentforgsmcallinprogress = new Intent(CSEvents.CSCLIENT_GSM_CALL_INPROGRESS);
                                        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforgsmcallinprogress);
                                    }
                                }
                            });
                        } else {
                            // Status 500 is the code used on every failed answer in this class.
                            Intent intent = new Intent(CSEvents.CSCALL_CALLENDED);
                            intent.putExtra("dstmumber", AppConstants.phoneNumber);
                            intent.putExtra("srcnumber", remoteid);
                            intent.putExtra("callid", callid);
                            intent.putExtra("endStatus", 500);
                            intent.putExtra("endReason", "unknownsdpornumber");
                            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);
                        }
                    } else {
                        Intent intentforpermissionrequest = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                        intentforpermissionrequest.putExtra("neededpermission", "RECORD_AUDIO");
                        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforpermissionrequest);
                    }
                } catch(Exception e) { CallHelper.logException(e);}
            }
        }).start();
    }

    /**
     * endVoiceCall: THis method ends the voice call
     * @param remoteid: The recepient of the call
     * @param callid : The Id of the call which has to be end
     * @param callstatus: Call end status to be send
     * @param callstatusreason: Call ended with particular reason
     */
    public void endVoiceCall(final String remoteid, String callid, int callstatus, String callstatusreason) {
        // Failures are logged; the caller gets no other sign of a failed hang-up.
        try {
            IAmLiveCoreObj.endCall("audio", remoteid, callid, callstatus, callstatusreason);
        } catch(Exception e) { CallHelper.logException(e);}
    }

    /**
     * sendVoiceCallRinging: THis method sends the ringing state of the voice call
     * @param remoteid: The recepient of the call
     * @param callid : The Id of the call which is ringing
     * @param israinging : Set the call as ringing or not
     */
    public boolean sendVoiceCallRinging(final String remoteid, final String callid, boolean israinging) {
        boolean isCallCheck = false;
        try {
            // The second argument is 1 for voice here and 2 for video in sendVideoCallRinging;
            // returns false if the send throws.
            isCallCheck = IAmLiveCoreSendObj.sendRinging(remoteid, 1, callid, israinging);
        } catch(Exception e) { CallHelper.logException(e);}
        return isCallCheck;
    }
    /**
     * sendVideoCallRinging: THis method sends the ringing state of the video call
     * @param remoteid: The recepient of the call
     * @param callid : The Id of the call which is ringing
     * @param israinging : Set the call as ringing or not
     */
    public boolean sendVideoCallRinging(final String remoteid, final String callid, boolean israinging) {
        boolean isCallCheck = false;
        try {
            isCallCheck = IAmLiveCoreSendObj.sendRinging(remoteid, 2, callid, israinging);
        } catch(Exception e) { CallHelper.logException(e);}
        return isCallCheck;
    }

    /**
     * startVideoCall: THis method starts the video call
     * @param remoteid: The recepient of the call
     * @param mylocalrender : The renderer for local video
     * @param myremoterender : The renderer for remote video
     * @param callrecord : Set the call to record
     * @return call id for the call
     */
    public String startVideoCall(final String remoteid, CSSurfaceViewRenderer mylocalrender, CSSurfaceViewRenderer myremoterender, CSConstants.CALLRECORD callrecord) {
        // The renderers are set up before the permission checks, so they are set up even when the
        // call is refused.
        String callid = UUID.randomUUID().toString();
        // The layouts are always null and are passed to setupCall as such.
        CSPercentFrameLayout mylocallayout = null, myremotelayout = null;
        // Setting 1 selects draggable renderers; enableDefaultlocalVideoPreviewUX writes this
        // setting. Unlike answerVideoCall, enableRendererDrag is not called here.
        if(CallDatabase.getIntSetting("setings_videocalldrag_enable") == 1) {
            CallHelper.initDraggableRenderers(mylocalrender, myremoterender);
        } else {
            CallHelper.initRenderers(mylocalrender, myremoterender);
        }
        try {
            // Camera and microphone are checked together; if either is missing, each missing one
            // is reported in its own broadcast below, so up to two events may be sent.
            if(ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                if(ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    if(((TelephonyManager)CACommonService.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        if(callrecord == CSConstants.CALLRECORD.RECORD) {
                            AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.RECORD.toString());
                        } else if(callrecord == CSConstants.CALLRECORD.DONTRECORD) {
                            AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.DONTRECORD.toString());
                        }
                        // The renderers for this call are handed to the core here, and only on
                        // this path.
                        IAmLiveCoreObj.setupCall(true, remoteid, "video", "sdp", callid, mylocalrender, myremoterender, mylocallayout, myremotelayout, null, null, null, null, null, false, null);
                    } else {
                        Intent intentforgsmcallinprogress = new Intent(CSEvents.CSCLIENT_GSM_CALL_INPROGRESS);
                        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforgsmcallinprogress);
                    }
                } else {
                    Intent intentforpermissionrequest = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                    intentforpermissionrequest.putExtra("neededpermission", "READ_PHONE_STATE");
                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforpermissionrequest);
                }
            } else{
                if (ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    Intent intentforpermissionrequest = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                    intentforpermissionrequest.putExtra("neededpermission", "RECORD_AUDIO");
                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforpermissionrequest);
                }
                if (ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    Intent intentforpermissionrequest = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                    intentforpermissionrequest.putExtra("neededpermission", "CAMERA");
                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforpermissionrequest);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callid;
    }

    /**
     * answerVideoCall: THis method answers the video call
     * @param remoteid: The recepient of the call
     * @param callid : The Id of the call which has to be answered
     * @param mylocalrender : The renderer for local video
     * @param myremoterender : The renderer for remote video
     */
    public void answerVideoCall(final String remoteid, final String callid, final CSSurfaceViewRenderer mylocalrender, final CSSurfaceViewRenderer myremoterender) {
        // Renderer setup happens on the caller's thread before the worker starts; callers on a
        // background thread may run into view threading rules.
        final CSPercentFrameLayout mylocallayout = null, myremotelayout = null;
        if(CallDatabase.getIntSetting("setings_videocalldrag_enable") == 1) {
            CallHelper.initDraggableRenderers(mylocalrender, myremoterender);
            // Draggable mode also turns on drag here, which startVideoCall does not do.
            CallHelper.enableRendererDrag(mylocalrender, myremoterender);
        } else {
            CallHelper.initRenderers(mylocalrender, myremoterender);
        }
        // As with voice answers, recording is fixed off for answered video calls.
        final CSConstants.CALLRECORD callrecord = CSConstants.CALLRECORD.DONTRECORD;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                        String mysdp = "";
                        //get local sdp (up to 50 attempts, one second apart)
                        for (int i = 0; i < 50; i++) {
                            AppConstants.logger.info("get sdp attempt:" + i);
                            mysdp = CallDatabase.getCallSdp(callid);
                            if (mysdp.equals("")) {
                                Thread.sleep(1000);
                            } else if (mysdp.equals("CallEnded")) {
                                Intent intent = new Intent(CSEvents.CSCALL_CALLENDED);
                                intent.putExtra("dstmumber", AppConstants.phoneNumber);
                                intent.putExtra("srcnumber", remoteid);
                                intent.putExtra("callid", callid);
                                intent.putExtra("endStatus", 500);
                                intent.putExtra("endReason", "useralreadyendedthecall");
                                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);
                                AppConstants.logger.info("Call not answered1");
                                return;
                            } else {
                                break;
                            }
                        }
                        if (!remoteid.equals("") && !mysdp.equals("")) {
                            final String mysdp1 = mysdp;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if(((TelephonyManager)CACommonService.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                                        if(callrecord == CSConstants.CALLRECORD.RECORD) {
                                            AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.RECORD.toString());
                                        } else if(callrecord == CSConstants.CALLRECORD.DONTRECORD) {
                                            AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.DONTRECORD.toString());
                                        }
                                        // The renderers captured from the caller are used on the
                                        // main thread, up to about 50 seconds after
                                        // answerVideoCall returned.
                                        IAmLiveCoreObj.setupCall(false, remoteid, "video", mysdp1, callid, mylocalrender, myremoterender, mylocallayout, myremotelayout, null, null, null, null, null, false, null);
                                    } else {
                                        Intent intentforgsmcallinprogress = new Intent(CSEvents.CSCLIENT_GSM_CALL_INPROGRESS);
                                        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforgsmcallinprogress);
                                    }
                                }
                            });
                        } else {
                            AppConstants.logger.info("Call not answered");
                            final Intent intent = new Intent(CSEvents.CSCALL_CALLENDED);
                            intent.putExtra("dstmumber", AppConstants.phoneNumber);
                            intent.putExtra("srcnumber", remoteid);
                            intent.putExtra("callid", callid);
                            intent.putExtra("endStatus", 500);
                            intent.putExtra("endReason", "unknownsdpornumber");
                            AppConstants.logger.info("Call not answered1");
                            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);
                        }
                    } else{
                        if (ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                            Intent intentforpermissionrequest = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                            intentforpermissionrequest.putExtra("neededpermission", "RECORD_AUDIO");
                            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforpermissionrequest);
                        }
                        if (ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                            Intent intentforpermissionrequest = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                            intentforpermissionrequest.putExtra("neededpermission", "CAMERA");
                            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforpermissionrequest);
                        }
                    }
                }catch(Exception e){ CallHelper.logException(e);}
            }
        }).start();
    }

    /**
     * endVideoCall: THis method ends the video call
     * @param remoteid: The recepient of the call
     * @param callid : The Id of the call which has to be end
     * @param callstatus: Call end status to be send
     * @param callstatusreason: Call ended with particular reason
     */
    public void endVideoCall(final String remoteid, String callid, int callstatus, String callstatusreason) {
        try {
            IAmLiveCoreObj.endCall("video", remoteid, callid, callstatus, callstatusreason);
        } catch(Exception e) { CallHelper.logException(e);}
    }

    /**
     * enableSpeaker: THis method Enables the speaker for the call
     * @param remoteid: The recepient of the call
     * @param isspeakerenable: Set speaker on or off
     * @return if the operation is successful
     */
    public boolean enableSpeaker(final String remoteid, boolean isspeakerenable) {
        try {
            // getCallType is keyed by remoteid here, but holdAVCall looks it up by callid; both
            // must match what the core stores.
            String calltype = CallHelper.getCallType(remoteid);
            if(calltype.equals("unknown")) {
                return false;
            } else {
                IAmLiveCoreObj.enableSpeaker(calltype, isspeakerenable, remoteid);
            }
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * muteAudio: THis method Mutse the audio of the call
     * @param remoteid: The recepient of the call
     * @param isaudiomute: Set audio on or off
     * @return if the operation is successful
     */
    public boolean muteAudio(final String remoteid, boolean isaudiomute) {
        try {
            String calltype = CallHelper.getCallType(remoteid);
            if(calltype.equals("unknown")) {
                return false;
            } else {
                // The flag is inverted: mute=true means audio enabled=false. The last argument
                // false marks this as a user mute, not one caused by hold.
                IAmLiveCoreObj.setAudioEnabled(calltype, !isaudiomute, remoteid, false);
            }
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * muteVideo: THis method mutes the video for video call
     * @param remoteid: The recepient of the call
     * @param isvideomute: Set video on off
     * @return if the operation is successful
     */
    public boolean muteVideo(final String remoteid, boolean isvideomute) {
        try {
            String calltype = CallHelper.getCallType(remoteid);
            if(calltype.equals("unknown")) {
                return false;
            } else {
                IAmLiveCoreObj.setVideoEnabled(calltype, !isvideomute, remoteid, false);
            }
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }
    /**
     * Overload used only by holdAVCall; isHolded=true tells the core the mute comes from hold, not
     * from the user.
     */
    private boolean muteAudio(final String remoteid, boolean isaudiomute, boolean isHolded) {
        try {
            String calltype = CallHelper.getCallType(remoteid);
            if(calltype.equals("unknown")) {
                return false;
            } else {
                IAmLiveCoreObj.setAudioEnabled(calltype, !isaudiomute, remoteid, isHolded);
            }
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * muteVideo: THis method mutes the video for video call
     * @param remoteid: The recepient of the call
     * @param isvideomute: Set video on off
     * @return if the operation is successful
     */
    private boolean muteVideo(final String remoteid, boolean isvideomute, boolean isHolded) {
        try {
            String calltype = CallHelper.getCallType(remoteid);
            if(calltype.equals("unknown")) {
                return false;
            } else {
                IAmLiveCoreObj.setVideoEnabled(calltype, !isvideomute, remoteid, isHolded);
            }
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * toggleCamera: THis method enables the camera for the video call
     * @param remoteid: The recepient of the call
     * @return if the operation is successful
     */
    public boolean toggleCamera(final String remoteid) {
        try {
            // Returns false without asking when the camera permission is missing, unlike the call
            // paths, which broadcast CSCLIENT_PERMISSION_NEEDED.
            if(ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                String calltype = CallHelper.getCallType(remoteid);
                if(calltype.equals("unknown")) {
                    return false;
                } else {
                    IAmLiveCoreObj.switchCamera(calltype, remoteid);
                }
            } else {
                return false;
            }
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * toggleVideocallViews: THis method toggles local and remote video view in video call
     * @param remoteid: The recepient of the call
     * @return if the operation is successful
     */
    public boolean toggleVideocallViews(final String remoteid) {
        try {
            boolean isremoteholded = CallHelper.isRemoteHeld(remoteid);
            boolean islocalholded = CallHelper.isLocalHeld(remoteid);
            // Views are not swapped while either side holds the call; the combined term adds
            // nothing beyond the first two.
            if(isremoteholded || islocalholded || (isremoteholded && islocalholded)) {
                return false;
            }
            if(ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                String calltype = CallHelper.getCallType(remoteid);
                if (calltype.equals("unknown")) {
                    return false;
                } else {
                    IAmLiveCoreObj.swapVideoViews(calltype, remoteid);
                }
            } else {
                return false;
            }
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * enableDefaultlocalVideoPreviewUX: THis method enables default video preview UX
     * @param isenable: is enabled or not
     * @return if the operation is successful
     */
    public boolean enableDefaultlocalVideoPreviewUX(boolean isenable) {
        try {
            if(isenable) {
                // The setting is read when each video call starts or is answered, so a change does
                // not affect a call already set up.
                CallDatabase.setIntSetting("setings_videocalldrag_enable", 1);
            } else {
                CallDatabase.setIntSetting("setings_videocalldrag_enable", 0);
            }
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * setIceTransportsType: THis method sets the ICE Transport mode
     * @param icetransportype: TYpe of ice transport to be set
     * @return if the operation is successful
     */
    public boolean setIceTransportsType(CSConstants.IceTransportsType icetransportype) {
        try {
            // The enum's ordinal is stored, so reordering or inserting IceTransportsType constants
            // changes how saved values are read.
            CallDatabase.setIntSetting("setings_ice_transport_type", icetransportype.ordinal());
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * setPreferredAudioCodec: THis method sets the preferred audio codec
     * @param preferred_audio_codec: Codec to be set
     * @return if the operation is successful
     */
    public boolean setPreferredAudioCodec(CSConstants.PreferredAudioCodec preferred_audio_codec) {
        String prefd_audiocodec;
        try {
            // Null means the default, opus. The name is stored, so renaming a constant breaks
            // values already saved.
            if(preferred_audio_codec == null) {
                preferred_audio_codec = CSConstants.PreferredAudioCodec.opus;
            }
            prefd_audiocodec = preferred_audio_codec.name();
            CallDatabase.setSetting("setings_preferred_audio_codec", prefd_audiocodec);

            AppConstants.logger.info("set audio codec:" + prefd_audiocodec);
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * setPreferredVideoCodec: THis method sets the preferred video codec
     * @param preferred_video_codec: Codec to be set
     * @return if the operation is successful
     */
    public boolean setPreferredVideoCodec(CSConstants.PreferredVideoCodec preferred_video_codec) {
        String prefd_videocodec;
        try {
            // A null from getMediaSetting would throw here and return false.
            String codec_exp = CallDatabase.getMediaSetting("mediasettings_prefvideocodec");
            // Switching to H264 is refused while the media setting is VP8. Both sides compare by
            // name, so with values VP8 and H264 the result is false and nothing is saved.
            if(preferred_video_codec != null && codec_exp.equals(CSConstants.PreferredVideoCodec.VP8.name()) && preferred_video_codec.name().equals(CSConstants.PreferredVideoCodec.H264.name())) {
                return false;
            }
            // Null falls back to the media setting, then to VP8 if that is empty, so a null
            // argument still saves a codec.
            if(preferred_video_codec == null) {
                prefd_videocodec=CallDatabase.getMediaSetting("mediasettings_prefvideocodec");
                if(prefd_videocodec.equals("")) {
                    prefd_videocodec = CSConstants.PreferredVideoCodec.VP8.name();
                }
                CallDatabase.setSetting("setings_preferred_video_codec", prefd_videocodec);
            } else {
                CallDatabase.setSetting("setings_preferred_video_codec", preferred_video_codec.name());
            }
            AppConstants.logger.info("set video codec:" + CallDatabase.getSetting("setings_preferred_video_codec"));
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * isCallAnswerable: THis method checks if the incoming call is answerable now or not
     * @param callid: Cal id of the incoming cal
     * @return if the call can be answered
     */
    public static boolean isCallAnswerable(final String callid) {
        return CallDatabase.isCallAnswerable(callid);
    }

    /**
     * startPstnCall: THis method starts the PSTN call
     * @param destinationnumber: The recepient number of the call
     * @return Id for the PSTN call
     */
    public String startPstnCall(String destinationnumber) {
        // Fixed to DONTRECORD, so PSTN calls are never recorded.
        CSConstants.CALLRECORD callrecord = CSConstants.CALLRECORD.DONTRECORD;
        String callid = UUID.randomUUID().toString();
        try {
            // When PSTN is turned off, nothing is broadcast and the id is still returned, so the
            // caller gets no sign the call was not placed.
            if(CallDatabase.getIntSetting("setings_enable_pstn_calls") == 1) {
                if(ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                    if(ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                        if(((TelephonyManager)CACommonService.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            // This branch is empty: a leading "+" is kept here, even though
                            // endPstnCall removes it.
                            if (destinationnumber.contains("+") == true) {
                            }
                            // brandPin is reloaded into global state on each outgoing call;
                            // answerPstnCall uses whatever value this last left there.
                            AppConstants.brandPin = CallDatabase.getSetting("setings_brandpin");
                            if(callrecord == CSConstants.CALLRECORD.RECORD) {
                                AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.RECORD.toString());
                            } else if(callrecord == CSConstants.CALLRECORD.DONTRECORD) {
                                AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.DONTRECORD.toString());
                            }
                            // The brand pin goes in the tenth argument, the only one PSTN setup
                            // fills beyond the video call's.
                            IAmLiveCoreObj.setupCall(true, destinationnumber, "pstn", "sdp", callid, null, null, null, null, AppConstants.brandPin, null, null, null, null, false, null);
                        } else {
                            Intent intentforgsmcallinprogress = new Intent(CSEvents.CSCLIENT_GSM_CALL_INPROGRESS);
                            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforgsmcallinprogress);
                        }
                    } else {
                        Intent intentforpermissionrequest = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                        intentforpermissionrequest.putExtra("neededpermission", "READ_PHONE_STATE");
                        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforpermissionrequest);

                    }
                } else {
                    Intent intentforpermissionrequest = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                    intentforpermissionrequest.putExtra("neededpermission", "RECORD_AUDIO");
                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforpermissionrequest);
                }
            }
        } catch (Exception e){
            CallHelper.logException(e);
        }
        return callid;
    }

    /**
     * answerPstnCall: THis method answers the PSTN call
     * @param remoteid: The recepient of the call
     * @param callid: CAll id of the call which has to be answered
     */
    public void answerPstnCall(final String remoteid, final String callid) {
        final CSConstants.CALLRECORD callrecord = CSConstants.CALLRECORD.DONTRECORD;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(ContextCompat.checkSelfPermission(CACommonService.appContext, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                        String  mysdp = "";
                        //get local sdp (up to 50 attempts, one second apart)
                        for (int i = 0; i < 50; i++) {
                            AppConstants.logger.info("get sdp attempt:" + i);
                            mysdp = CallDatabase.getCallSdp(callid);
                            if (mysdp.equals("")) {
                                Thread.sleep(1000);
                            } else if (mysdp.equals("CallEnded")) {
                                Intent intent = new Intent(CSEvents.CSCALL_CALLENDED);
                                intent.putExtra("dstmumber", AppConstants.phoneNumber);
                                intent.putExtra("srcnumber", remoteid);
                                intent.putExtra("callid", callid);
                                intent.putExtra("endStatus", 500);
                                intent.putExtra("endReason", "useralreadyendedthecall");
                                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);
                                AppConstants.logger.info("Call not answered1");
                                return;
                            } else {
                                break;
                            }
                        }
                        if (!remoteid.equals("") && !mysdp.equals("")) {
                            final String mysdp1 = mysdp;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if(((TelephonyManager)CACommonService.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                                        if(callrecord == CSConstants.CALLRECORD.RECORD) {
                                            AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.RECORD.toString());
                                        } else if(callrecord == CSConstants.CALLRECORD.DONTRECORD) {
                                            AppConstants.callRecordOptions.put(callid, CSConstants.CALLRECORD.DONTRECORD.toString());
                                        }
                                        // AppConstants.brandPin is read without reloading it, so an
                                        // answer before any outgoing PSTN call passes the value
                                        // AppState started with.
                                        IAmLiveCoreObj.setupCall(false, remoteid, "pstn", mysdp1, callid, null, null, null, null, AppConstants.brandPin, null, null, null, null, false, null);
                                    } else {
                                        Intent intentforgsmcallinprogress = new Intent(CSEvents.CSCLIENT_GSM_CALL_INPROGRESS);
                                        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforgsmcallinprogress);
                                    }
                                }
                            });
                        } else {
                            Intent intent = new Intent(CSEvents.CSCALL_CALLENDED);
                            intent.putExtra("dstmumber", AppConstants.phoneNumber);
                            intent.putExtra("srcnumber", remoteid);
                            intent.putExtra("callid", callid);
                            intent.putExtra("endStatus", 500);
                            intent.putExtra("endReason", "unknownsdpornumber");
                            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intent);
                        }
                    } else {
                        Intent intentforpermissionrequest = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                        intentforpermissionrequest.putExtra("neededpermission", "RECORD_AUDIO");
                        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(intentforpermissionrequest);
                    }
                } catch(Exception e) { CallHelper.logException(e);}
            }
        }).start();
    }

    /**
     * endPstnCall: THis method ends the PSTN call
     * @param remoteid: The recepient of the call
     * @param callid: CAll id of the call which has to end
     */
    public void endPstnCall(String remoteid, String callid) {
        try {
            // Every "+" is removed, not only a leading one. A null remoteid throws, and the
            // exception is logged.
            if (remoteid.contains("+") == true) {
                remoteid = remoteid.replace("+", "");
            }
            // Status 0 with an empty reason marks a normal PSTN hang-up.
            IAmLiveCoreObj.endCall("pstn", remoteid, callid, 0, "");
        } catch(Exception e) { CallHelper.logException(e);}
    }

    /**
     * holdPstnCall: THis method puts the PSTN call on hold
     * @param remoteid: The recepient of the call
     * @param isholded: Is PSTN call is on hold or not
     * @return if the operation is successful
     */
    public boolean holdPstnCall(final String remoteid, boolean isholded) {
        try {
            IAmLiveCoreObj.holdCall("pstn", isholded, remoteid);
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * sendDtmfInPstnCall: THis method send the DTMF in PSTN call
     * @param remoteid: The recepient of the call
     * @param dtmftone: DTMF tone
     * @return if the operation is successful
     */
    public boolean sendDtmfInPstnCall(String remoteid, String dtmftone) {
        try {
            IAmLiveCoreObj.sendDtmf("pstn", remoteid, dtmftone);
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * holdAVCall: THis method puts the A/V call on hold
     * @param remoteid: The recepient of the call
     * @param callid: CAll id of the call which has to be held or resumed
     * @param isholded: Sets the call on hold
     * @return if the operation is successful
     */
    public boolean holdAVCall(String remoteid, String callid, boolean isholded) {
        try {
            // Call type and hold state are looked up by callid here, while mute and camera calls
            // look them up by remoteid.
            String calltype = CallHelper.getCallType(callid);
            // Only voice and video calls can be held; the other known types are refused and return
            // false.
            if(calltype.equals("unknown") || calltype.equals("stream") || calltype.equals("screenshare") || calltype.equals("pstn")) {
                return false;
            } else {
                boolean isremoteholded = CallHelper.isRemoteHeld(callid);
                boolean islocalholded = CallHelper.isLocalHeld(callid);
                boolean isbothendholded = isremoteholded && islocalholded;
                AppConstants.logger.info("isremoteholded:" + isremoteholded);
                AppConstants.logger.info("islocalholded:" + islocalholded);
                AppConstants.logger.info("isbothendholded:" + isbothendholded);
                // When both ends hold, the only allowed move is a local resume. Only the hold
                // message is sent; local media is not un-muted here.
                if(isbothendholded) {
                    if(!isholded) {
                        if(calltype.equals("video")) {
                            IAmLiveCoreSendObj.sendHold(remoteid, CallType.E_VIDEOCALL, callid, isholded);
                            return true;
                        }
                        IAmLiveCoreSendObj.sendHold(remoteid, CallType.E_VOICECALL, callid, isholded);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // When only the remote side holds, a local hold sends only the signal and does
                    // not mute, since media is already stopped by the remote hold.
                    if(isremoteholded) {
                        if(isholded) {
                            if(calltype.equals("video")) {
                                IAmLiveCoreSendObj.sendHold(remoteid, CallType.E_VIDEOCALL, callid, isholded);
                                return true;
                            }
                            IAmLiveCoreSendObj.sendHold(remoteid, CallType.E_VOICECALL, callid, isholded);
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        // Resuming a local-only hold: media is turned back on first (muteAudio
                        // with false enables it), and the signal is sent only if that succeeds.
                        if(islocalholded) {
                            if(!isholded) {
                                if(calltype.equals("video")) {
                                    // The overloads are passed callid as their remote id, so they
                                    // look up the call type by call id, as holdAVCall does.
                                    if(muteAudio(callid, isholded, true) == true && muteVideo(callid, isholded, true) == true) {
                                        IAmLiveCoreSendObj.sendHold(remoteid, CallType.E_VIDEOCALL, callid, isholded);
                                        return true;
                                    } else {
                                        return false;
                                    }

                                }
                                if(muteAudio(callid, isholded, true) == true) {
                                    IAmLiveCoreSendObj.sendHold(remoteid, CallType.E_VOICECALL, callid, isholded);
                                    return true;
                                } else {
                                    return false;
                                }

                            } else {
                                return false;
                            }
                        } else {
                            // Neither side holds: resuming with isholded=false re-enables media
                            // that is already on and still sends the signal. Holding mutes first,
                            // so the peer is told only after local media has stopped.
                            if(calltype.equals("video")) {
                                // For video, audio must mute before video is tried; if audio
                                // fails, the && skips video and no hold is sent.
                                if(muteAudio(callid, isholded, true) == true && muteVideo(callid, isholded, true) == true) {
                                    IAmLiveCoreSendObj.sendHold(remoteid, CallType.E_VIDEOCALL, callid, isholded);
                                    return true;
                                } else {
                                    return false;
                                }

                            }
                            if(muteAudio(callid, isholded, true) == true) {
                                IAmLiveCoreSendObj.sendHold(remoteid, CallType.E_VOICECALL, callid, isholded);
                                return true;
                            } else {
                                return false;
                            }

                        }
                    }
                }
            }
        }catch(Exception e){
            CallHelper.logException(e);
            return false;
        }
    }
}
