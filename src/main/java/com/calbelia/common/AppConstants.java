package com.calbelia.common;

import com.calbelia.model.GroupChangeInfo;
import com.calbelia.model.IceCandidateEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Process-wide state shared by the wrapper, the core, the call engines and the sync code: the
 * logger and clock, the signed-in user, connection and login flags, app foreground bookkeeping,
 * per-call maps, and the storage and S3 settings. Everything is static; fields that several
 * threads touch are volatile or thread-safe collections.
 */
public class AppConstants {

    // ---------------------------------------------------------------------------------------------
    // Logging and time

    /** The library's logger. Only info(String) is used. */
    public static final Logger logger = Logger.getLogger("com.calbelia");

    /** The same logger under the shorter name some callers use. */
    public static final Logger log = logger;

    /** A source of the current time in epoch milliseconds. */
    public interface Clock {
        long now();
    }

    /** Current time for timestamps and durations; replaceable in tests. */
    public static Clock clock = System::currentTimeMillis;

    // ---------------------------------------------------------------------------------------------
    // Server and account

    /** Server used when none is stored or given. */
    public static final String defaultServer = "localhost";
    public static final int defaultPort = 8050;

    /** Brand pin loaded from "setings_brandpin"; "99999" means no DoUri is provided. */
    public static volatile String brandPin = "99999";

    /** Region code (e.g. "GB") used to read native contact numbers; "" until set. */
    public static volatile String region = "";

    /** The signed-in user's own number, loaded from "setings_phoneNumber". */
    public static volatile String phoneNumber = "";

    /** The logged-in user id put in request headers. */
    public static volatile String currentUserId = "";

    /** The user id sent as updated_user_id in call requests. */
    public static volatile String updatedUserId = "";

    /** True once the stored "setings_isalreadysignedup" flag is "1". */
    public static volatile boolean signedUp = false;

    /** The forceSignIn flag of the latest signUp call. */
    public static volatile boolean isSignUp = false;

    /** Set while the connection is rebuilt after a server change; login status reads false. */
    public static volatile boolean reconnecting = false;

    /** A pending forced logout; login status reads false and the stored flag is cleared. */
    public static volatile boolean forceLogout = false;

    /** Whether the TLS link to the server is up. */
    public static volatile boolean tlsConnected = false;

    /** Set from SessionSetup.connect until SessionSetup.disconnect; a dropped link is reopened only then. */
    public static volatile boolean stayConnected = false;

    /** Guards the one-time "initialinitilizationdone" broadcast. */
    public static volatile boolean initialCallbacksSent = false;

    /** A login made while the app is in the background; decides isForegroundLogin. */
    public static volatile boolean isBackgroundLogin = false;

    /** Whether the latest login request was sent as a foreground login. */
    public static volatile boolean isForegroundLogin = false;

    /** A sync of the native contacts. */
    public interface ContactSync {
        void sync();
    }

    /** Reads the native contacts and syncs them; replaced once the contacts listener exists. */
    public static volatile ContactSync contactSync = () -> logger.info("contact sync not set up");

    // ---------------------------------------------------------------------------------------------
    // App lifecycle (kept by App's activity callbacks)

    public static volatile boolean isForeground = false;
    /** Foreground status as last written to "setings_appforgroundstatus". */
    public static volatile boolean appForegroundStatus = false;
    public static volatile boolean hasIncomingCall = false;
    public static volatile boolean hasOutgoingCall = false;
    /** Calls in progress; while above zero the session stays connected in the background. */
    public static volatile int callsCount = 0;
    /** Unread chats; while above zero the session stays connected in the background. */
    public static volatile int chatsCount = 0;
    public static volatile int missedCount = 0;
    public static volatile int notificationCount = 0;

    // ---------------------------------------------------------------------------------------------
    // Calls, keyed by call id

    /** CSConstants.CALLRECORD toString() chosen when the call was placed or answered. */
    public static final Map<String, String> callRecordOptions = new ConcurrentHashMap<>();

    /** The caller's context message; may hold null when the push carried none. */
    public static final Map<String, String> callerContextMessages = Collections.synchronizedMap(new HashMap<>());

    /** The caller's location JSON; may hold null when the push carried none. */
    public static final Map<String, String> callerLocations = Collections.synchronizedMap(new HashMap<>());

    /** Ids of the calls in progress. */
    public static final Set<String> activeCallIds = ConcurrentHashMap.newKeySet();

    /** The call engine (CallSession or VideoCallManager) of each call in progress. */
    public static final Map<String, Object> activeCalls = new ConcurrentHashMap<>();

    /** Remote ICE candidates received for calls and not yet handed to their engine. */
    public static final List<IceCandidateEntry> incallicecandidates = new CopyOnWriteArrayList<>();

    /** Call tokens for call requests, keyed by source user id or message id. */
    public static final Map<String, String> callTokens = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------------------------------------
    // Groups

    /** Change texts of the group info edits sent, keyed by group id, until the server's reply. */
    public static final Map<String, GroupChangeInfo> pendingGroupChangeAlerts = new ConcurrentHashMap<>();

    /** Descriptions of the group creates and edits sent (the server keeps none), until the reply: by name for a create. */
    public static final Map<String, String> pendingGroupDescriptions = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------------------------------------
    // Files and storage (folders are relative to external storage)

    public static final String PHOTO_DIR = "CSClient/Images/Received";
    public static final String VIDEO_DIR = "CSClient/Videos/Received";
    public static final String DOCUMENT_DIR = "CSClient/Documents/Received";
    public static final String AUDIO_DIR = "CSClient/Audios/Received";

    /** JSON key of CSChat.getDirectoryListing's result. */
    public static final String DIRECTORY_LISTING_KEY = "directories";

    /** Where profile photos are downloaded before being copied to profileFolder. */
    public static volatile String downloadFolder = "CSClient/Downloads";
    public static volatile String profileFolder = "CSClient/Profile Photos";
    public static volatile String profileThumbFolder = "CSClient/Thumbnails";

    /** One chat file download at a time: set while one runs. */
    public static volatile boolean downloadInProgress = false;

    /** While set, queued profile photo downloads wait. */
    public static volatile boolean downloadsPaused = false;

    // ---------------------------------------------------------------------------------------------
    // S3 (profile and chat files); set before ProfileImageTransfer.initTransferService

    public static volatile String awsAccessKey = "";
    public static volatile String awsSecretKey = "";
    public static volatile String s3Bucket = "";
    /** Region name for Region.getRegion(String). */
    public static volatile String awsRegion = "us-east-1";
}
