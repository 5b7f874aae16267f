package com.calbelia.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.ca.dao.CSAppDetails;
import com.ca.dao.CSChatContact;
import com.ca.dao.CSLocation;
import com.ca.views.CSPercentFrameLayout;
import com.ca.views.CSSurfaceViewRenderer;
import com.calbelia.call.CallSession;
import com.calbelia.call.PstnCallSession;
import com.calbelia.call.VideoCallManager;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.StreamingProto;
import com.calbelia.services.CACommonService;
import com.calbelia.session.SessionSetup;
import com.calbelia.sync.ProfileImageTransfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.app.PeerConnectionClient;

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
			storeServerDetails(server, port);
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
	 * Stores the server details: a null or empty server falls back to both the default server and
	 * default port, ignoring the given port; port 0 means the default port, also when a server was given.
	 */
	public static void storeServerDetails(String server, int port) {
		if (server == null || server.equals("")) {
			server = AppConstants.defaultServer;
			port = AppConstants.defaultPort;
		}
		if (port == 0)
			port = AppConstants.defaultPort;
		CallDatabase.setSetting("setings_server", server);
		CallDatabase.setSetting("setings_serverport", "" + port);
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
			String imageId = upload ? "" : firstString(CallDatabase.getSelfProfile(), "sProfilePicId");
			ContactSession.pendingName = name;
			ContactSession.pendingStatus = status;
			ContactSession.pendingImageId = imageId;
			new CallSignaling().updateProfile(name, status, imageId);
		} catch (Exception e) {
			logException(e);
		}
	}

	/**
	 * Creates ("creategroup", groupId "") or edits ("editgroup") a group, as updateProfile sends
	 * the profile: with upload set and a picture path the picture is first uploaded to S3 under a
	 * new image id and ProfileImageTransfer sends the request afterwards; otherwise it is sent at
	 * once, keeping the group's stored picture without upload and with none with upload. The
	 * description waits in AppConstants.pendingGroupDescriptions for the reply, under the group's
	 * name for a create.
	 */
	public void sendGroupRequest(String name, String about, String imagePath, String action, String groupId, int channelType,
			boolean upload) {
		try {
			AppConstants.pendingGroupDescriptions.put(action.equals("creategroup") ? name : groupId, about);
			if (upload && imagePath != null && !imagePath.equals("")) {
				ProfileImageTransfer.initTransferService();
				new ProfileImageTransfer().uploadProfile(UUID.randomUUID().toString(), imagePath, name, about, action, groupId,
						channelType);
				return;
			}
			String imageId = upload ? "" : firstString(CallDatabase.queryGroups("group_id", groupId), "group_profile_pic");
			if (action.equals("creategroup"))
				new CallSignaling().createGroup(name, imageId);
			else
				new CallSignaling().updateGroupInfo(groupId, name, imageId);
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

	/** The states in which a download still holds the one-download-at-a-time guard. */
	private static final EnumSet<TransferState> DOWNLOADING = EnumSet.of(TransferState.WAITING, TransferState.IN_PROGRESS,
			TransferState.RESUMED_WAITING, TransferState.WAITING_FOR_NETWORK);

	/** The transfer id of the last chat file download started. */
	private static volatile int downloadId;

	/**
	 * Downloads a received chat file from S3 through TransferUtility to filePath, holding
	 * AppConstants.downloadInProgress: the chat row records the transfer id, and once the file is
	 * there its download_file_path. A failed or canceled download leaves no file; a failed one sends
	 * "CSCHAT_DOWNLOADFILEFAILED" with "filekey", "filepath" and "chatid", as CSChat.downloadFile does.
	 *
	 * @param attempt not used
	 * @return whether the download started
	 */
	public boolean downloadChatFile(String fileKey, String filePath, String chatId, int attempt) {
		try {
			File file = new File(filePath);
			file.getParentFile().mkdirs();
			AppConstants.downloadInProgress = true;
			TransferObserver download = ProfileImageTransfer.getTransferUtility().download(ProfileImageTransfer.getBucket(),
					fileKey, file, new TransferListener() {
						@Override
						public void onStateChanged(int id, TransferState state) {
							if (state == TransferState.COMPLETED) {
								CallDatabase.updateChatString(chatId, "download_file_path", filePath);
								AppConstants.downloadInProgress = false;
							} else if (state == TransferState.CANCELED) {
								AppConstants.downloadInProgress = false;
								file.delete();
							} else if (state == TransferState.FAILED) {
								AppConstants.downloadInProgress = false;
								file.delete();
								Intent failed = new Intent("CSCHAT_DOWNLOADFILEFAILED");
								failed.putExtra("filekey", fileKey);
								failed.putExtra("filepath", filePath);
								failed.putExtra("chatid", chatId);
								LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(failed);
							}
						}

						@Override
						public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
						}

						@Override
						public void onError(int id, Exception e) {
							AppConstants.logger.info("chat file download " + id + " failed: " + e);
						}
					});
			downloadId = download.getId();
			CallDatabase.updateChatInt(chatId, "chatfiletransferid", download.getId());
			return true;
		} catch (Exception e) {
			AppConstants.downloadInProgress = false;
			logException(e);
			return false;
		}
	}

	/**
	 * Pauses (0), resumes (1) or cancels (2) the transfer the chat row records, through
	 * TransferUtility; a canceled transfer is no longer recorded. A resume asked for while a pause
	 * is still pending takes effect once the transfer is paused. False when the row records none,
	 * or its transfer has ended (completed, canceled or failed).
	 *
	 * @param direction "upload" or "download"; only logged, the row's transfer is the one changed
	 */
	public boolean changeTransferState(String chatId, int state, String direction) {
		int id = chatTransferId(chatId);
		AppConstants.logger.info("chat file " + direction + " " + id + " of " + chatId + " to " + state);
		if (id == 0 || state < 0 || state > 2)
			return false;
		TransferUtility transfers = ProfileImageTransfer.getTransferUtility();
		TransferObserver transfer = transfers.getTransferById(id);
		if (transfer == null || EnumSet.of(TransferState.COMPLETED, TransferState.CANCELED, TransferState.FAILED)
				.contains(transfer.getState()))
			return false;
		if (state == 0)
			return transfers.pause(id);
		if (state == 1 && transfer.getState() == TransferState.PENDING_PAUSE) {
			// a resume now would start a second task beside the one still pausing: it waits for the pause
			AtomicBoolean resumed = new AtomicBoolean();
			transfer.setTransferListener(new TransferListener() {
				@Override
				public void onStateChanged(int transferId, TransferState newState) {
					if (newState == TransferState.PAUSED && !resumed.getAndSet(true))
						transfers.resume(id);
				}

				@Override
				public void onProgressChanged(int transferId, long bytesCurrent, long bytesTotal) {
				}

				@Override
				public void onError(int transferId, Exception e) {
				}
			});
			if (transfers.getTransferById(id).getState() == TransferState.PAUSED && !resumed.getAndSet(true))
				transfers.resume(id);
			return true;
		}
		if (state == 1)
			return transfers.resume(id) != null;
		CallDatabase.updateChatInt(chatId, "chatfiletransferid", 0);
		return transfers.cancel(id);
	}

	/** The transfer id a chat row records, 0 for none. */
	public static int chatTransferId(String chatId) {
		Cursor cursor = CallDatabase.queryChats("chat_id", chatId);
		try {
			return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("chatfiletransferid")) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Readies the state of a chat file download before CSChat.downloadFile starts one: the
	 * one-download-at-a-time guard, AppConstants.downloadInProgress, is kept while the last download
	 * still runs, and cleared when it no longer does (paused, ended, or gone from TransferUtility).
	 */
	public static void resetDownloadState() {
		if (!AppConstants.downloadInProgress)
			return;
		TransferObserver download = ProfileImageTransfer.getTransferUtility().getTransferById(downloadId);
		if (download == null || !DOWNLOADING.contains(download.getState()))
			AppConstants.downloadInProgress = false;
	}

	// ---- calls ----

	/**
	 * Starts ("audio", "video" or "pstn") call callId with remoteId, a phone number for "pstn": for
	 * an outgoing call the call-log row that the engines read their start time from is written
	 * first; the engine is then built on the main looper, kept in AppConstants.activeCalls under the
	 * call id and started. sdp is the remote offer of an incoming call (ignored for an outgoing
	 * one). The brand pin is not part of the PSTN requests. The layouts and the stream arguments
	 * (users, group members, reused connections, stream id, screen share and its projection Intent)
	 * belong to other call kinds; other call types are logged and not started, and a
	 * call that has its engine already (one answered) is not set up again.
	 */
	public void setupCall(boolean isInitiator, String remoteId, String callType, String sdp, String callId,
			CSSurfaceViewRenderer localRenderer, CSSurfaceViewRenderer remoteRenderer, CSPercentFrameLayout localLayout,
			CSPercentFrameLayout remoteLayout, String brandPin, List<String> users, List<String> groupMembers,
			List<String> reusedConnections, String streamId, boolean isScreenShare, Intent projection) {
		boolean video = callType.equals("video");
		boolean pstn = callType.equals("pstn");
		if (!video && !pstn && !callType.equals("audio")) {
			AppConstants.logger.info(callType + " calls not available: " + callId + " not started");
			return;
		}
		if (AppConstants.activeCalls.containsKey(callId))
			return;
		if (isInitiator)
			CallDatabase.insertCallLog(CallDatabase.getContactName(remoteId), remoteId,
					video ? "OUTGOING VIDEO CALL" : pstn ? "OUTGOING PSTN CALL" : "OUTGOING AUDIO CALL", AppConstants.clock.now(),
					"0", "", callId);
		AppConstants.callsCount++;
		onMain(() -> {
			AppConstants.activeCallIds.add(callId);
			if (video) {
				VideoCallManager session = new VideoCallManager();
				AppConstants.activeCalls.put(callId, session);
				session.startCall(isInitiator, remoteId, remoteId, sdp, callId, localRenderer, remoteRenderer, "", "");
			} else {
				CallSession session = pstn ? new PstnCallSession() : new CallSession();
				AppConstants.activeCalls.put(callId, session);
				session.startCall(isInitiator, remoteId, remoteId, sdp, callId, "", "");
			}
		});
	}

	/**
	 * Ends call callId with the status code and reason sent to the peer. An incoming call with no
	 * engine yet (not answered) is refused: the peer is told, the call is logged as incoming and
	 * can no longer be answered; for "pstn" only a call still offered is refused.
	 */
	public void endCall(String callType, String remoteId, String callId, int status, String reason) {
		onMain(() -> {
			Object session = AppConstants.activeCalls.get(callId);
			if (session instanceof VideoCallManager) {
				((VideoCallManager) session).endCallWithCode(remoteId, callId, status, reason);
			} else if (session instanceof CallSession) {
				((CallSession) session).terminateCall(remoteId, callId, status, reason);
			} else if (callType.equals("pstn")) {
				if (!CallDatabase.isCallAnswerable(callId))
					return;
				CallDatabase.insertCallRecord("incomingpstncalls", callId + "1", "", "", 0);
				CallDatabase.insertCallLog(CallDatabase.getContactName(remoteId), remoteId, "INCOMING PSTN CALL",
						AppConstants.clock.now(), "0", "", callId);
				new CallSignaling().sendPstnCallEnd(remoteId, callId, true);
			} else {
				CallDatabase.insertCallRecord("avcalls", callId + "1", "", "", 0);
				if (callType.equals("video"))
					new VideoCallManager().endCallWithCode(remoteId, callId, status, reason);
				else
					new CallSession().terminateCall(remoteId, callId, status, reason);
			}
		});
	}

	/** Turns the call's audio on or off; isHeld marks a change made by hold rather than by the user. */
	public void setAudioEnabled(String callType, boolean enabled, String id, boolean isHeld) {
		Object session = session(id);
		if (session instanceof VideoCallManager)
			((VideoCallManager) session).setAudioEnabled(enabled, isHeld);
		else
			((CallSession) session).setAudioEnabled(enabled, isHeld);
	}

	/** Turns the video call's video on or off; isHeld as for setAudioEnabled. */
	public void setVideoEnabled(String callType, boolean enabled, String id, boolean isHeld) {
		((VideoCallManager) session(id)).setVideoEnabled(enabled, isHeld);
	}

	public void enableSpeaker(String callType, boolean on, String id) {
		Object session = session(id);
		if (session instanceof VideoCallManager)
			((VideoCallManager) session).setSpeakerphone(on);
		else
			((CallSession) session).setSpeaker(on);
	}

	public void switchCamera(String callType, String id) {
		((VideoCallManager) session(id)).switchCamera();
	}

	/** Swaps the video call's local and remote views. */
	public void swapVideoViews(String callType, String id) {
		((VideoCallManager) session(id)).toggleLayout();
	}

	/** Holds or resumes the PSTN call with that number; throws when there is none. */
	public void holdCall(String callType, boolean hold, String remoteId) {
		pstnSession(remoteId).hold(hold);
	}

	/** Sends DTMF tones in the PSTN call with that number; throws when there is none. */
	public void sendDtmf(String callType, String remoteId, String tone) {
		pstnSession(remoteId).sendDtmf(tone);
	}

	private static PstnCallSession pstnSession(String remoteId) {
		Object session = session(remoteId);
		if (!(session instanceof PstnCallSession))
			throw new IllegalStateException("no PSTN call with " + remoteId);
		return (PstnCallSession) session;
	}

	/** "audio", "video" or "pstn" for a call in progress with that call id or peer number, otherwise "unknown". */
	public static String getCallType(String id) {
		Object session = session(id);
		if (session instanceof VideoCallManager)
			return "video";
		if (session instanceof PstnCallSession)
			return "pstn";
		return session instanceof CallSession ? "audio" : "unknown";
	}

	/** Whether this user holds the call with that call id or peer number. */
	public static boolean isLocalHeld(String id) {
		Object session = session(id);
		if (session instanceof VideoCallManager)
			return ((VideoCallManager) session).localHold;
		return session instanceof CallSession && ((CallSession) session).localHold;
	}

	/** Whether the peer holds the call with that call id or peer number. */
	public static boolean isRemoteHeld(String id) {
		Object session = session(id);
		if (session instanceof VideoCallManager)
			return ((VideoCallManager) session).remoteHold;
		return session instanceof CallSession && ((CallSession) session).remoteHold;
	}

	/** Records that this user held or resumed the call (sent by CallSignaling.sendHold). */
	static void setLocalHold(String callId, boolean hold) {
		Object session = AppConstants.activeCalls.get(callId);
		if (session instanceof VideoCallManager)
			((VideoCallManager) session).localHold = hold;
		else if (session instanceof CallSession)
			((CallSession) session).localHold = hold;
	}

	/** Readies a video call's views: the local preview is drawn over the remote video. */
	public static void initRenderers(CSSurfaceViewRenderer local, CSSurfaceViewRenderer remote) {
		local.setZOrderMediaOverlay(true);
		CSPercentFrameLayout.localRender = local;
	}

	/** Readies the views as initRenderers does, with the local preview draggable. */
	public static void initDraggableRenderers(CSSurfaceViewRenderer local, CSSurfaceViewRenderer remote) {
		initRenderers(local, remote);
		enableRendererDrag(local, remote);
	}

	/**
	 * Makes the local preview the view a CSPercentFrameLayout drags (its drag helper exists while
	 * "setings_videocalldrag_enable" is 1) and taps to swap the views: it is brought in front of
	 * the remote video.
	 */
	public static void enableRendererDrag(CSSurfaceViewRenderer local, CSSurfaceViewRenderer remote) {
		CSPercentFrameLayout.localRender = local;
		local.bringToFront();
	}

	/**
	 * The engines' recording hook: mode 5 starts recording (prefix + number names it), 3 applies
	 * the default at the start of a call (no recording), 4 stops. The WebRTC stand-in has no
	 * recorder, so nothing is captured; the result is whether recording is on.
	 */
	public static boolean handleCallRecording(PeerConnectionClient client, int mode, String callId, String prefix,
			String number) {
		AppConstants.logger.info("call recording mode " + mode + " for " + callId + " " + prefix + number);
		return mode == 5;
	}

	/** The engines' end-of-call hook: one call fewer in progress. */
	public static void onCallEnded() {
		AppConstants.callsCount = Math.max(0, AppConstants.callsCount - 1);
	}

	/**
	 * Logs in again with the stored account, for an engine whose candidates wait for a login;
	 * not after a login elsewhere, which waits for the app's own login.
	 */
	public static void requestLogin() {
		if (AppConstants.forceLogout)
			return;
		new CallSignaling().login(CallDatabase.getSetting("setings_phoneNumber"), CallDatabase.getSetting("setings_randomid"),
				CallDatabase.getSetting("setings_brandpin"));
	}

	/** The engine of the call with that call id, or of the call with that peer number; null for none. */
	private static Object session(String id) {
		Object session = AppConstants.activeCalls.get(id);
		if (session != null)
			return session;
		for (Object call : AppConstants.activeCalls.values())
			if (call instanceof VideoCallManager ? id.equals(((VideoCallManager) call).peerNumber)
					: id.equals(((CallSession) call).destNumber) || id.equals(((CallSession) call).remoteNumber))
				return call;
		return null;
	}

	/** Runs the task now on the main thread, or posts it there from another thread. */
	private static void onMain(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper())
			task.run();
		else
			new Handler(Looper.getMainLooper()).post(task);
	}

	/** The message of the chat with that id, or "" when there is none. */
	private static String chatMessage(String chatId) {
		return firstString(CallDatabase.queryChats("chat_id", chatId), "message");
	}

	/** The column of the cursor's first row, "" when there is no row or the value is null; closes the cursor. */
	static String firstString(Cursor cursor, String column) {
		try {
			String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
			return value == null ? "" : value;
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
