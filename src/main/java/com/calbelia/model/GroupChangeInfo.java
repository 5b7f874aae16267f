package com.calbelia.model;

/**
 * The change texts of a group info edit this user requested, waiting for the server's reply: the
 * name, description ("about") and picture changes, each "" when that part did not change.
 */
public class GroupChangeInfo {

	private final String nameChange;
	private final String aboutChange;
	private final String pictureChange;

	/** groupId is the key the edit is kept under (AppConstants.pendingGroupChangeAlerts); it is not stored here. */
	public GroupChangeInfo(String groupId, String nameChange, String aboutChange, String pictureChange) {
		this.nameChange = nameChange;
		this.aboutChange = aboutChange;
		this.pictureChange = pictureChange;
	}

	/** The texts that are not "", in the order name, description, picture. */
	public String[] getChanges() {
		// A null part would throw here. E.g. ("New name", "", "") gives {"New name"}, and three ""
		// parts give an empty array.
		return java.util.Arrays.stream(new String[] {nameChange, aboutChange, pictureChange})
				.filter(text -> !text.equals("")).toArray(String[]::new);
	}
}
