package com.calbelia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ca.Utils.CSConstants;
import com.calbelia.common.AppConstants;
import com.calbelia.services.CACommonService;

import java.util.List;
import java.util.Map;

/**
 * The library's SQLite store: settings, contacts, profiles, images, call log, call records,
 * chats, groups, promotional messages, URLs and channels, all in one database. Every member is
 * static and works on the database of the current {@link CACommonService#appContext}; when that
 * Context changes (a new Application) a new helper is opened. Text getters return "" rather than
 * null. Returned cursors belong to the caller, who closes them. Column names that callers pass
 * as filters are used as identifiers; all values are bound as parameters.
 */
public class CallDatabase extends SQLiteOpenHelper {

	private static final String NAME = "calldatabase.db";
	/**
	 * onCreate runs only for a new file, so a schema change here needs a higher VERSION and
	 * matching steps in onUpgrade.
	 */
	private static final int VERSION = 1;

	/** Columns of the single UI settings row: mute all, then one per explicit event kind. */
	private static final String[] UI_FLAGS = {"uisetings_muteallnotifications", "uisetings_muteuserjoined",
			"uisetings_mutecalls", "uisetings_mutechats", "uisetings_mutegroupnotifications", "uisetings_mutemissedcalls",
			"uisetings_mutepromotionalmessages", "uisetings_muteloginelsewhere", "uisetings_mutesms"};

	/**
	 * Ends with ", " so that the next column follows directly; CHANNEL_COLUMNS carries its own
	 * closing parenthesis.
	 */
	private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
	private static final String CHANNEL_COLUMNS = "channel_id TEXT, channel_name TEXT, channel_description TEXT, "
			+ "channel_type INTEGER, channel_profile_pic TEXT)";
	private static final String[] SCHEMA = {
			"CREATE TABLE settings (" + ID + "setting_key TEXT UNIQUE, setting_value TEXT)",
			"CREATE TABLE mediasettings (" + ID + "setting_key TEXT UNIQUE, setting_value TEXT)",
			"CREATE TABLE uisettings (" + ID + String.join(" INTEGER, ", UI_FLAGS) + " INTEGER)",
			"CREATE TABLE appdetails (" + ID + "appdetailsappname TEXT, appdetailscustomerid TEXT, appdetailsappid TEXT, "
					+ "appdetailsappsecrete TEXT)",
			"CREATE TABLE explicitevents (" + ID + "eventaction TEXT UNIQUE, receivername TEXT)",
			// syncstatus 1: deleted while logged out, the server is not told yet
			"CREATE TABLE contacts (" + ID + "contact_id TEXT, contact_name TEXT, contact_number TEXT, "
					+ "isAppContact INTEGER DEFAULT 0, rawnumber TEXT, isdirectcontact INTEGER, contacttype INTEGER, "
					+ "contactsusername TEXT, contactstatus TEXT, contactspicid TEXT, contactsuserid TEXT, "
					+ "contactsimagefilepath TEXT, contactsthumbpath TEXT, isacinquired INTEGER, syncstatus INTEGER DEFAULT 0)",
			"CREATE TABLE profiles (" + ID + "sUserId TEXT, sUserName TEXT, sPresenceStatusMsg TEXT, sProfilePicId TEXT, "
					+ "isSelf INTEGER DEFAULT 0)",
			// imageinfile 1: the picture is the file at imagefilepath, otherwise the imagedata bytes
			"CREATE TABLE images (" + ID + "imageid TEXT UNIQUE, imagedata BLOB, imageinfile INTEGER DEFAULT 0, "
					+ "imagefilepath TEXT DEFAULT '', imagefilethumbnailpath TEXT DEFAULT '', imagependingdownload TEXT DEFAULT '0', "
					+ "imagetopicid TEXT, imagemessagetime TEXT)",
			"CREATE TABLE blockednumbers (" + ID + "blocked_number TEXT)",
			"CREATE TABLE calllog (" + ID + "calllog_name TEXT, calllog_number TEXT, calllog_type TEXT, calllog_time INTEGER, "
					+ "calllog_duration TEXT, calllog_extra TEXT, calllog_callid TEXT, callog_calle_context_message TEXT, "
					+ "callog_calle_location TEXT, callog_caller_context_message TEXT, callog_caller_location TEXT)",
			// records that a call id (or call id + "1" for its end, or a joined number) was handled
			"CREATE TABLE callrecords (" + ID + "recordtype TEXT, uniqueid1 TEXT, uniqueid2 TEXT, uniqueid3 TEXT, recordstatus INTEGER)",
			// the remote SDP of an incoming call
			"CREATE TABLE calls (" + ID + "callid TEXT UNIQUE, sdp TEXT DEFAULT '')",
			// status of a sent row: 0 not yet delivered, 2 delivered, 5 read (1: synced by push from
			// another device); a received row is 2 on arrival, 5 once its read receipt is sent;
			// isSender 1: sent from this user
			"CREATE TABLE chats (" + ID + "chat_id TEXT, message TEXT, chat_time INTEGER, status INTEGER, isSender INTEGER, "
					+ "isGroupMessage INTEGER, destination_number TEXT, destination_groupid TEXT, message_type INTEGER, "
					+ "upload_file_path TEXT, thumbnail_url TEXT, content_type TEXT, file_name TEXT, file_size INTEGER, "
					+ "isSyncMessage INTEGER, download_file_path TEXT DEFAULT '', chatfileautosendorrecv INTEGER DEFAULT 0, "
					+ "chatfiletransferid INTEGER DEFAULT 0, isdirty INTEGER DEFAULT 0)",
			"CREATE TABLE chatgroups (" + ID + "group_id TEXT, group_name TEXT, group_dec TEXT, group_profile_pic TEXT)",
			"CREATE TABLE groupcontacts (" + ID + "group_id TEXT, contact_number TEXT, isadmin INTEGER DEFAULT 0)",
			"CREATE TABLE groupchatmessageinfo (" + ID + "chat_id TEXT, group_id TEXT, contact_number TEXT, status INTEGER, "
					+ "status_time INTEGER)",
			"CREATE TABLE promotionalmessages (" + ID + "promotionalmessageid TEXT, promotionalmessageapi TEXT, "
					+ "promotionalmessagetype TEXT, promotionalmessagemessage TEXT, promotionalmessageusernotified TEXT)",
			"CREATE TABLE urls (" + ID + "url_name TEXT, url TEXT)",
			"CREATE TABLE streamviewers (" + ID + "stream_id TEXT, viewer_number TEXT)",
			"CREATE TABLE channels (" + ID + CHANNEL_COLUMNS,
			"CREATE TABLE searchchannels (" + ID + CHANNEL_COLUMNS,
			"CREATE TABLE channeladmins (" + ID + "channel_id TEXT, channel_admin_number TEXT)",
			"CREATE TABLE channelsubscribers (" + ID + "channel_id TEXT, subscriber_number TEXT)",
			"CREATE TABLE channelcomments (" + ID + "post_id TEXT, comment_by TEXT, comment TEXT, comment_time INTEGER)",
	};

	/** Chats with the peer's contact name, the group name and the conversation id (group or number). */
	private static final String CHAT_VIEW = "(SELECT c.*, "
			+ "(SELECT contact_name FROM contacts WHERE contact_number=c.destination_number LIMIT 1) AS contact_name, "
			+ "(SELECT group_name FROM chatgroups WHERE group_id=c.destination_groupid LIMIT 1) AS group_name, "
			+ "CASE WHEN c.isGroupMessage=1 THEN c.destination_groupid ELSE c.destination_number END AS remote_id "
			+ "FROM chats c)";
	/**
	 * A received message counts as unread until its status is 5.
	 */
	private static final String UNREAD = "isSender=0 AND status<>5";
	private static final String MEDIA = "message_type IN (?,?,?,?)";
	/**
	 * PENDING_UPLOAD and PENDING_DOWNLOAD each take four arguments through MEDIA. When joined they
	 * need eight, in the order the conditions appear.
	 */
	private static final String PENDING_UPLOAD = "(isSender=1 AND status=0 AND " + MEDIA + ")";
	private static final String PENDING_DOWNLOAD = "(isSender=0 AND download_file_path='' AND " + MEDIA + ")";

	private static CallDatabase helper;
	private final Context context;

	private CallDatabase(Context context) {
		super(context, NAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : SCHEMA)
			db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only one version so far
	}

	/** The database of the current application Context, opening a new helper when it changed. */
	private static synchronized SQLiteDatabase db() {
		Context context = CACommonService.appContext;
		// The helper is tied to the exact Context object. A different one closes the old helper
		// before a new one opens the same file. The method is synchronized so that two threads
		// cannot both open helpers.
		if (helper == null || helper.context != context) {
			if (helper != null)
				helper.close();
			helper = new CallDatabase(context);
		}
		// getWritableDatabase hands back the helper's already open database. Nested calls made
		// inside a transaction here therefore join that transaction on the same thread.
		return helper.getWritableDatabase();
	}

	private static Cursor query(String sql, String... args) {
		return db().rawQuery(sql, args);
	}

	private static Cursor select(String table, String where, String... args) {
		// Every select returns its rows in _id order, which is insertion order.
		return db().query(table, null, where, args, null, null, "_id");
	}

	/** The first column of the first row, or "" when there is none. */
	private static String text(String sql, String... args) {
		Cursor c = query(sql, args);
		try {
			// A missing row and a NULL value both give "", so callers cannot tell an unset value
			// from a stored "".
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	private static int toInt(String s) {
		try {
			// Non-numeric or empty text gives 0. s is never null here because text() returns ""
			// when there is nothing.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** ContentValues from column/value pairs. */
	private static ContentValues values(Object... pairs) {
		ContentValues cv = new ContentValues();
		// pairs alternate column name and value and must have an even length. A Boolean or any
		// other type is stored as its toString(), which is why callers pass 1/0 ints.
		for (int i = 0; i < pairs.length; i += 2) {
			String key = (String) pairs[i];
			Object v = pairs[i + 1];
			if (v == null)
				cv.putNull(key);
			else if (v instanceof Integer)
				cv.put(key, (Integer) v);
			else if (v instanceof Long)
				cv.put(key, (Long) v);
			else if (v instanceof byte[])
				cv.put(key, (byte[]) v);
			else
				cv.put(key, v.toString());
		}
		return cv;
	}

	private static void insert(String table, ContentValues cv) {
		db().insert(table, null, cv);
	}

	private static void replace(String table, ContentValues cv) {
		// Relies on a UNIQUE column (setting_key, eventaction, imageid, callid). The conflicting
		// row is deleted and a new one inserted, so columns not given go back to their defaults
		// and _id changes.
		db().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static int update(String table, ContentValues cv, String where, String... args) {
		return db().update(table, cv, where, args);
	}

	private static int delete(String table, String where, String... args) {
		return db().delete(table, where, args);
	}

	private static String like(String keyword) {
		// Any % and _ inside keyword still act as wildcards. An empty keyword gives "%%", which
		// matches every non-null value.
		return "%" + keyword + "%";
	}

	// ---- settings ----

	public static String getSetting(String key) {
		return text("SELECT setting_value FROM settings WHERE setting_key=?", key);
	}

	public static void setSetting(String key, String value) {
		replace("settings", values("setting_key", key, "setting_value", value));
	}

	/** An int kept in the settings store; 0 when unset. */
	public static int getIntSetting(String key) {
		return toInt(getSetting(key));
	}

	public static void setIntSetting(String key, int value) {
		setSetting(key, String.valueOf(value));
	}

	public static Cursor getSettings() {
		return select("settings", null);
	}

	public static void deleteAllSettings() {
		delete("settings", null);
	}

	public static String getMediaSetting(String key) {
		return text("SELECT setting_value FROM mediasettings WHERE setting_key=?", key);
	}

	public static void setAutoDownloadFiles(int enabled) {
		setIntSetting("setings_autodownloadfiles", enabled);
	}

	public static int getAutoDownloadFiles() {
		return getIntSetting("setings_autodownloadfiles");
	}

	public static void setChatDownloadPreferredNetwork(CSConstants.CHATFTDOWNLOADPREFNW network) {
		setSetting("setings_chatdownloadprefnw", network.name());
	}

	/** The stored network, ANY when none is stored. */
	public static CSConstants.CHATFTDOWNLOADPREFNW getChatDownloadPreferredNetwork() {
		String name = getSetting("setings_chatdownloadprefnw");
		// Only names written by the setter (the enum's name()) can be read back. Any other stored
		// text makes valueOf throw IllegalArgumentException.
		return name.equals("") ? CSConstants.CHATFTDOWNLOADPREFNW.ANY : CSConstants.CHATFTDOWNLOADPREFNW.valueOf(name);
	}

	public static void clearUiSettings() {
		delete("uisettings", null);
	}

	public static void insertUiSettings(int muteAll, int muteUserJoined, int muteCalls, int muteChats, int muteGroupNotifications,
			int muteMissedCalls, int mutePromotionalMessages, int muteLoginElseWhere, int muteSms) {
		int[] flags = {muteAll, muteUserJoined, muteCalls, muteChats, muteGroupNotifications, muteMissedCalls,
				mutePromotionalMessages, muteLoginElseWhere, muteSms};
		ContentValues cv = new ContentValues();
		// flags follows the order of UI_FLAGS; a new flag needs the same position in both.
		for (int i = 0; i < flags.length; i++)
			cv.put(UI_FLAGS[i], flags[i]);
		insert("uisettings", cv);
	}

	public static int getUiSettingInt(String column) {
		// Reads whichever row comes first, so clearUiSettings must run before insertUiSettings to
		// keep a single row. With no row at all the flag reads 0.
		return toInt(text("SELECT " + column + " FROM uisettings LIMIT 1"));
	}

	/** Keeps a single row of app details. */
	public static void updateAppDetails(String appName, String customerId, String appId, String appSecret) {
		delete("appdetails", null);
		insert("appdetails", values("appdetailsappname", appName, "appdetailscustomerid", customerId,
				"appdetailsappid", appId, "appdetailsappsecrete", appSecret));
	}

	public static Cursor getAppDetails() {
		return select("appdetails", null);
	}

	/** Empties every table; false if that failed. */
	public static boolean reset() {
		try {
			SQLiteDatabase db = db();
			// sqlite_sequence is skipped along with the other sqlite_ tables, so AUTOINCREMENT ids
			// keep counting after a reset. Tables are emptied, not dropped, so the schema stays at
			// VERSION.
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' "
					+ "AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null);
			// All the deletes run in one transaction: a failure rolls back every table and the
			// method returns false.
			db.beginTransaction();
			try {
				while (c.moveToNext())
					db.delete(c.getString(0), null, null);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				c.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Stores the fully qualified receiver class an explicit event is sent to. */
	public static void registerExplicitEvent(String eventAction, String receiverName) {
		replace("explicitevents", values("eventaction", eventAction, "receivername", receiverName));
	}

	public static String getRegisteredExplicitEvent(String eventAction) {
		return text("SELECT receivername FROM explicitevents WHERE eventaction=?", eventAction);
	}

	// ---- contacts, profiles, images ----

	public static void insertContact(ContentValues contact) {
		insert("contacts", contact);
	}

	public static Cursor getContactByNumber(String number) {
		return select("contacts", "contact_number=?", number);
	}

	/** The contact's name, or "Unknown" when there is no named contact. */
	public static String getContactName(String number) {
		String name = text("SELECT contact_name FROM contacts WHERE contact_number=?", number);
		// Also "Unknown" when the stored name is empty or NULL.
		return name.equals("") ? "Unknown" : name;
	}

	public static void removeContact(String number) {
		delete("contacts", "contact_number=?", number);
	}

	/** Removes a contact deleted while logged out (syncstatus 1) once the server has been told. */
	public static void removeDeletedContact(String number) {
		delete("contacts", "contact_number=? AND syncstatus=1", number);
	}

	public static void setContactSyncStatus(String number, int status) {
		update("contacts", values("syncstatus", status), "contact_number=?", number);
	}

	/** The contact's live status as the server last reported it: "online", "offline" or "typing". */
	public static void setContactPresence(String number, String presence) {
		update("contacts", values("contactstatus", presence), "contact_number=?", number);
	}

	/** Records the server's answer for a contact: app user or not, and the app user's profile id. */
	public static void setAppContact(String number, boolean isAppContact, String profileId) {
		// isacinquired 1 records that the server was asked, whatever the answer was.
		update("contacts", values("isAppContact", isAppContact ? 1 : 0, "contactsuserid", profileId, "isacinquired", 1),
				"contact_number=?", number);
	}

	public static Cursor getContacts() {
		return query("SELECT * FROM contacts ORDER BY contact_name COLLATE NOCASE");
	}

	public static Cursor searchContacts(String keyword) {
		return query("SELECT * FROM contacts WHERE contact_name LIKE ? OR contact_number LIKE ? "
				+ "ORDER BY contact_name COLLATE NOCASE", like(keyword), like(keyword));
	}

	public static Cursor getAppContacts() {
		return query("SELECT * FROM contacts WHERE isAppContact=1 ORDER BY contact_name COLLATE NOCASE");
	}

	public static Cursor searchAppContacts(String keyword) {
		return query("SELECT * FROM contacts WHERE isAppContact=1 AND (contact_name LIKE ? OR contact_number LIKE ?) "
				+ "ORDER BY contact_name COLLATE NOCASE", like(keyword), like(keyword));
	}

	public static Cursor getContactsByFilter(String column, String value) {
		return select("contacts", column + "=?", value);
	}

	/** Contacts and groups in one list: name, number (group id for groups), isgroup. */
	public static Cursor getContactsAndGroups() {
		// With the empty keyword this lists every row whose name or number is not null.
		return searchContactsAndGroups("");
	}

	public static Cursor searchContactsAndGroups(String keyword) {
		return query("SELECT * FROM (SELECT contact_name AS name, contact_number AS number, 0 AS isgroup FROM contacts "
				+ "UNION ALL SELECT group_name, group_id, 1 FROM chatgroups) WHERE name LIKE ? OR number LIKE ? "
				+ "ORDER BY name COLLATE NOCASE", like(keyword), like(keyword));
	}

	public static Cursor getBlockedNumbers() {
		return select("blockednumbers", null);
	}

	public static Cursor getBlockedNumbersByFilter(String column, String value) {
		return select("blockednumbers", column + "=?", value);
	}

	/** Adds a blocked number once. */
	public static void insertBlockedNumber(String number) {
		// Deleting first keeps one row per number, since the table has no UNIQUE constraint.
		removeBlockedNumber(number);
		insert("blockednumbers", values("blocked_number", number));
	}

	public static void removeBlockedNumber(String number) {
		delete("blockednumbers", "blocked_number=?", number);
	}

	public static Cursor getSelfProfile() {
		return select("profiles", "isSelf=1");
	}

	public static Cursor getProfileByFilter(String column, String value) {
		return select("profiles", column + "=?", value);
	}

	/**
	 * Keeps one profile row per user: name, status text and photo id ("" for none). This user's
	 * own profile is the one row with isSelf 1.
	 */
	public static void saveProfile(String userId, String name, String status, String picId, boolean isSelf) {
		ContentValues cv = values("sUserId", userId, "sUserName", name, "sPresenceStatusMsg", status, "sProfilePicId", picId,
				"isSelf", isSelf ? 1 : 0);
		// The self profile is found by isSelf alone, so a new userId overwrites it. Other users
		// are matched by sUserId and never touch the self row.
		int updated = isSelf ? update("profiles", cv, "isSelf=1") : update("profiles", cv, "sUserId=? AND isSelf=0", userId);
		// Nothing matched, so this is the first row for this user or for self.
		if (updated == 0)
			insert("profiles", cv);
	}

	/** A contact's name and photo id from the user's profile; returns the number of contact rows changed. */
	public static int setContactProfile(String number, String name, String picId) {
		return update("contacts", values("contactsusername", name, "contactspicid", picId), "contact_number=?", number);
	}

	/** Inserts or replaces the image row; inFile says whether the picture is the file or the data. */
	public static void saveImage(String imageId, byte[] data, boolean inFile, String filePath, String thumbnailPath) {
		// Because this is a replace, the imagependingdownload, imagetopicid and imagemessagetime
		// of an earlier row with this id go back to their defaults.
		replace("images", values("imageid", imageId, "imagedata", data, "imageinfile", inFile ? 1 : 0,
				"imagefilepath", filePath, "imagefilethumbnailpath", thumbnailPath));
	}

	public static void updateImageColumn(String imageId, String column, String value) {
		update("images", values(column, value), "imageid=?", imageId);
	}

	public static void updateImageData(String imageId, String column, byte[] data) {
		update("images", values(column, data), "imageid=?", imageId);
	}

	public static String getImageFilePath(String imageId) {
		return text("SELECT imagefilepath FROM images WHERE imageid=?", imageId);
	}

	public static String getImageThumbnailFilePath(String imageId) {
		return text("SELECT imagefilethumbnailpath FROM images WHERE imageid=?", imageId);
	}

	/** The picture of an image row, or null when there is none. */
	public static Bitmap getImageBitmap(String imageId) {
		Cursor c = select("images", "imageid=?", imageId);
		try {
			if (!c.moveToFirst())
				return null;
			String path = c.getString(c.getColumnIndexOrThrow("imagefilepath"));
			// The file is used only when imageinfile is 1 and the path is non-empty; otherwise the
			// blob is decoded. Either decode may return null.
			if (c.getInt(c.getColumnIndexOrThrow("imageinfile")) == 1 && path != null && !path.equals(""))
				return BitmapFactory.decodeFile(path);
			byte[] data = c.getBlob(c.getColumnIndexOrThrow("imagedata"));
			return data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		} finally {
			c.close();
		}
	}

	public static Cursor getImagesByFilter(String column, String value) {
		return select("images", column + "=?", value);
	}

	public static void removeImagesByFilter(String topicId, String messageTime) {
		delete("images", "imagetopicid=? AND imagemessagetime=?", topicId, messageTime);
	}

	/** Decodes the file subsampled by a power of two to about the requested size. */
	public static Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills only the size fields of options and decodes no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample only while both halved sides still reach the request, so neither side
		// ends smaller than asked. E.g. 4000x3000 asked at 1000x700: 2 gives 2000x1500 and 4 gives
		// 1000x750, while 8 would give 500x375, so the sample is 4.
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	// ---- call log and call records ----

	/** extra is stored in calllog_extra (always "" in the callers). */
	public static void insertCallLog(String name, String number, String type, long time, String duration, String extra,
			String callId) {
		insert("calllog", values("calllog_name", name, "calllog_number", number, "calllog_type", type, "calllog_time", time,
				"calllog_duration", duration, "calllog_extra", extra, "calllog_callid", callId));
	}

	public static Cursor queryCallLog(String column, String value) {
		return select("calllog", column + "=?", value);
	}

	public static void updateCallLogByCallId(String callId, String column, String value) {
		updateCallLog(callId, column, value);
	}

	public static void updateCallLogIntColumn(String callId, String column, int value) {
		updateCallLog(callId, column, value);
	}

	private static void updateCallLog(String callId, String column, Object value) {
		update("calllog", values(column, value), "calllog_callid=?", callId);
	}

	/** Updates the row whose calllog_time is the call's start time. */
	public static void updateCallLogByTime(long time, String column, String value) {
		// The time is bound as text, and the INTEGER affinity of calllog_time makes it compare as
		// a number. It must equal the stored start time exactly.
		update("calllog", values(column, value), "calllog_time=?", String.valueOf(time));
	}

	/** Sets type (e.g. "FAILED_OUTGOING VIDEO CALL"), time and duration of a call, adding its row if missing. */
	public static void updateCallLogType(String callId, long time, String type, int duration) {
		ContentValues cv = values("calllog_type", type, "calllog_time", time, "calllog_duration", String.valueOf(duration));
		// With no row for the call yet, one is inserted with an empty name, number and extra so
		// that the call still shows in the log.
		if (update("calllog", cv, "calllog_callid=?", callId) == 0) {
			cv.putAll(values("calllog_name", "", "calllog_number", "", "calllog_extra", "", "calllog_callid", callId));
			insert("calllog", cv);
		}
	}

	public static Cursor getCallLog() {
		return query("SELECT * FROM calllog ORDER BY calllog_time DESC");
	}

	/** The latest row of each group, with calllog_count rows in the group. */
	private static Cursor groupedCallLog(String groupBy) {
		// As with any single MAX aggregate in SQLite, the other columns come from the row with the
		// greatest calllog_time, so each group is shown by its latest call.
		return query("SELECT *, MAX(calllog_time) AS calllog_lasttime, COUNT(*) AS calllog_count FROM calllog GROUP BY "
				+ groupBy + " ORDER BY calllog_lasttime DESC");
	}

	public static Cursor getCallLogGroupedByNumber() {
		return groupedCallLog("calllog_number");
	}

	public static Cursor getCallLogGroupedByNumberAndDirection() {
		// The second key is 1 for types containing "OUTGOING" and 0 otherwise, so each number gets
		// at most two groups.
		return groupedCallLog("calllog_number, instr(calllog_type, 'OUTGOING')>0");
	}

	public static Cursor getCallLogGroupedByNumberAndDate() {
		// calllog_time is in milliseconds, so dividing by 1000 gives seconds for 'unixepoch'
		// (1700000000000 becomes 1700000000). That is then turned into the local calendar date, so
		// the calls to one number split per day.
		return groupedCallLog("calllog_number, date(calllog_time/1000, 'unixepoch', 'localtime')");
	}

	public static Cursor searchCallLogNames(String keyword) {
		return query("SELECT * FROM calllog WHERE calllog_name LIKE ? ORDER BY calllog_time DESC", like(keyword));
	}

	public static Cursor getCallLogByIntFilter(String column, int value) {
		return queryCallLog(column, String.valueOf(value));
	}

	public static Cursor getCallLogByTwoFilters(String column1, String value1, String column2, String value2) {
		return select("calllog", column1 + "=? AND " + column2 + "=?", value1, value2);
	}

	public static Cursor getCallLogByThreeFilters(String column1, String value1, String column2, String value2,
			String column3, String value3) {
		return select("calllog", column1 + "=? AND " + column2 + "=? AND " + column3 + "=?", value1, value2, value3);
	}

	public static Cursor getCallLogByThreeFiltersInt(String column1, String value1, String column2, String value2,
			String column3, int value3) {
		return getCallLogByThreeFilters(column1, value1, column2, value2, column3, String.valueOf(value3));
	}

	public static Cursor getCallLogByEitherFilter(String column1, String value1, String column2, String value2) {
		return select("calllog", column1 + "=? OR " + column2 + "=?", value1, value2);
	}

	public static void deleteAllCallLog() {
		delete("calllog", null);
	}

	public static void deleteCallLogByFilter(String column, String value) {
		delete("calllog", column + "=?", value);
	}

	public static void deleteCallLogByRowId(int rowId) {
		delete("calllog", "_id=?", String.valueOf(rowId));
	}

	public static void insertCallRecord(String recordType, String uniqueId1, String uniqueId2, String uniqueId3, int status) {
		insert("callrecords", values("recordtype", recordType, "uniqueid1", uniqueId1, "uniqueid2", uniqueId2,
				"uniqueid3", uniqueId3, "recordstatus", status));
	}

	public static Cursor queryUniqueId(String column, String value) {
		return select("callrecords", column + "=?", value);
	}

	/**
	 * The remote SDP of an incoming call: "" while none is stored, "CallEnded" once the call's end
	 * was recorded (the call record under callId + "1").
	 */
	public static String getCallSdp(String callId) {
		// The end of a call is a call record whose uniqueid1 is callId + "1". Once that record
		// exists, the stored SDP is no longer returned.
		if (!text("SELECT uniqueid1 FROM callrecords WHERE uniqueid1=?", callId + "1").equals(""))
			return "CallEnded";
		return text("SELECT sdp FROM calls WHERE callid=?", callId);
	}

	/** True while the incoming call has an SDP, has not ended and has no engine yet (is not answered). */
	public static boolean isCallAnswerable(String callId) {
		String sdp = getCallSdp(callId);
		// An entry in AppConstants.activeCalls means the call already has an engine.
		return !sdp.equals("") && !sdp.equals("CallEnded") && !AppConstants.activeCalls.containsKey(callId);
	}

	/** Stores the remote SDP (the offer) of an incoming call, replacing any stored for that call. */
	public static void setCallSdp(String callId, String sdp) {
		replace("calls", values("callid", callId, "sdp", sdp));
	}

	/** Drops the stored SDP of a call whose media never connected. */
	public static void clearCallData(String callId) {
		delete("calls", "callid=?", callId);
	}

	// ---- chats ----

	/**
	 * fileName holds the push's file name; RequestEncoder passes its reference message id there.
	 * syncMessage is true for the messages pushed as 331/319.
	 */
	public static void insertChatMessage(String chatId, String message, long time, int status, int isSender,
			int isGroupMessage, String number, String groupId, int messageType, String filePath, String thumbnailUrl,
			String contentType, String fileName, long fileSize, boolean syncMessage) {
		insert("chats", values("chat_id", chatId, "message", message, "chat_time", time, "status", status,
				"isSender", isSender, "isGroupMessage", isGroupMessage, "destination_number", number,
				"destination_groupid", groupId, "message_type", messageType, "upload_file_path", filePath,
				"thumbnail_url", thumbnailUrl, "content_type", contentType, "file_name", fileName, "file_size", fileSize,
				"isSyncMessage", syncMessage ? 1 : 0));
	}

	public static Cursor queryChats(String column, String value) {
		return select("chats", column + "=?", value);
	}

	/**
	 * The int is bound as text and compares numerically against INTEGER columns.
	 */
	public static Cursor getChatsByIntFilter(String column, int value) {
		return queryChats(column, String.valueOf(value));
	}

	public static Cursor getChatsByTwoFilters(String column1, String value1, String column2, String value2) {
		return select("chats", column1 + "=? AND " + column2 + "=?", value1, value2);
	}

	public static void updateChatString(String chatId, String column, String value) {
		updateChat(chatId, column, value);
	}

	public static void updateChatInt(String chatId, String column, int value) {
		updateChat(chatId, column, value);
	}

	private static void updateChat(String chatId, String column, Object value) {
		update("chats", values(column, value), "chat_id=?", chatId);
	}

	public static void updateChatStatus(String chatId, int status) {
		updateChatInt(chatId, "status", status);
	}

	/** Raises the status of a message this user sent (2 delivered, 5 read); a later, lower report is ignored. */
	public static void raiseSentChatStatus(String chatId, int status) {
		// A repeated or lower report, such as a delivery arriving after read, matches no row. The
		// status is bound as text but compares as a number because of the column's INTEGER
		// affinity.
		update("chats", values("status", status), "chat_id=? AND isSender=1 AND status<?", chatId, String.valueOf(status));
	}

	/** Note the order: the value first, then the column. True when rows were deleted. */
	public static boolean deleteChatMessages(String value, String column) {
		return delete("chats", column + "=?", value) > 0;
	}

	@Deprecated
	public static void updateChatMessageByFilter(String messageType, int isDirty) {
		update("chats", values("isdirty", isDirty), "message_type=?", messageType);
	}

	public static Cursor getChats() {
		return select("chats", null);
	}

	public static Cursor getUnreadChats() {
		return select("chats", UNREAD);
	}

	public static Cursor getUnreadChatsByNumber(String number) {
		return select("chats", UNREAD + " AND destination_number=?", number);
	}

	/** One row per conversation (its latest matching message), with contact_name, group_name and remote_id. */
	private static Cursor conversations(String where, String... args) {
		// SQLite fills the bare columns of an aggregate that has a single MAX from the row holding
		// that maximum. So each conversation row carries its newest message (highest _id), and
		// last_id equals that row's _id.
		return query("SELECT *, MAX(_id) AS last_id FROM " + CHAT_VIEW + " WHERE " + where
				+ " GROUP BY remote_id ORDER BY last_id DESC", args);
	}

	/** Messages with contact_name, group_name and remote_id. */
	private static Cursor messages(String where, String... args) {
		// The subqueries of CHAT_VIEW take one name each (LIMIT 1), so a number stored under
		// several contacts still yields one row per message.
		return query("SELECT * FROM " + CHAT_VIEW + " WHERE " + where + " ORDER BY _id", args);
	}

	public static Cursor getChatsGroupedByRemoteId() {
		return conversations("1");
	}

	/** Conversations where a message, the name or the number matches. */
	public static Cursor searchAllChats(String keyword) {
		String k = like(keyword);
		return conversations("message LIKE ? OR contact_name LIKE ? OR group_name LIKE ? OR remote_id LIKE ?", k, k, k, k);
	}

	/** Conversations whose contact or group name matches. */
	public static Cursor searchChatNames(String keyword) {
		return conversations("contact_name LIKE ? OR group_name LIKE ?", like(keyword), like(keyword));
	}

	public static Cursor searchChatNamesAndMessages(String keyword) {
		String k = like(keyword);
		return messages("message LIKE ? OR contact_name LIKE ? OR group_name LIKE ?", k, k, k);
	}

	public static Cursor searchChatMessages(String keyword) {
		return messages("message LIKE ?", like(keyword));
	}

	public static Cursor searchInSingleChat(String keyword, String number) {
		return messages("message LIKE ? AND destination_number=?", like(keyword), number);
	}

	private static String[] mediaArgs(int... types) {
		String[] args = new String[types.length];
		for (int i = 0; i < types.length; i++)
			args[i] = String.valueOf(types[i]);
		return args;
	}

	/** Own media messages not yet sent; the arguments are the four media message types. */
	public static Cursor getPendingUploads(int image, int video, int document, int audio) {
		return select("chats", PENDING_UPLOAD, mediaArgs(image, video, document, audio));
	}

	/** Received media messages not yet downloaded. */
	public static Cursor getPendingDownloads(int image, int video, int document, int audio) {
		return select("chats", PENDING_DOWNLOAD, mediaArgs(image, video, document, audio));
	}

	public static Cursor getPendingUploadsAndDownloads(int image, int video, int document, int audio) {
		// Eight arguments, because each of the two conditions repeats the four placeholders of
		// MEDIA.
		return select("chats", PENDING_UPLOAD + " OR " + PENDING_DOWNLOAD,
				mediaArgs(image, video, document, audio, image, video, document, audio));
	}

	// ---- groups ----

	public static Cursor queryGroups(String column, String value) {
		return select("chatgroups", column + "=?", value);
	}

	public static void updateGroupByFilter(String groupId, String column, String value) {
		update("chatgroups", values(column, value), "group_id=?", groupId);
	}

	public static Cursor getGroups() {
		return query("SELECT * FROM chatgroups ORDER BY group_name COLLATE NOCASE");
	}

	public static Cursor searchGroups(String name) {
		return query("SELECT * FROM chatgroups WHERE group_name LIKE ? ORDER BY group_name COLLATE NOCASE", like(name));
	}

	public static void deleteGroup(String groupId) {
		delete("chatgroups", "group_id=?", groupId);
	}

	public static Cursor getGroupContactsByFilter(String column, String value) {
		return select("groupcontacts", column + "=?", value);
	}

	public static Cursor getGroupContactsByGroupIdAndNumber(String groupId, String number) {
		return select("groupcontacts", "group_id=? AND contact_number=?", groupId, number);
	}

	public static void deleteGroupContacts(String groupId) {
		delete("groupcontacts", "group_id=?", groupId);
	}

	/** Stores a group's name and picture id, adding its row (with no description) when new. */
	public static void saveGroup(String groupId, String name, String picId) {
		// Updates first and inserts only when no row has this group_id, so the group_dec of an
		// existing group is kept.
		if (update("chatgroups", values("group_name", name, "group_profile_pic", picId), "group_id=?", groupId) == 0)
			insert("chatgroups", values("group_id", groupId, "group_name", name, "group_dec", "", "group_profile_pic", picId));
	}

	/** Replaces a group's member rows; the admins among them have isadmin 1. */
	public static void setGroupContacts(String groupId, List<String> members, List<String> admins) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// These deletes and inserts go through db(), which returns the same database, so they
			// run inside this transaction. A failure keeps the old members.
			deleteGroupContacts(groupId);
			for (String member : members)
				insert("groupcontacts", values("group_id", groupId, "contact_number", member, "isadmin", admins.contains(member) ? 1 : 0));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static Cursor getGroupChatMessageInfo() {
		return select("groupchatmessageinfo", null);
	}

	public static Cursor getGroupChatMessageInfoByFilter(String column, String value) {
		return select("groupchatmessageinfo", column + "=?", value);
	}

	/**
	 * Keeps a member's report on a group message this user sent: one row per message and member,
	 * whose status (2 delivered, 5 read) is only raised.
	 */
	public static void saveGroupChatMessageInfo(String chatId, String groupId, String number, int status, long time) {
		ContentValues cv = values("chat_id", chatId, "group_id", groupId, "contact_number", number, "status", status,
				"status_time", time);
		// text() returns "" only when no row exists, so this is an existence check. An existing
		// row is updated only by a higher status, so a repeated or lower report changes neither
		// status nor status_time.
		if (text("SELECT _id FROM groupchatmessageinfo WHERE chat_id=? AND contact_number=?", chatId, number).equals(""))
			insert("groupchatmessageinfo", cv);
		else
			update("groupchatmessageinfo", cv, "chat_id=? AND contact_number=? AND status<?", chatId, number, String.valueOf(status));
	}

	// ---- promotional messages and URLs ----

	public static void insertPromotionalMessage(String id, String api, String type, String message, String userNotified) {
		insert("promotionalmessages", values("promotionalmessageid", id, "promotionalmessageapi", api,
				"promotionalmessagetype", type, "promotionalmessagemessage", message,
				"promotionalmessageusernotified", userNotified));
	}

	public static Cursor getPromotionalMessageCursor() {
		return select("promotionalmessages", null);
	}

	public static Cursor getPromotionalMessageByFilter(String column, String value) {
		return select("promotionalmessages", column + "=?", value);
	}

	public static void deleteAllPromotionalMessages() {
		delete("promotionalmessages", null);
	}

	public static void deletePromotionalMessageByFilter(String column, String value) {
		delete("promotionalmessages", column + "=?", value);
	}

	/** Deletes the message at that position of getPromotionalMessageCursor(). */
	public static void deletePromotionalMessageAt(int position) {
		Cursor c = getPromotionalMessageCursor();
		try {
			// Positions follow the _id order of select(); a position out of range deletes nothing.
			if (c.moveToPosition(position))
				delete("promotionalmessages", "_id=?", c.getString(c.getColumnIndexOrThrow("_id")));
		} finally {
			c.close();
		}
	}

	public static void updatePromotionalMessage(String column, String value, String rowId) {
		update("promotionalmessages", values(column, value), "_id=?", rowId);
	}

	public static Cursor getAllUrls() {
		return select("urls", null);
	}

	/** Replaces the stored URLs with these, each name with its URL. */
	public static void setUrls(Map<String, String> urls) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// As in setGroupContacts, the old URLs survive if an insert throws. The Map gives each
			// name once.
			delete("urls", null);
			for (Map.Entry<String, String> url : urls.entrySet())
				insert("urls", values("url_name", url.getKey(), "url", url.getValue()));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// ---- streams and channels ----

	public static Cursor getStreamViewers(String streamId) {
		return select("streamviewers", "stream_id=?", streamId);
	}

	public static void deleteStreamViewers(String streamId) {
		delete("streamviewers", "stream_id=?", streamId);
	}

	public static Cursor getComments(String postId) {
		return select("channelcomments", "post_id=?", postId);
	}

	public static void deleteChannelComments(String postId) {
		delete("channelcomments", "post_id=?", postId);
	}

	public static Cursor getSubscribers(String channelId) {
		return select("channelsubscribers", "channel_id=?", channelId);
	}

	public static void deleteChannelSubscribers(String channelId) {
		delete("channelsubscribers", "channel_id=?", channelId);
	}

	public static Cursor getSearchChannels() {
		return select("searchchannels", null);
	}

	public static Cursor getSearchChannelById(String channelId) {
		return select("searchchannels", "channel_id=?", channelId);
	}

	public static Cursor getChannelById(String channelId) {
		return select("channels", "channel_id=?", channelId);
	}

	public static Cursor getChannelAdminsByChannelIdAndUserId(String channelId, String adminNumber) {
		return select("channeladmins", "channel_id=? AND channel_admin_number=?", channelId, adminNumber);
	}
}
