package com.calbelia.session;

import com.calbelia.common.AppConstants;
import com.calbelia.common.Init;
import com.calbelia.db.CallDatabase;
import com.calbelia.sync.ServerConnection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The session with the signalling server: loads the stored account into AppConstants, and
 * connects or disconnects the one server connection. Connects and disconnects run in the order
 * they were asked for, one at a time, on a background thread of their own, so callers on the
 * main thread never wait for the network.
 */
public class SessionSetup {

	/**
	 * A single thread runs the tasks in the order they were queued. It is a daemon so a queued
	 * connect never keeps the process from exiting.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "SessionSetup");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Readies the session for the stored server details: loads the stored account and settings,
	 * and lets the next connection announce itself again with "initialinitilizationdone".
	 */
	public void setup() {
		// profile photos are kept as files (the way ProfileImageTransfer stores them) unless set otherwise
		if (CallDatabase.getSetting("setings_profile_save_in_sdcard").equals(""))
			CallDatabase.setIntSetting("setings_profile_save_in_sdcard", 1);
		loadSession();
		Init.initialize();
		// This is reset after Init.initialize so the next connection sends the initial callbacks
		// again.
		AppConstants.initialCallbacksSent = false;
	}

	/**
	 * Copies the stored account into AppConstants: whether this user has signed up, and the
	 * user's own number, which is also the user id in request headers.
	 */
	public void loadSession() {
		// Any value other than "1", including an unset "", reads as not signed up.
		AppConstants.signedUp = CallDatabase.getSetting("setings_isalreadysignedup").equals("1");
		String phoneNumber = CallDatabase.getSetting("setings_phoneNumber");
		// An empty stored number leaves the current AppConstants values in place instead of
		// blanking them.
		if (!phoneNumber.equals("")) {
			AppConstants.phoneNumber = phoneNumber;
			AppConstants.currentUserId = phoneNumber;
		}
	}

	/**
	 * Opens the connection to the stored server, or keeps the open one (ServerConnection reopens
	 * it when the server details changed); a signed-up user is logged in on it. From now on a
	 * dropped connection is reopened (see NWMonitor). A connect that ends with the link up also
	 * ends a reconnect begun by a server change.
	 */
	public void connect() {
		// This is set on the caller's thread before the task is queued, so an NWMonitor error that
		// arrives in the meantime already sees that the link is wanted.
		AppConstants.stayConnected = true;
		worker.execute(new Runnable() {
			public void run() {
				new ServerConnection().connect();
				// After a failed connect, reconnecting stays true; only a connect that ends with
				// the link up clears it.
				if (AppConstants.tlsConnected)
					AppConstants.reconnecting = false;
			}
		});
	}

	/**
	 * Closes the connection; it stays closed until the next connect.
	 */
	public void disconnect() {
		// This is cleared at once, before the queued stop runs, so NWMonitor and the alarm stop
		// reconnecting right away.
		AppConstants.stayConnected = false;
		worker.execute(new Runnable() {
			public void run() {
				new ServerConnection().stopListening();
			}
		});
	}
}
