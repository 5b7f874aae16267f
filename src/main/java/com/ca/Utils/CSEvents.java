package com.ca.Utils;

/**
 * Names of the local broadcasts the library sends to the app (and, for a few, listens for
 * itself). Each value is the constant's own name, so every action is distinct, and none equals the
 * end reason "UserTerminated" that the call engines compare against.
 */
public class CSEvents {

    // Client
    public static final String CSCLIENT_LOGIN_RESPONSE = "CSCLIENT_LOGIN_RESPONSE";
    public static final String CSCLIENT_NETWORKERROR = "CSCLIENT_NETWORKERROR";
    public static final String CSCLIENT_PERMISSION_NEEDED = "CSCLIENT_PERMISSION_NEEDED";
    public static final String CSCLIENT_GSM_CALL_INPROGRESS = "CSCLIENT_GSM_CALL_INPROGRESS";
    public static final String CSCLIENT_IMAGESDBUPDATED = "CSCLIENT_IMAGESDBUPDATED";

    // Contacts
    public static final String CSCONTACTS_CONTACTSUPDATED = "CSCONTACTS_CONTACTSUPDATED";

    // Profile photo transfers
    public static final String CSPROFILE_UPLOADSUCCESS = "CSPROFILE_UPLOADSUCCESS";
    public static final String CSPROFILE_UPLOADPROGRESS = "CSPROFILE_UPLOADPROGRESS";
    public static final String CSPROFILE_UPLOADFILEFAILED = "CSPROFILE_UPLOADFILEFAILED";
    public static final String CSPROFILE_DOWNLOADSUCCESS = "CSPROFILE_DOWNLOADSUCCESS";
    public static final String CSPROFILE_DOWNLOADPROGRESS = "CSPROFILE_DOWNLOADPROGRESS";
    public static final String CSPROFILE_DOWNLOADFAILED = "CSPROFILE_DOWNLOADFAILED";

    // Chat file transfers
    public static final String CSCHAT_FT_TX_STATE_CHANGED = "CSCHAT_FT_TX_STATE_CHANGED";

    // Calls. CALLENDED, NOANSWER and NOMEDIA double as end reasons, so they must stay distinct.
    public static final String CSCALL_CALLANSWERED = "CSCALL_CALLANSWERED";
    public static final String CSCALL_CALLENDED = "CSCALL_CALLENDED";
    public static final String CSCALL_NOANSWER = "CSCALL_NOANSWER";
    public static final String CSCALL_NOMEDIA = "CSCALL_NOMEDIA";
    public static final String CSCALL_CALLLOGUPDATED = "CSCALL_CALLLOGUPDATED";
    public static final String CSCALL_MEDIACONNECTED = "CSCALL_MEDIACONNECTED";
    public static final String CSCALL_MEDIADISCONNECTED = "CSCALL_MEDIADISCONNECTED";
    public static final String CSCALL_HOLD_UNHOLD_RESPONSE = "CSCALL_HOLD_UNHOLD_RESPONSE";
    public static final String CSCALL_MUTE_OR_UNMUTE = "CSCALL_MUTE_OR_UNMUTE";
}
