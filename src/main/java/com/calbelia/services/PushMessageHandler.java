/*
 * Decodes one push message per call into database rows and broadcasts, on a fresh background
 * thread. Each message first reloads the session and settings. The "text" value then selects one
 * branch: a promotional notice, a group or single chat, the start or end of a PSTN or audio/video
 * call, a joined contact, a login elsewhere, or an SMS. Start and end branches share a uniqueid1
 * lookup of seen ids, where an end is stored under the call id with "1" appended, so repeated
 * pushes are dropped and a start that follows its own end is not announced. Results go out through
 * explicit broadcasts to classes registered in the database, through local broadcasts, and through
 * the static fields and maps of AppConstants.
 */
package com.calbelia.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.ca.Utils.CSExplicitEvents;
import com.calbelia.core.CallHelper;
import com.calbelia.session.SessionSetup;
import com.calbelia.db.CallDatabase;
import com.calbelia.common.AppConstants;
import com.calbelia.common.CallActions;
import com.calbelia.common.Init;
import com.calbelia.protocol.BaseTypes.CallType;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * Processes incoming push messages on a background thread.
 */
public class PushMessageHandler {

    /**
     * Stores the application context of the given context in the static CACommonService.appContext
     * before delegating, because every branch on the worker thread reads that field to build
     * intents and reach system services. Any exception raised before the thread starts, including
     * the one a null context causes, is swallowed here, so the message is dropped without a log
     * entry.
     */
    public void handleMessage(Context context, final RemoteMessage message) {
        try {
            CACommonService.appContext = context.getApplicationContext();
            handleMessage(message);
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Returns at once, because all the work runs on a new thread started for each message. Two
     * pushes can therefore be processed at the same time, and both write the same static
     * AppConstants fields with no lock in this code. Callers of this overload must already have
     * set CACommonService.appContext, as the other overload does.
     */
    public void handleMessage(final RemoteMessage message) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread its own Looper, which Android requires before code on a
                // thread may create a Handler. Each message gets a new thread, so prepare is
                // called only once per thread.
                Looper.prepare();
                try {

                    AppConstants.log.info("From: " + message.getFrom());

                    // The session is loaded and connected before the settings are read and before
                    // any branch runs. An exception here skips the whole message through the outer
                    // catch, though releaseResources still runs afterwards.
                    SessionSetup ss = new SessionSetup();
                    ss.loadSession();
                    ss.connect();

                    // The signed-up flag and phone number are refreshed only when the settings
                    // cursor has at least one row; on an empty table both keep whatever the static
                    // fields already held. The phone number read here is what the incoming-call
                    // end branches send as "dstmumber". A null from getSetting for the signed-up
                    // key would throw at equals and end the message in the outer catch.
                    Cursor cur = CallDatabase.getSettings();
                    if (cur.getCount() > 0) {
                        if (CallDatabase.getSetting("setings_isalreadysignedup").equals("1")) {
                            AppConstants.signedUp = true;
                        } else {
                            AppConstants.signedUp = false;
                        }

                        AppConstants.phoneNumber = CallDatabase.getSetting("setings_phoneNumber");
                    }
                    cur.close();

                    Init.initialize();

                    // The message id and the two promotional values are read for every message,
                    // but only the promotional branch uses them. The user-notified value starts as
                    // "0" and becomes "1" in the stored row only after the broadcast has gone out.
                    String promotionalmessageid = message.getMessageId();
                    String messageType = message.getData().get("text");
                    String promotionalmessagetype = message.getData().get("promotionaltype");
                    String promotionalmessage = message.getData().get("promotionalmessage");
                    String promotionalmessageusernotified = "0";

                    // Logs the number of data entries in the push and its raw type string before
                    // any branch is chosen.
                    AppConstants.log.info("MESSAGE SIZE:" + message.getData().size());
                    AppConstants.log.info("MESSAGE TYPE:" + messageType);

                    // The "text" value is compared as a decimal string against each known type
                    // code in turn. A missing value, or a code not listed below, causes no work
                    // beyond the session and settings setup, and the thread still releases its
                    // resources at the end.
                    if (messageType != null) {
                        if (messageType.equals(String.valueOf(253))) {
                            // promotional message
                            if (promotionalmessageid == null) {
                                // Missing ids and values are stored and broadcast as empty strings
                                // rather than null.
                                promotionalmessageid = "";
                            }
                            if (messageType == null) {
                                messageType = "";
                            }
                            if (promotionalmessagetype == null) {
                                promotionalmessagetype = "";
                            }
                            if (promotionalmessage == null) {
                                promotionalmessage = "";
                            }
                            AppConstants.log.info("promotionalmessageid" + promotionalmessageid);
                            AppConstants.log.info("promotionalmessageapi" + messageType);
                            AppConstants.log.info("promotionalmessagetype" + promotionalmessagetype);
                            AppConstants.log.info("promotionalmessagemessage" + promotionalmessage);
                            AppConstants.log.info("promotionalmessageusernotified" + promotionalmessageusernotified);
                            CallDatabase.insertPromotionalMessage(promotionalmessageid, messageType, promotionalmessagetype, promotionalmessage,
                                    promotionalmessageusernotified);
                            // The stored message goes to the class registered for it, and its row
                            // then reads as notified. With no class registered, forName throws and
                            // the row stays "0".
                            final Intent intent = new Intent(CACommonService.appContext, Class
                                    .forName(CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSPromotionalMessage))).setAction(CSExplicitEvents.CSPromotionalMessage);
                            intent.putExtra("promotionalmessageid", promotionalmessageid);
                            intent.putExtra("promotionalmessagetype", promotionalmessagetype);
                            intent.putExtra("promotionalmessagemessage", promotionalmessage);
                            CACommonService.appContext.sendBroadcast(intent);
                            // Finds the row just inserted by its message id. moveToLast picks the
                            // newest row when the same id was stored more than once, and only that
                            // row's _id is marked "1". An empty cursor leaves the table unchanged.
                            Cursor promotionalCursor = CallDatabase.getPromotionalMessageByFilter("promotionalmessageid", promotionalmessageid);
                            if (promotionalCursor.moveToLast()) {
                                CallDatabase.updatePromotionalMessage("promotionalmessageusernotified", "1",
                                        promotionalCursor.getString(promotionalCursor.getColumnIndexOrThrow("_id")));
                            }
                            promotionalCursor.close();
                        } else if (messageType.equals(String.valueOf(55))
                                || messageType.equals(String.valueOf(331))) {
                            // group chat message
                            String mobnum = message.getData().get("smobnu");
                            // Group chat codes 55 and 331 read the same keys as single chats, plus
                            // sgroupid.
                            String uchatid = message.getData().get("uchatid");
                            String sfilename = message.getData().get("sfilename");
                            String sgroupid = message.getData().get("sgroupid");
                            // The chat type defaults to 1 when "stchattype" is missing or not a
                            // number. parseInt(null) and malformed text both throw
                            // NumberFormatException, and the inner catch keeps the default.
                            int stchatType = 1;
                            try {
                                String tMessageTypeString = message.getData().get("stchattype");
                                stchatType = Integer.parseInt(tMessageTypeString);
                            } catch (Exception ex) {
                                // keep the default chat type
                            }
                            String data = message.getData().get("data");
                            String msendtime = message.getData().get("usendtime");
                            // The send time and file size have no fallback, unlike the chat type.
                            // A missing or malformed "usendtime" or "ufilesize" throws
                            // NumberFormatException, the outer catch logs it, and no chat row is
                            // written.
                            long usendtime = Long.parseLong(msendtime);

                            String sthumbnailurl = message.getData().get("sthumbnailurl");
                            String s_p_contenttype = message.getData().get("scontenttype");
                            String sfilesizeValue = message.getData().get("ufilesize");
                            long fileSize = Long.parseLong(sfilesizeValue);

                            AppConstants.log.info("destinationnumber:" + mobnum);
                            AppConstants.log.info("uchatid:" + uchatid);
                            AppConstants.log.info("message:" + data);
                            AppConstants.log.info("filename:" + sfilename);
                            AppConstants.log.info("filelength:" + fileSize);

                            AppConstants.log.info("destinationnumber:" + mobnum);
                            AppConstants.log.info("uchatid:" + uchatid);
                            AppConstants.log.info("message:" + data);

                            // pad short messages with spaces
                            if (data.length() < 24 && stchatType <= 2) {
                                // Pads to exactly 25 characters, not 24, because the loop appends
                                // one space for each i from the current length through 24
                                // inclusive. For example, "hi" has length 2, so i runs from 2 to
                                // 24, 23 spaces are added, and the stored text has length 25.
                                // Texts of 24 or more characters, or chat types above 2, are
                                // stored unchanged. A missing "data" value throws at length() and
                                // the message is dropped through the outer catch.
                                for (int i = data.length(); i <= 24; i++)
                                    data = data + " ";

                            }

                            // Codes 55 and 331 differ only in the fourth, fifth and last
                            // arguments: 2, 0 and false for 55, against 1, 1 and true for 331. The
                            // sixth argument is 1 here together with the group id, where the
                            // single-chat branch passes 0 and an empty string.
                            if (messageType.equals(String.valueOf(55))) {
                                CallDatabase.insertChatMessage(uchatid, data, usendtime, 2, 0, 1, mobnum,
                                        sgroupid, stchatType, "", sthumbnailurl, s_p_contenttype, sfilename, fileSize, false);
                            } else {
                                CallDatabase.insertChatMessage(uchatid, data, usendtime, 1, 1, 1, mobnum,
                                        sgroupid, stchatType, "", sthumbnailurl, s_p_contenttype, sfilename, fileSize, true);
                            }
                        } else if (messageType.equals(String.valueOf(9))
                                || messageType.equals(String.valueOf(319))) {
                            // single chat message
                            String mobnum = message.getData().get("smobnu");
                            // Single chat codes 9 and 319 follow the same steps as group chats,
                            // with the same default, failure rules and padding, but read no group
                            // id.
                            String uchatid = message.getData().get("uchatid");
                            String sfilename = message.getData().get("sfilename");
                            int stchatType = 1;
                            try {
                                String tMessageTypeString = message.getData().get("stchattype");
                                stchatType = Integer.parseInt(tMessageTypeString);
                            } catch (Exception ex) {
                                // keep the default chat type
                            }
                            String data = message.getData().get("data");
                            String msendtime = message.getData().get("usendtime");
                            // As in the group branch, a missing or malformed "usendtime" or
                            // "ufilesize" throws and drops the message, while the chat type above
                            // falls back to 1.
                            long usendtime = Long.parseLong(msendtime);
                            String thumbnailUrl = message.getData().get("sthumbnailurl");
                            String s_p_contenttype = message.getData().get("scontenttype");
                            String sfilesizeValue = message.getData().get("ufilesize");
                            long fileSize = Long.parseLong(sfilesizeValue);
                            AppConstants.log.info("destinationnumber:" + mobnum);
                            AppConstants.log.info("uchatid:" + uchatid);
                            AppConstants.log.info("filename:" + sfilename);
                            AppConstants.log.info("filelength:" + fileSize);
                            AppConstants.log.info("message:" + data);

                            AppConstants.log.info("destinationnumber:" + mobnum);
                            AppConstants.log.info("uchatid:" + uchatid);
                            AppConstants.log.info("message:" + data);

                            // pad short messages with spaces
                            if (data.length() < 24 && stchatType <= 2) {
                                // Same padding rule as for group chats: a text shorter than 24
                                // characters with a chat type of at most 2 is extended to length
                                // 25. For example, a 10-character text gets 15 spaces.
                                for (int i = data.length(); i <= 24; i++)
                                    data = data + " ";

                            }

                            // Code 9 passes the same fixed values as 55, and 319 the same as 331,
                            // with 0 and an empty group id in place of the group fields.
                            if (messageType.equals(String.valueOf(9))) {
                                CallDatabase.insertChatMessage(uchatid, data, usendtime, 2, 0, 0, mobnum,
                                        "", stchatType, "", thumbnailUrl, s_p_contenttype, sfilename, fileSize, false);
                            } else {
                                CallDatabase.insertChatMessage(uchatid, data, usendtime, 1, 1, 0, mobnum,
                                        "", stchatType, "", thumbnailUrl, s_p_contenttype, sfilename, fileSize, true);
                            }

                        } else if (messageType.equals(String.valueOf(241))) {
                            // incoming PSTN call
                            AppConstants.log.info("TEST CALL FROM PUSH call active:"
                                    + message.getData().get("scallactive"));

                            // Waits about two seconds before announcing the PSTN call. It checks
                            // at roughly 0 and 1 seconds for a record under the call id with "1"
                            // appended, which is the key the 249 end branch stores. For scallid
                            // "abc" the loop looks for "abc1", and if the end has already arrived
                            // the method returns without announcing anything. That return leaves
                            // run before the final releaseResources call. An interrupted sleep
                            // throws InterruptedException, which the outer catch logs.
                            for (int index = 0; index < 2; index++) {
                                AppConstants.log.info("notify call in:" + (2 - index) + " sec");
                                Cursor searchCallCursorTemp = CallDatabase.queryUniqueId("uniqueid1", message.getData().get("scallid") + 1);
                                if (searchCallCursorTemp.getCount() > 0) {
                                    searchCallCursorTemp.close();
                                    AppConstants.log.info("TEST CALL FROM PUSH skipping call notification");
                                    return;
                                }
                                searchCallCursorTemp.close();
                                Thread.sleep(1000);
                            }

                            // The plain call id is the start record, so if an earlier push for the
                            // same call already stored it, nothing further happens. Otherwise it
                            // is stored before any other step, so a failure later in this branch
                            // still keeps the same push from being handled again.
                            Cursor searchCallCursor = CallDatabase.queryUniqueId("uniqueid1", message.getData().get("scallid"));
                            if (searchCallCursor.getCount() <= 0) {
                                // record the call id so that the call is not notified twice
                                CallDatabase.insertCallRecord("incomingpstncalls", message.getData().get("scallid"), "", "", 0);
                                long currTimeTemp = AppConstants.clock.now();
                                long startTimeTemp = Long.parseLong(message.getData().get("sstarttime"));
                                // diffTimeTemp feeds only the log line; the decision below
                                // recomputes the age from a fresh clock reading.
                                long diffTimeTemp = (currTimeTemp - startTimeTemp) / 1000;

                                AppConstants.log.info("TEST CALL FROM PUSH present time - call start time:" + diffTimeTemp);
                                int isCallActive = 0;

                                // isCallActive stays 0 when "scallactive" is missing or not a
                                // number. It is forced back to 0 when the device's telephony state
                                // is not idle, so a push that arrives during a phone call is
                                // logged as missed instead of announced. If getSystemService or
                                // getCallState throws after the parse, the parsed value is kept.
                                try {
                                    isCallActive = Integer.parseInt(message.getData().get("scallactive"));
                                    TelephonyManager tm = (TelephonyManager) CACommonService.appContext.getSystemService(Context.TELEPHONY_SERVICE);

                                    if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                                        isCallActive = 0;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Announces only when the flag is 1 and the clock difference
                                // divided by 1000 is at most 180. With a start of 1,000,000 and
                                // now at 1,180,999, integer division gives 180 and the call is
                                // announced; now at 1,181,000 gives 181 and the call goes to the
                                // missed log. A missing or malformed "sstarttime" has already
                                // thrown at the parse above, after the start record was stored.
                                if ((isCallActive == 1) && ((AppConstants.clock.now() - startTimeTemp) / 1000 <= 180)) {
                                    AppConstants.log.info("TEST CALL FROM PUSH1");
                                    // forName throws when no receiver class is registered for
                                    // CSCallReceiver. The outer catch then logs the exception, and
                                    // the call is neither announced nor logged as missed, while
                                    // its start record stays stored.
                                    final Intent intent = new Intent(CACommonService.appContext, Class
                                            .forName(CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSCallReceiver))).setAction(CSExplicitEvents.CSCallReceiver);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // stcalltype is matched against the ordinals of CallType: the
                                    // video ordinal gives "video", the PSTN ordinal gives "pstn",
                                    // and any other number gives "audio". A missing or non-numeric
                                    // value throws and stops the branch before the broadcast.
                                    if (Integer.parseInt(message.getData().get("stcalltype")) == CallType.E_VIDEOCALL.ordinal())
                                        intent.putExtra("callType", "video");
                                    else if (Integer.parseInt(message.getData().get("stcalltype")) == CallType.E_PSTNCALL.ordinal())
                                        intent.putExtra("callType", "pstn");
                                    else
                                        intent.putExtra("callType", "audio");

                                    if (Integer.parseInt(message.getData().get("scallactive")) == 1) {
                                        intent.putExtra("callactive", 1);
                                    } else {
                                        intent.putExtra("callactive", 0);
                                    }

                                    // The receiver gets the call id, both numbers and the start
                                    // time. This branch always sends a zero location, an empty
                                    // address and an empty call context, whereas the audio/video
                                    // branch parses these from the push.
                                    intent.putExtra("callid", message.getData().get("scallid"));
                                    intent.putExtra("sDstMobNu", message.getData().get("sdstmobnu"));
                                    intent.putExtra("srcnumber", message.getData().get("smobnu"));

                                    long callstarttime = Long.parseLong(message.getData().get("sstarttime"));
                                    intent.putExtra("callstarttime", callstarttime);

                                    Double locationLat = 0.0;
                                    Double locationLng = 0.0;
                                    String locationAddress = "";
                                    intent.putExtra("location_lat", locationLat);
                                    intent.putExtra("location_lng", locationLng);
                                    intent.putExtra("location_address", locationAddress);

                                    intent.putExtra("callcontext", "");

                                    AppConstants.log.info("TEST CALL FROM PUSH2");

                                    CACommonService.appContext.sendBroadcast(intent);

                                    AppConstants.log.info("Call context:" + message.getData().get("scallcontext"));
                                    AppConstants.log.info("Call location:" + message.getData().get("slocation"));

                                    // Stored after the broadcast, and so only for announced calls.
                                    // The values are the raw push strings, so either may be null.
                                    AppConstants.callerContextMessages.put(message.getData().get("scallid"), message.getData().get("scallcontext"));
                                    AppConstants.callerLocations.put(message.getData().get("scallid"), message.getData().get("slocation"));

                                } else {
                                    AppConstants.log.info("No call is not active");
                                    // On the missed-call path, the name comes from the first
                                    // matching contact, and an empty result becomes "Unknown". The
                                    // log entry is stamped with the current clock time, not the
                                    // call start time, and a CSCALL_CALLLOGUPDATED local broadcast
                                    // then tells listeners that the log changed.
                                    String contactName = "";
                                    Cursor namec = CallDatabase.getContactByNumber(message.getData().get("smobnu"));
                                    if (namec.getCount() > 0) {
                                        namec.moveToNext();
                                        contactName = namec.getString(namec.getColumnIndexOrThrow("contact_name"));
                                    }
                                    namec.close();
                                    if (contactName.equals("")) {
                                        contactName = "Unknown";
                                    }

                                    long curr_time = AppConstants.clock.now();
                                    // Uses the same three-way type match as the announcement:
                                    // video, PSTN, otherwise audio. The subject string is the only
                                    // difference between the three inserts.
                                    if (Integer.parseInt(message.getData().get("stcalltype")) == CallType.E_VIDEOCALL.ordinal()) {
                                        CallDatabase.insertCallLog(contactName, message.getData().get("smobnu"), "MISSED VIDEO CALL", curr_time,
                                                "0", "", message.getData().get("scallid"));
                                    } else if (Integer.parseInt(message.getData().get("stcalltype")) == CallType.E_PSTNCALL.ordinal()) {
                                        CallDatabase.insertCallLog(contactName, message.getData().get("smobnu"), "MISSED PSTN CALL", curr_time,
                                                "0", "", message.getData().get("scallid"));
                                    } else {
                                        CallDatabase.insertCallLog(contactName, message.getData().get("smobnu"), "MISSED AUDIO CALL", curr_time,
                                                "0", "", message.getData().get("scallid"));
                                    }

                                    Intent callIntent = new Intent(CSEvents.CSCALL_CALLLOGUPDATED);
                                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(callIntent);

                                }
                            }
                            searchCallCursor.close();
                        } else if (messageType.equals(String.valueOf(205))) {
                            // end of an outgoing PSTN call
                            AppConstants.log.info("TEST END OUT PSTN CALL FROM PUSH:" + message.getData().get("scallid"));

                            AppConstants.log.info("scallid:" + message.getData().get("scallid"));
                            AppConstants.log.info("sdstmobnu:" + message.getData().get("sdstmobnu"));
                            AppConstants.log.info("scallid:" + message.getData().get("scallid"));
                            AppConstants.log.info("ssendstatus:" + message.getData().get("ssendstatus"));
                            AppConstants.log.info("ssendreason:" + message.getData().get("ssendreason"));

                            // The outgoing PSTN end (205) is deduplicated by the call id with "1"
                            // appended, for example "abc1" for call "abc". The plain id is not
                            // checked, so this record is separate from any start record.
                            Cursor searchCallCursor = CallDatabase.queryUniqueId("uniqueid1", message.getData().get("scallid") + 1);
                            if (searchCallCursor.getCount() <= 0) {
                                // record the call end so that it is not handled twice
                                CallDatabase.insertCallRecord("outgoingpstncalls", message.getData().get("scallid") + 1, "", "", 0);

                                // Two local broadcasts go out in this order: PSTN_CALL_END_ACTION
                                // with returncode, message and callid, then CSCALL_CALLENDED with
                                // the numbers, id, status and reason. Status and reason come from
                                // "ssendstatus" and "ssendreason" and are passed as strings,
                                // whereas the incoming end branches send endStatus as an int.
                                Intent callEndReqIntent = new Intent(CallActions.PSTN_CALL_END_ACTION);
                                callEndReqIntent.putExtra("returncode", message.getData().get("ssendstatus"));
                                callEndReqIntent.putExtra("message", message.getData().get("ssendreason"));
                                callEndReqIntent.putExtra("callid", message.getData().get("scallid"));
                                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(callEndReqIntent);

                                Intent callIntent2 = new Intent(CSEvents.CSCALL_CALLENDED);
                                callIntent2.putExtra("dstmumber", message.getData().get("sdstmobnu"));
                                callIntent2.putExtra("srcnumber", message.getData().get("smobnu"));
                                callIntent2.putExtra("callid", message.getData().get("scallid"));
                                callIntent2.putExtra("endStatus", message.getData().get("ssendstatus"));
                                callIntent2.putExtra("endReason", message.getData().get("ssendreason"));
                                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(callIntent2);

                            }
                            searchCallCursor.close();

                        } else if (messageType.equals(String.valueOf(249))) {
                            // end of an incoming PSTN call
                            AppConstants.log.info("END CALL FROM PUSH");
                            // The incoming PSTN end (249) stores the call id with "1" appended.
                            // This is the key the 241 start branch polls for, so an end that
                            // arrives during that wait stops the call from being announced.
                            Cursor searchCallCursor = CallDatabase.queryUniqueId("uniqueid1", message.getData().get("scallid") + 1);
                            if (searchCallCursor.getCount() <= 0) {
                                // record the call end so that it is not handled twice
                                CallDatabase.insertCallRecord("incomingpstncalls", message.getData().get("scallid") + 1, "", "", 0);

                                // dstmumber is the phone number loaded from settings at the start
                                // of the thread, not a value from the push.
                                Intent callEndReqIntent = new Intent("incomingCallEndedReq");
                                callEndReqIntent.putExtra("dstmumber", AppConstants.phoneNumber);
                                callEndReqIntent.putExtra("srcnumber", message.getData().get("smobnu"));
                                callEndReqIntent.putExtra("callid", message.getData().get("scallid"));

                                // A missing or malformed "sendstatus" only drops the endStatus
                                // extra from this intent, and the broadcast still goes out. The
                                // same rule holds for the CSCALL_CALLENDED intent below.
                                try {
                                    callEndReqIntent.putExtra("endStatus", Integer.parseInt(message.getData().get("sendstatus")));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                callEndReqIntent.putExtra("endReason ", message.getData().get("sendreason"));
                                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(callEndReqIntent);

                                AppConstants.log.info("END CALL FROM PUSH1");

                                Intent callIntent = new Intent(CSEvents.CSCALL_CALLENDED);
                                callIntent.putExtra("dstmumber", AppConstants.phoneNumber);
                                callIntent.putExtra("srcnumber", message.getData().get("smobnu"));
                                callIntent.putExtra("callid", message.getData().get("scallid"));

                                try {
                                    callIntent.putExtra("endStatus", Integer.parseInt(message.getData().get("sendstatus")));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                callIntent.putExtra("endReason", message.getData().get("sendreason"));
                                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(callIntent);
                                AppConstants.log.info("END CALL FROM PUSH2");

                                // check if call is missed and add in call logs
                                Cursor callLogCursor = CallDatabase.queryCallLog("calllog_callid", message.getData().get("scallid"));
                                // A missed entry is added only when no call-log row carries this
                                // call id. It uses the same name lookup, "Unknown" fallback and
                                // three-way type match as the start branch, and then sends
                                // CSCALL_CALLLOGUPDATED.
                                if (callLogCursor.getCount() <= 0) {
                                    long curr_time = AppConstants.clock.now();

                                    String contactName = "";
                                    Cursor namec = CallDatabase.getContactByNumber(message.getData().get("smobnu"));
                                    if (namec.getCount() > 0) {
                                        namec.moveToNext();
                                        contactName = namec.getString(namec.getColumnIndexOrThrow("contact_name"));
                                    }
                                    namec.close();
                                    if (contactName.equals("")) {
                                        contactName = "Unknown";
                                    }
                                    AppConstants.log.info("END CALL FROM PUSH3");
                                    // add call to call logs
                                    if (Integer.parseInt(message.getData().get("stcalltype")) == CallType.E_VIDEOCALL.ordinal()) {
                                        CallDatabase.insertCallLog(contactName, message.getData().get("smobnu"), "MISSED VIDEO CALL",
                                                curr_time, "0", "", message.getData().get("scallid"));
                                    } else if (Integer.parseInt(message.getData().get("stcalltype")) == CallType.E_PSTNCALL.ordinal()) {
                                        CallDatabase.insertCallLog(contactName, message.getData().get("smobnu"), "MISSED PSTN CALL",
                                                curr_time, "0", "", message.getData().get("scallid"));
                                    } else {
                                        CallDatabase.insertCallLog(contactName, message.getData().get("smobnu"), "MISSED AUDIO CALL",
                                                curr_time, "0", "", message.getData().get("scallid"));
                                    }

                                    Intent callIntent3 = new Intent(CSEvents.CSCALL_CALLLOGUPDATED);
                                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(callIntent3);
                                    AppConstants.log.info("END CALL FROM PUSH4");
                                }
                                callLogCursor.close();

                            }
                            searchCallCursor.close();

                        } else if (messageType.equals(String.valueOf(195))) {
                            // incoming audio or video call
                            AppConstants.log.info("TEST CALL FROM PUSH call active:"
                                    + message.getData().get("scallactive"));

                            // Same two-second wait as the PSTN start branch, here polling for the
                            // record the 199 branch stores under the call id with "1" appended.
                            // Returning early here also leaves run before releaseResources.
                            for (int index = 0; index < 2; index++) {
                                AppConstants.log.info("notify call in:" + (2 - index) + " sec");
                                Cursor searchCallCursorTemp = CallDatabase.queryUniqueId("uniqueid1", message.getData().get("scallid") + 1);
                                if (searchCallCursorTemp.getCount() > 0) {
                                    searchCallCursorTemp.close();
                                    AppConstants.log.info("TEST CALL FROM PUSH skipping call notification");
                                    return;
                                }
                                searchCallCursorTemp.close();
                                Thread.sleep(1000);
                            }

                            // The start record is stored with "avcalls" as its first argument,
                            // where the PSTN branch passes "incomingpstncalls". Both look the id
                            // up with the same uniqueid1 query.
                            Cursor searchCallCursor = CallDatabase.queryUniqueId("uniqueid1", message.getData().get("scallid"));
                            if (searchCallCursor.getCount() <= 0) {
                                // record the call id so that the call is not notified twice
                                CallDatabase.insertCallRecord("avcalls", message.getData().get("scallid"), "", "", 0);
                                long currTimeTemp = AppConstants.clock.now();
                                long startTimeTemp = Long.parseLong(message.getData().get("sstarttime"));
                                long diffTimeTemp = (currTimeTemp - startTimeTemp) / 1000;

                                AppConstants.log.info("TEST CALL FROM PUSH present time - call start time:" + diffTimeTemp);
                                int isCallActive = 0;

                                try {
                                    isCallActive = Integer.parseInt(message.getData().get("scallactive"));
                                    TelephonyManager tm = (TelephonyManager) CACommonService.appContext.getSystemService(Context.TELEPHONY_SERVICE);

                                    if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                                        isCallActive = 0;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Same rule as for PSTN calls: the flag must be 1, the telephony
                                // state idle, and the age at most 180 after dividing by 1000.
                                // Otherwise the call is logged as missed.
                                if ((isCallActive == 1) && ((AppConstants.clock.now() - startTimeTemp) / 1000 <= 180)) {
                                    AppConstants.log.info("TEST CALL FROM PUSH1");
                                    final Intent intent = new Intent(CACommonService.appContext, Class
                                            .forName(CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSCallReceiver))).setAction(CSExplicitEvents.CSCallReceiver);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // Only two outcomes here: the video ordinal gives "video", and
                                    // every other value, the PSTN ordinal included, gives "audio".
                                    if (Integer.parseInt(message.getData().get("stcalltype")) == CallType.E_VIDEOCALL.ordinal())
                                        intent.putExtra("callType", "video");
                                    else
                                        intent.putExtra("callType", "audio");

                                    if (Integer.parseInt(message.getData().get("scallactive")) == 1) {
                                        intent.putExtra("callactive", 1);
                                    } else {
                                        intent.putExtra("callactive", 0);
                                    }
                                    intent.putExtra("callid", message.getData().get("scallid"));
                                    intent.putExtra("sDstMobNu", message.getData().get("sdstmobnu"));
                                    intent.putExtra("srcnumber", message.getData().get("smobnu"));

                                    long callstarttime = Long.parseLong(message.getData().get("sstarttime"));
                                    intent.putExtra("callstarttime", callstarttime);

                                    AppConstants.log.info("TEST CALL FROM PUSH2");

                                    // callcontext is put before the location is parsed, so a parse
                                    // failure keeps the context but leaves all three location
                                    // extras out. "slocation" must be a JSON object whose
                                    // "address", "lat" and "lon" can be read as strings. For
                                    // example, {"address":"x","lat":"12.5","lon":"7.25"} sends
                                    // 12.5 and 7.25 as Doubles. A missing key, bad JSON or a
                                    // non-numeric coordinate is caught here, and the broadcast
                                    // below is still sent.
                                    try {
                                        String callContext = message.getData().get("scallcontext");
                                        if (callContext == null) {
                                            callContext = "";
                                        }
                                        intent.putExtra("callcontext", callContext);

                                        Double locationLat = 0.0;
                                        Double locationLng = 0.0;
                                        String locationAddress = "";
                                        String Location = message.getData().get("slocation");
                                        if ((Location == null) || (Location.equals(""))) {
                                            // no Location
                                            intent.putExtra("location_lat", locationLat);
                                            intent.putExtra("location_lng", locationLng);
                                            intent.putExtra("location_address", locationAddress);

                                        } else {
                                            // handle location parsing
                                            JSONObject json_data = new JSONObject(Location);
                                            locationAddress = json_data.getString("address");
                                            String slocationLat = json_data.getString("lat");
                                            String slocationLng = json_data.getString("lon");

                                            locationLat = Double.valueOf(slocationLat);
                                            locationLng = Double.valueOf(slocationLng);

                                            intent.putExtra("location_lat", locationLat);
                                            intent.putExtra("location_lng", locationLng);
                                            intent.putExtra("location_address", locationAddress);
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    // Sent even when the location block failed, because its
                                    // exceptions are caught above.
                                    CACommonService.appContext.sendBroadcast(intent);

                                    AppConstants.log.info("Call context:" + message.getData().get("scallcontext"));
                                    AppConstants.log.info("Call location:" + message.getData().get("slocation"));

                                    AppConstants.callerContextMessages.put(message.getData().get("scallid"), message.getData().get("scallcontext"));
                                    AppConstants.callerLocations.put(message.getData().get("scallid"), message.getData().get("slocation"));

                                } else {
                                    AppConstants.log.info("No call is not active");
                                    String contactName = "";
                                    Cursor namec = CallDatabase.getContactByNumber(message.getData().get("smobnu"));
                                    if (namec.getCount() > 0) {
                                        namec.moveToNext();
                                        contactName = namec.getString(namec.getColumnIndexOrThrow("contact_name"));
                                    }
                                    namec.close();
                                    if (contactName.equals("")) {
                                        contactName = "Unknown";
                                    }

                                    long curr_time = AppConstants.clock.now();

                                    // The missed-call subject has only two values: video for the
                                    // video ordinal, audio for everything else.
                                    String subject = "";
                                    if (Integer.parseInt(message.getData().get("stcalltype")) == CallType.E_VIDEOCALL.ordinal()) {
                                        subject = "MISSED VIDEO CALL";
                                    } else {
                                        subject = "MISSED AUDIO CALL";
                                    }
                                    CallDatabase.insertCallLog(contactName, message.getData().get("smobnu"), subject, curr_time, "0", "",
                                            message.getData().get("scallid"));

                                    Intent callIntent2 = new Intent(CSEvents.CSCALL_CALLLOGUPDATED);
                                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(callIntent2);

                                }
                            }
                            searchCallCursor.close();
                        } else if (messageType.equals(String.valueOf(199))) {
                            // end of an incoming audio or video call
                            AppConstants.log.info("END CALL FROM PUSH");
                            // The audio/video end (199) stores the call id with "1" appended,
                            // which is the key the 195 branch polls for.
                            Cursor searchCallCursor = CallDatabase.queryUniqueId("uniqueid1", message.getData().get("scallid") + 1);
                            if (searchCallCursor.getCount() <= 0) {
                                // record the call end so that it is not handled twice
                                CallDatabase.insertCallRecord("avcalls", message.getData().get("scallid") + 1, "", "", 0);
                                Intent callEndReqIntent = new Intent("directAudioVideoCallEndReq");
                                callEndReqIntent.putExtra("dstmumber", AppConstants.phoneNumber);
                                callEndReqIntent.putExtra("srcnumber", message.getData().get("smobnu"));
                                callEndReqIntent.putExtra("callid", message.getData().get("scallid"));
                                // "uendstatus" is parsed without a local catch, unlike the PSTN
                                // end branch. A missing or malformed value throws after the end
                                // record has been stored, so no broadcast or call-log entry
                                // follows, and a repeat of the same push is skipped as already
                                // handled.
                                callEndReqIntent.putExtra("endStatus", Integer.parseInt(message.getData().get("uendstatus")));
                                callEndReqIntent.putExtra("endReason ", message.getData().get("sendreason"));
                                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(callEndReqIntent);

                                AppConstants.log.info("END CALL FROM PUSH1");

                                Intent callIntent = new Intent(CSEvents.CSCALL_CALLENDED);
                                callIntent.putExtra("dstmumber", AppConstants.phoneNumber);
                                callIntent.putExtra("srcnumber", message.getData().get("smobnu"));
                                callIntent.putExtra("callid", message.getData().get("scallid"));
                                callIntent.putExtra("endStatus", Integer.parseInt(message.getData().get("uendstatus")));
                                callIntent.putExtra("endReason", message.getData().get("sendreason"));
                                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(callIntent);

                                AppConstants.log.info("END CALL FROM PUSH2");

                                // check if call is missed and add in call logs
                                Cursor callLogCursor = CallDatabase.queryCallLog("calllog_callid", message.getData().get("scallid"));
                                // As in the PSTN end branch, a missed entry is added only when no
                                // call-log row has this call id. Here the type match has two
                                // outcomes, video or audio.
                                if (callLogCursor.getCount() <= 0) {
                                    long curr_time = AppConstants.clock.now();

                                    String contactName = "";
                                    Cursor namec = CallDatabase.getContactByNumber(message.getData().get("smobnu"));
                                    if (namec.getCount() > 0) {
                                        namec.moveToNext();
                                        contactName = namec.getString(namec.getColumnIndexOrThrow("contact_name"));
                                    }
                                    namec.close();
                                    if (contactName.equals("")) {
                                        contactName = "Unknown";
                                    }
                                    AppConstants.log.info("END CALL FROM PUSH3");

                                    // add call to call logs
                                    if (Integer.parseInt(message.getData().get("stcalltype")) == CallType.E_VIDEOCALL.ordinal()) {
                                        CallDatabase.insertCallLog(contactName, message.getData().get("smobnu"), "MISSED VIDEO CALL",
                                                curr_time, "0", "", message.getData().get("scallid"));
                                    } else {
                                        CallDatabase.insertCallLog(contactName, message.getData().get("smobnu"), "MISSED AUDIO CALL",
                                                curr_time, "0", "", message.getData().get("scallid"));
                                    }

                                    Intent callIntent3 = new Intent(CSEvents.CSCALL_CALLLOGUPDATED);
                                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(callIntent3);
                                    AppConstants.log.info("END CALL FROM PUSH4");
                                }
                                callLogCursor.close();

                            }
                            searchCallCursor.close();

                        } else if (messageType.equals(String.valueOf(5))) {
                            // a contact joined
                            AppConstants.log.info("TEST USER JOINED PUSH");
                            // A joined contact is deduplicated by the joined number itself, in the
                            // same uniqueid1 lookup used for call ids. Each number is therefore
                            // announced once for as long as its record stays stored.
                            Cursor searchCallCursor = CallDatabase.queryUniqueId("uniqueid1", message.getData().get("sjoinedusermobnu"));
                            if (searchCallCursor.getCount() <= 0) {
                                CallDatabase.insertCallRecord("userjoined", message.getData().get("sjoinedusermobnu"), "", "", 0);
                                final Intent intent = new Intent(CACommonService.appContext, Class
                                        .forName(CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSUserJoined))).setAction(CSExplicitEvents.CSUserJoined);
                                intent.putExtra("number", message.getData().get("sjoinedusermobnu"));

                                // The name is that of the first matching contact, or an empty
                                // string when there is no match. Unlike in the call branches, it
                                // is not replaced by "Unknown".
                                String contactName = "";
                                Cursor namec = CallDatabase.getContactByNumber(message.getData().get("sjoinedusermobnu"));
                                if (namec.getCount() > 0) {
                                    namec.moveToNext();
                                    contactName = namec.getString(namec.getColumnIndexOrThrow("contact_name"));
                                }
                                namec.close();
                                intent.putExtra("name", contactName);
                                CACommonService.appContext.sendBroadcast(intent);

                            }
                            searchCallCursor.close();

                        } else if (messageType.equals(String.valueOf(311))) {
                            // logged in on another device
                            AppConstants.log.info("TEST E_LOGIN_ELSE_WHERE_NOTIFICATION_RQT_VALUE FROM PUSH");
                            // Sent with no extras for every push of this type. No deduplication
                            // record is kept, so repeats all reach the registered class.
                            final Intent intent = new Intent(CACommonService.appContext, Class
                                    .forName(CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSLoginElseWhereNotification))).setAction(CSExplicitEvents.CSLoginElseWhereNotification);
                            CACommonService.appContext.sendBroadcast(intent);
                        } else if (messageType.equals(String.valueOf(365))
                                || messageType.equals(String.valueOf(371))) {
                            // SMS message

                            String sDstMobNu = message.getData().get("sDstMobNu");
                            String sSmsId = message.getData().get("sSmsId");
                            String smslastchangedateString = message.getData().get("ullSentTime");
                            // Codes 365 and 371 both read and log the same fields, and a missing
                            // or malformed "ullSentTime" throws here for either. Only 365 goes on
                            // to the broadcast below, so for 371 parsing and logging are all that
                            // happen.
                            long smslastchangedate = Long.parseLong(smslastchangedateString);
                            String sMessage = message.getData().get("sMessage");

                            String sFromNumber = message.getData().get("sFromNumber");
                            String bIsReply = message.getData().get("bIsReply");
                            String sOldSmsId = message.getData().get("sOldSmsId");
                            String eDirection = message.getData().get("eDirection");

                            AppConstants.log.info("sDstMobNu:" + sDstMobNu);
                            AppConstants.log.info("sSmsId:" + sSmsId);
                            AppConstants.log.info("ullSentTime:" + smslastchangedate);
                            AppConstants.log.info("sMessage:" + sMessage);
                            AppConstants.log.info("sFromNumber:" + sFromNumber);
                            AppConstants.log.info("bIsReply:" + bIsReply);
                            AppConstants.log.info("sOldSmsId:" + sOldSmsId);
                            AppConstants.log.info("eDirection:" + eDirection);

                            // The SMS is passed on as received: every value except the sent time
                            // stays a string, including bIsReply and eDirection. No deduplication
                            // record is kept, so a repeated push is broadcast again.
                            if (messageType.equals(String.valueOf(365))) {
                                final Intent intent = new Intent(CACommonService.appContext, Class
                                        .forName(CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSSmsReceiver))).setAction(CSExplicitEvents.CSSmsReceiver);
                                intent.putExtra("sDstMobNu", sDstMobNu);
                                intent.putExtra("sSmsId", sSmsId);
                                intent.putExtra("ullSentTime", smslastchangedate);
                                intent.putExtra("sMessage", sMessage);
                                intent.putExtra("sFromNumber", sFromNumber);
                                intent.putExtra("bIsReply", bIsReply);
                                intent.putExtra("sOldSmsId", sOldSmsId);
                                intent.putExtra("eDirection", eDirection);
                                CACommonService.appContext.sendBroadcast(intent);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception from the setup or a branch ends the message here and is passed
                    // to CallHelper.logException. Work already done, such as a stored start or end
                    // record, is not undone.
                    CallHelper.logException(e);
                }
                // Runs after normal completion and after a caught exception, but not after the
                // early returns in the two call-start waits.
                CallHelper.releaseResources();
            }
        }).start();

    }

}
