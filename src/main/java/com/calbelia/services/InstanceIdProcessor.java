package com.calbelia.services;

import android.content.Context;

import com.calbelia.core.CallSignaling;
import com.calbelia.db.CallDatabase;

/**
 * Takes a new push token (instance id) from the app.
 */
public class InstanceIdProcessor {

	/**
	 * Stores the token as "setings_fcmid"; when the user is logged in, logs in again so that the
	 * server gets the new token (the login request carries it).
	 */
	public void process(Context context, String instanceId) {
		// This is set before the database and login calls below so they have a Context to use.
		CACommonService.appContext = context.getApplicationContext();
		// A null token is stored as "", so this setting never holds null.
		CallDatabase.setSetting("setings_fcmid", instanceId == null ? "" : instanceId);
		if (CallDatabase.getSetting("setings_loginstatus").equals("1")) {
			new CallSignaling().login(CallDatabase.getSetting("setings_phoneNumber"), CallDatabase.getSetting("setings_randomid"),
					CallDatabase.getSetting("setings_brandpin"));
		}
	}
}
