package com.calbelia.common;

/**
 * Local broadcast actions the library sends to its own call code.
 */
public class CallActions {

	/** A PSTN call this user placed has ended (from a push or the server); extras returncode, message, callid. */
	public static final String PSTN_CALL_END_ACTION = "PSTN_CALL_END_ACTION";

	/** This user held or resumed a call; extras callid, hold. */
	public static final String ACTION_LOCAL_HOLD = "ACTION_LOCAL_HOLD";

	/** The peer held or resumed a call; extras callid, hold. */
	public static final String ACTION_REMOTE_HOLD = "ACTION_REMOTE_HOLD";
}
