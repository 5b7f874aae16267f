package com.calbelia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbelia.common.AppConstants;
import com.calbelia.session.SessionSetup;

/**
 * Receives the alarm ServerConnection.scheduleAlarm sets (an intent with no action): while the
 * session wants to be connected, connects again. An open link is kept and its user logged in
 * again, so the alarm also serves as a keep-alive; a failed connect sets the next alarm through
 * NWMonitor.
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppConstants.logger.info("MyReceiver: alarm, stayConnected:" + AppConstants.stayConnected);
		// The alarm can fire after a disconnect, and connect sets stayConnected again, so without
		// this check a late alarm would reopen a closed session.
		if (AppConstants.stayConnected)
			new SessionSetup().connect();
	}
}
