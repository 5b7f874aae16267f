package com.calbelia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One requested group change waiting for the server's reply: the text to show in the group's
 * chat, the group, the users it concerns, its type (47 users added, 49 user removed or group
 * deleted, 69 admins added, 73 admin removed) and the transaction id of the request, which the
 * reply carries back.
 */
public class GroupStatusUpdate {

	/**
	 * The strings start as "" and the id list starts empty, so a request built without setGroupId
	 * or setUserIds has no null fields.
	 */
	private String message = "";
	private String groupId = "";
	private List<String> userIds = new ArrayList<String>();
	private int type;
	/**
	 * The reply carries this id back, and it is the only link between the reply and this change;
	 * it is 0 until set.
	 */
	private long transactionId;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setUserIds(List<String> userIds) {
		this.userIds = userIds;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}
}
