package com.calbelia.call;

import com.calbelia.model.GroupStatusUpdate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Call and group state shared between the request builders and the incoming message handler.
 */
public class CallState {

	/**
	 * Group changes this user has requested (members or admins added or removed, group deleted),
	 * each waiting for the server's reply with the same transaction id. Written by the request
	 * builders and read by the handler of the replies, on different threads.
	 */
	public static final List<GroupStatusUpdate> groupStatusUpdates = new CopyOnWriteArrayList<GroupStatusUpdate>();
}
