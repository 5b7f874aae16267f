package com.calbelia.receivers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.ca.dao.CSContact;
import com.ca.wrapper.CSClient;
import com.calbelia.common.AppConstants;
import com.calbelia.common.Init;
import com.calbelia.core.CallHelper;
import com.calbelia.db.CallDatabase;

import java.util.ArrayList;

/**
 * Syncs the device's contacts into the library's contacts when the app has enabled it
 * ("native_contacts_auto_read"): reads every phone number, puts it in international form for the
 * stored region, and adds the new ones as CSClient.addContacts does, which also sends them to the
 * server. A sync runs once per change: "setings_contactsread" is "1" after a sync and is cleared
 * when the device's contacts change or CSClient.syncNativeContacts asks for a new read. The
 * listener is also AppConstants.contactSync.
 */
public class ContactsListener {

	/** Contact type of the numbers read from the device: phone contacts. */
	private static final int PHONE_CONTACT = 0;

	/** Registered by App on the device's contacts; a change starts a new sync. */
	public ContentObserver contactsObserver;

	private final Context context;

	public ContactsListener(Context context) {
		this.context = context;
		// The observer has no Handler, so onChange runs on a binder thread. The sync is therefore
		// moved to a thread of its own.
		contactsObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				// The flag is cleared before the sync starts so the sync is not skipped as already
				// done. A sync that is already running finishes first, because syncContacts is
				// synchronized.
				CallDatabase.setSetting("setings_contactsread", "0");
				new Thread(new Runnable() {
					public void run() {
						syncContacts();
					}
				}).start();
			}
		};
		// This runs the same sync on the caller's thread, for CSClient.syncNativeContacts.
		AppConstants.contactSync = new AppConstants.ContactSync() {
			public void sync() {
				syncContacts();
			}
		};
	}

	/**
	 * Reads the device's contacts and adds the new numbers, when the sync is enabled, not done yet
	 * for the current contacts, and the user is logged in (so the numbers reach the server). Without
	 * READ_CONTACTS, CSEvents.CSCLIENT_PERMISSION_NEEDED is broadcast instead.
	 */
	public synchronized void syncContacts() {
		try {
			// A skipped run leaves the flag as it is, so the next change or request tries again.
			if (CallDatabase.getIntSetting("native_contacts_auto_read") != 1
					|| CallDatabase.getSetting("setings_contactsread").equals("1")
					|| !CallDatabase.getSetting("setings_loginstatus").equals("1"))
				return;
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				Intent permissionNeeded = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
				permissionNeeded.putExtra("neededpermission", "READ_CONTACTS");
				LocalBroadcastManager.getInstance(context).sendBroadcast(permissionNeeded);
				return;
			}
			// A region set in AppConstants at run time takes precedence over the stored one.
			String region = AppConstants.region.equals("") ? CallDatabase.getSetting("setings_region") : AppConstants.region;
			ArrayList<CSContact> contacts = new ArrayList<CSContact>();
			Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						// Numbers that formatNumber turns into null are dropped. A contact with
						// two numbers gives two entries.
						String number = Init.formatNumber(cursor.getString(2), region);
						if (number != null)
							contacts.add(new CSContact(number, cursor.getString(1), PHONE_CONTACT, cursor.getString(0)));
					}
				} finally {
					// Closing in finally means a failing row cannot leave the cursor open.
					cursor.close();
				}
			}
			AppConstants.logger.info("ContactsListener: " + contacts.size() + " device numbers");
			// The flag is set only when addContacts succeeds, so a failed add is tried again
			// later. An empty list still goes through addContacts.
			if (new CSClient().addContacts(contacts))
				CallDatabase.setSetting("setings_contactsread", "1");
		} catch (Exception e) {
			// A failure is only logged, and the flag stays unset.
			CallHelper.logException(e);
		}
	}
}
