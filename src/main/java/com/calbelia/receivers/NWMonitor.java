package com.calbelia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.calbelia.common.AppConstants;
import com.calbelia.session.SessionSetup;
import com.calbelia.sync.ServerConnection;

/**
 * Watches the network and the server connection while the session wants to be connected
 * (AppConstants.stayConnected). Gets connectivity changes, and the explicit
 * "com.ca.iamlivenetworkerror" broadcasts that ServerConnection sends when connecting, sending
 * or receiving fails (extra "error": ConnectFailed, SendFailed, ReceiveFailed). The app hears of
 * a lost link through CSEvents.CSCLIENT_NETWORKERROR (same "error" extra); a link that dropped is
 * reopened at once, and a connect that failed is tried again by MyReceiver's alarm a minute
 * later, so a server that is down is not retried in a tight loop.
 */
public class NWMonitor extends BroadcastReceiver {

	/** The action of ServerConnection's error broadcasts. */
	private static final String NETWORK_ERROR = "com.ca.iamlivenetworkerror";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (NETWORK_ERROR.equals(action)) {
			// This is set before the stayConnected check, so the flag goes false even after a
			// disconnect.
			AppConstants.tlsConnected = false;
			if (!AppConstants.stayConnected)
				return;
			// A missing extra gives null, which is not "ConnectFailed" and so leads to an
			// immediate reconnect.
			String error = intent.getStringExtra("error");
			AppConstants.logger.info("NWMonitor: connection error " + error);
			reportError(context, error);
			// A failed connect waits for the alarm so an unreachable server is not retried in a
			// tight loop. SendFailed and ReceiveFailed reopen the link at once.
			if ("ConnectFailed".equals(error))
				new ServerConnection().scheduleAlarm();
			else
				new SessionSetup().connect();
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			if (!AppConstants.stayConnected)
				return;
			// A missing EXTRA_NO_CONNECTIVITY counts as connected.
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				AppConstants.logger.info("NWMonitor: no network");
				reportError(context, "NoConnectivity");
			} else {
				AppConstants.logger.info("NWMonitor: network available, connecting");
				new SessionSetup().connect();
			}
		}
	}

	private static void reportError(Context context, String error) {
		Intent event = new Intent(CSEvents.CSCLIENT_NETWORKERROR);
		event.putExtra("error", error);
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(event);
	}
}
