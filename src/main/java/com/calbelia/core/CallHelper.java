package com.calbelia.core;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3;
import com.ca.dao.CSAppDetails;
import com.ca.dao.CSChatContact;
import com.ca.dao.CSLocation;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.StreamingProto;
import com.calbelia.session.SessionSetup;
import com.calbelia.sync.ProfileImageTransfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core object behind the public API: starts and restarts the server connection, sends the
 * profile, and holds the process-wide helpers (transaction ids, client time, exception and file
 * logging, logcat capture, storage folders, S3 clean-up). Folder names are taken as they are when
 * absolute and under the external storage directory otherwise.
 */
public class CallHelper {

	/** Last transaction id handed out; starts at the process start time, so ids grow across runs. */
	private static final AtomicLong lastTransactionId = new AtomicLong(System.currentTimeMillis());

	private static FileHandler fileLog;
	private static Process logcat;

	/**
	 * Stores the server details (an empty server or port 0 means the default) and the app's
	 * details, keeps a brand pin for the account requests when none is stored yet, and connects.
	 */
	public void startConnection(String server, int port, String brandPin, CSAppDetails appDetails) {
		try {
			if (server == null || server.equals("")) {
				server = AppConstants.defaultServer;
				port = AppConstants.defaultPort;
			}
			if (port == 0)
				port = AppConstants.defaultPort;
			CallDatabase.setSetting("setings_server", server);
			CallDatabase.setSetting("setings_serverport", "" + port);
			if (appDetails != null)
				CallDatabase.updateAppDetails(appDetails.getAppName(), "", appDetails.getAppID(), "");
			if (CallDatabase.getSetting("setings_brandpin").equals("") && brandPin != null)
				CallDatabase.setSetting("setings_brandpin", brandPin);
			SessionSetup session = new SessionSetup();
			session.setup();
			session.connect();
		} catch (Exception e) {
			logException(e);
		}
	}

	/**
	 * Connects again to the stored server details, which may have just changed; AppConstants
	 * .reconnecting ends once the link is up. Sends wait (return false) until then.
	 */
	public static void restartConnection() {
		AppConstants.tlsConnected = false;
		new SessionSetup().connect();
	}

	/**
	 * Sends this user's profile. With upload set and a photo path, the photo is first uploaded to
	 * S3 under a new image id and ProfileImageTransfer sends the profile afterwards. Otherwise it
	 * is sent at once: without upload the stored picture is kept, with upload and no path the
	 * picture is removed.
	 *
	 * @param type "contact" for the own profile
	 * @param groupId the group or channel for group and channel types, otherwise ""
	 * @param channelType the channel type for channel types
	 */
	public void updateProfile(String name, String status, String photoPath, String type, String groupId, int channelType,
			boolean upload) {
		try {
			if (upload && photoPath != null && !photoPath.equals("")) {
				ProfileImageTransfer.initTransferService();
				String imageId = UUID.randomUUID().toString();
				new ProfileImageTransfer().uploadProfile(imageId, photoPath, name, status, type, groupId, channelType);
				return;
			}
			String imageId = "";
			if (!upload) {
				Cursor cursor = CallDatabase.getSelfProfile();
				try {
					if (cursor.moveToFirst())
						imageId = cursor.getString(cursor.getColumnIndexOrThrow("sProfilePicId"));
				} finally {
					cursor.close();
				}
				if (imageId == null)
					imageId = "";
			}
			ContactSession.pendingName = name;
			ContactSession.pendingPhone = status;
			ContactSession.pendingImageId = imageId;
			new CallSignaling().updateProfile(name, status, imageId);
		} catch (Exception e) {
			logException(e);
		}
	}

	/**
	 * Resumes the calls in progress when the app comes back to the foreground. The call engines
	 * keep their own state, so there is nothing to do here beyond noting the calls.
	 */
	public static void resumeCalls() {
		AppConstants.logger.info("resumeCalls: calls in progress " + AppConstants.activeCallIds);
	}

	/**
	 * Releases what the calling handler thread holds when it is done: the Looper it prepared.
	 */
	public static void releaseResources() {
		Looper looper = Looper.myLooper();
		if (looper != null && looper != Looper.getMainLooper())
			looper.quit();
	}

	/** A new transaction id, unique and increasing within the process. */
	public static long getTransactionId() {
		return lastTransactionId.incrementAndGet();
	}

	/** The client's current time in epoch milliseconds. */
	public static long getClientTime() {
		return AppConstants.clock.now();
	}

	/** Logs a caught exception with its stack trace. */
	public static void logException(Exception e) {
		AppConstants.logger.log(Level.WARNING, "exception: " + e, e);
	}

	/**
	 * Copies the library's log into folder/file from now on, appending unless overwrite is set.
	 * A running file log is stopped first. False when the file cannot be opened.
	 */
	public static synchronized boolean startFileLogging(String folder, String file, boolean overwrite) {
		try {
			stopFileLogging();
			File dir = storageFolder(folder);
			dir.mkdirs();
			FileHandler handler = new FileHandler(new File(dir, file).getAbsolutePath(), !overwrite);
			handler.setFormatter(new SimpleFormatter());
			fileLog = handler;
			AppConstants.logger.addHandler(handler);
			return true;
		} catch (IOException | RuntimeException e) {
			logException(e);
			return false;
		}
	}

	/** Stops the file log; false when none was running. */
	public static synchronized boolean stopFileLogging() {
		if (fileLog == null)
			return false;
		AppConstants.logger.removeHandler(fileLog);
		fileLog.close();
		fileLog = null;
		return true;
	}

	/**
	 * Runs "logcat -f" into folder/logcat.txt until stopped, appending unless overwrite is set. A
	 * running capture is replaced. False when logcat cannot be started.
	 */
	public static synchronized boolean startLogcatToFile(String folder, boolean overwrite) {
		try {
			File dir = storageFolder(folder);
			dir.mkdirs();
			File file = new File(dir, "logcat.txt");
			if (overwrite && file.exists())
				file.delete();
			stopLogcatToFile();
			logcat = new ProcessBuilder("logcat", "-f", file.getAbsolutePath()).start();
			return true;
		} catch (IOException | RuntimeException e) {
			logException(e);
			return false;
		}
	}

	/** Stops the logcat capture; false when none was running. */
	public static synchronized boolean stopLogcatToFile() {
		if (logcat == null)
			return false;
		logcat.destroy();
		logcat = null;
		return true;
	}

	/** Makes a storage folder and its parents. */
	public static void createDirectory(String folder) {
		storageFolder(folder).mkdirs();
	}

	/** The channel type with the given number; an unknown number gives the first type. */
	public static StreamingProto.ChannelType channelType(int number) {
		StreamingProto.ChannelType type = StreamingProto.ChannelType.forNumber(number);
		return type != null ? type : StreamingProto.ChannelType.values()[0];
	}

	/**
	 * Deletes an object from an S3 bucket on a thread of its own (callers are on the main thread,
	 * where Android allows no network); a failure is logged.
	 */
	public static void deleteS3Object(AmazonS3 s3Client, String bucket, String key) {
		new Thread(() -> {
			try {
				s3Client.deleteObject(bucket, key);
			} catch (Exception e) {
				logException(e);
			}
		}).start();
	}

	/** The contact card a chat message holds as JSON ({"name", "numbers", "labels"}), or null. */
	public CSChatContact getContactFromChatId(String chatId) {
		try {
			JSONObject card = new JSONObject(chatMessage(chatId));
			return new CSChatContact(card.getString("name"), strings(card.getJSONArray("numbers")),
					strings(card.getJSONArray("labels")));
		} catch (JSONException e) {
			return null;
		}
	}

	/** The location a chat message holds as JSON ({"lat", "lon", "address"}), or null. */
	public CSLocation getLocationFromChatId(String chatId) {
		try {
			JSONObject location = new JSONObject(chatMessage(chatId));
			return new CSLocation(location.getDouble("lat"), location.getDouble("lon"), location.optString("address"));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Downloads a received chat file to filePath. Chat file transfers are not written yet: nothing
	 * is downloaded and the result is false.
	 */
	public boolean downloadChatFile(String fileKey, String filePath, String chatId, int attempt) {
		AppConstants.logger.info("chat file download not available: " + fileKey + " for " + chatId);
		return false;
	}

	/**
	 * Pauses (0), resumes (1) or cancels (2) the "upload" or "download" of a chat's file. Chat file
	 * transfers are not written yet, so there is none to change and the result is false.
	 */
	public boolean changeTransferState(String chatId, int state, String direction) {
		AppConstants.logger.info("no chat file " + direction + " of " + chatId + " to change to " + state);
		return false;
	}

	/**
	 * Readies the state of a chat file download before CSChat.downloadFile starts one. Chat file
	 * transfers keep no state yet; AppConstants.downloadInProgress, the one-download-at-a-time
	 * guard, is not touched.
	 */
	public static void resetDownloadState() {
	}

	/** The message of the chat with that id, or "" when there is none. */
	private static String chatMessage(String chatId) {
		Cursor cursor = CallDatabase.queryChats("chat_id", chatId);
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("message")) : "";
		} finally {
			cursor.close();
		}
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.getString(i));
		return list;
	}

	private static File storageFolder(String folder) {
		File dir = new File(folder);
		return dir.isAbsolute() ? dir : new File(Environment.getExternalStorageDirectory(), folder);
	}
}
