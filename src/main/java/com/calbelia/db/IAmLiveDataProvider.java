package com.calbelia.db;

import android.os.Build;

/**
 * Facts about this device that requests carry.
 */
public class IAmLiveDataProvider {

	/** The device's display name, sent with each login: maker and model, e.g. "Google Pixel 8". */
	public static String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
}
