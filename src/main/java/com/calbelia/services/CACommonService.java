package com.calbelia.services;

import android.content.Context;

/**
 * Holds the application Context for code that has no Context of its own (broadcasts, system
 * services, the database). App and PushMessageHandler set it from getApplicationContext().
 */
public class CACommonService {

	/**
	 * This is null until it is first set. Holding the application Context, rather than an
	 * activity, keeps activities collectable.
	 */
	public static Context appContext;
}
