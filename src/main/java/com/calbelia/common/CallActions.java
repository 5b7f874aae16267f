package com.calbelia.common;

/**
 * Local broadcast actions the library sends to its own call code.
 */
public class CallActions {

	/** A PSTN call this user placed has ended (from a push); extras returncode, message, callid. */
	public static final String PSTN_CALL_END_ACTION = "PSTN_CALL_END_ACTION";
}
