/*
 * Gives the rest of the app one static entry point to locally stored data: settings, call log,
 * contacts, groups, chats, images, blocked numbers and some stream and channel tables. Nearly
 * every method passes its arguments unchanged to a static CallDatabase method and returns the
 * result, so query rules and column handling live there. The class holds no state of its own. Its
 * only logic is turning setting strings into booleans, the forced-logout override in
 * getLoginstatus, and choosing the media message types for the pending-transfer queries. A
 * returned Cursor belongs to the caller, who closes it, as CSGroups does after reading a group
 * row.
 */
package com.ca.wrapper;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.calbelia.protocol.MessagingProto.ChatMessageType;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;

public class CSDataProvider {

	/**
	 * Sign-up counts as done only when the stored value is exactly "1"; any other value, such as
	 * "0" or "", gives false. The result of getSetting is dereferenced directly, so this relies on
	 * CallDatabase returning a string rather than null for the key.
	 */
	public static boolean getSignUpstatus(){
		if(CallDatabase.getSetting("setings_isalreadysignedup").equals("1")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Reads the stored login flag the same way getSignUpstatus reads its flag, then lets
	 * AppConstants.forceLogout override it.
	 */
	public static boolean getLoginstatus(){
		boolean loggedIn;
		if(CallDatabase.getSetting("setings_loginstatus").equals("1")){
			loggedIn = true;
		}else{
			loggedIn = false;
		}
		// A pending forced logout clears the stored login state
		if(AppConstants.forceLogout){
			// The override also writes "0" back to the database. A later call therefore reads
			// false even after forceLogout is cleared, so checking login status has a side effect.
			CallDatabase.setSetting("setings_loginstatus", "0");
			loggedIn = false;
		}
		return loggedIn;
	}

	public static String getFcmID(){
		return CallDatabase.getSetting("setings_fcmid");
	}

	public static String getLoginID() {
		return CallDatabase.getSetting("setings_phoneNumber");
	}

	/**
	 * Exposes the value kept under the "setings_randomid" key as the password.
	 */
	public static String getPassword() {
		return CallDatabase.getSetting("setings_randomid");
	}

	private static String getSetting(String setting) {
		return CallDatabase.getSetting(setting);
	}

	private static void updateSetting(String setting, String settingdata) {
		CallDatabase.setSetting(setting, settingdata);		
	}

	private static void deletesettings() {
		CallDatabase.deleteAllSettings();		
	}

	/**
	 * The three grouped call-log queries differ only in their grouping: by number and direction,
	 * by number and date, or by number alone.
	 */
	public static Cursor getCallLogCursorGroupedByNumberAndDirection() {
		return CallDatabase.getCallLogGroupedByNumberAndDirection();
	}

	public static Cursor getSearchInCalllogNamesCursor(String keyword) {
		return CallDatabase.searchCallLogNames(keyword);
	}

	public static Cursor getCallLogCursorGroupedByNumberAndDate() {
		return CallDatabase.getCallLogGroupedByNumberAndDate();
	}

	public static Cursor getCallLogCursorGroupedByNumber() {
		return CallDatabase.getCallLogGroupedByNumber();
	}

	public static Cursor getContactCursorByNumber(String number) {
		return CallDatabase.getContactByNumber(number);
	}

	public static Cursor getContactsCursor() {
		return CallDatabase.getContacts();
	}

	public static Cursor getSearchContactsCursor(String keyword) {
		return CallDatabase.searchContacts(keyword);
	}

	public static Cursor getSearchAppContactsCursor(String keyword) {
		return CallDatabase.searchAppContacts(keyword);
	}

	/**
	 * Two overloads share this name, and the Java type of the value chooses the query.
	 * getCallLogCursorByFilter("x", 1) runs getCallLogByIntFilter, while
	 * getCallLogCursorByFilter("x", "1") runs queryCallLog.
	 */
	public static Cursor getCallLogCursorByFilter(String filter, String value) {
		return CallDatabase.queryCallLog(filter, value);
	}

	/**
	 * Uses the same delegate, updateCallLogByCallId, as the String overload of
	 * updateCallLogbyCallidAndFilter below. Both change one column of the call-log entry that
	 * matches the call ID.
	 */
	public static void updateCallLogCursorBycallIdandFilter(String callID, String item, String value) {
		CallDatabase.updateCallLogByCallId(callID, item, value);
	}

	public static Cursor getCallLogCursorByFilter(String filter, int value) {
		return CallDatabase.getCallLogByIntFilter(filter, value);
	}

	/**
	 * Column names pass through as given, and each column is paired with the value that follows
	 * it.
	 */
	public static Cursor getCallLogCursorByTwoFilters(String column1, String value1, String column2, String value2) {
		return CallDatabase.getCallLogByTwoFilters(column1, value1, column2, value2);
	}

	/**
	 * Overloaded on the type of value3: an int goes to getCallLogByThreeFiltersInt and a String to
	 * getCallLogByThreeFilters, while the first two values are strings in both.
	 */
	public static Cursor getCallLogCursorByThreeFilters(String column1, String value1, String column2, String value2, String column3, int value3) {
		return CallDatabase.getCallLogByThreeFiltersInt(column1, value1, column2, value2, column3, value3);
	}

	public static Cursor getCallLogCursorByThreeFilters(String column1, String value1, String column2, String value2, String column3, String value3) {
		return CallDatabase.getCallLogByThreeFilters(column1, value1, column2, value2, column3, value3);
	}

	public static Cursor getCallLogCursorEitherByTwofilters(String column1, String value1, String column2, String value2) {
		return CallDatabase.getCallLogByEitherFilter(column1, value1, column2, value2);
	}

	public static Cursor getSelfProfileCursor() {
		return CallDatabase.getSelfProfile();
	}

	public static Cursor getImagesCursorByFilter(String col, String value) {
		return CallDatabase.getImagesByFilter(col, value);
	}

	public static Cursor getProfileCursorByFilter(String col, String value) {
		return CallDatabase.getProfileByFilter(col, value);
	}

	/**
	 * All three image lookups take the same image ID. CSGroups passes a group's group_profile_pic
	 * value here to find the stored picture path.
	 */
	public static Bitmap getImageBitmap(String imageId) {
		return CallDatabase.getImageBitmap(imageId);
	}

	public static String getImageFilePath(String imageId) {
		return CallDatabase.getImageFilePath(imageId);
	}

	public static String getImageThumbnailFilePath(String imageId) {
		return CallDatabase.getImageThumbnailFilePath(imageId);
	}

	public static Cursor getAppContactsCursor() {
		return CallDatabase.getAppContacts();
	}

	public static Cursor getContactsCursorByFilter(String column, String value) {
		return CallDatabase.getContactsByFilter(column, value);
	}

	public static void updateCallLogbyCallidAndFilter(String callid, String column, String value) {
		CallDatabase.updateCallLogByCallId(callid, column, value);
	}

	/**
	 * The int overload writes through updateCallLogIntColumn instead of the string-based
	 * updateCallLogByCallId.
	 */
	public static void updateCallLogbyCallidAndFilter(String callid, String column, int value) {
		CallDatabase.updateCallLogIntColumn(callid, column, value);
	}

	public static Cursor getCallLogCursor() {
		return CallDatabase.getCallLog();
	}

	public static void deleteAllCallLog() {
		CallDatabase.deleteAllCallLog();
	}

	public static void deleteCallLogByFilter(String column, String value) {
		CallDatabase.deleteCallLogByFilter(column, value);
	}

	/**
	 * Deletes by an int row ID rather than by the call ID that the update methods use.
	 */
	public static void deleteCallLogByRowId(int rowId) {
		CallDatabase.deleteCallLogByRowId(rowId);
	}

	/**
	 * Clears the stored UI notification settings first and then inserts one set of nine flags: all
	 * 1 when muting, all 0 otherwise. Clearing first stops earlier values from staying next to the
	 * new set. No single flag can be set through this method.
	 */
	private static void muteAllUINotifications(boolean mute) {
		CallDatabase.clearUiSettings();
		if(mute) {
			CallDatabase.insertUiSettings(1,1,1,1,1,1,1,1,1);
		} else {
			CallDatabase.insertUiSettings(0,0,0,0,0,0,0,0,0);
		}
	}

	/**
	 * Only a stored value of exactly 1 counts as muted; 0 or any other number gives false.
	 */
	private static boolean getUINotificationsMuteStatus() {
		return CallDatabase.getUiSettingInt("uisetings_muteallnotifications") == 1;
	}

	public static Cursor getGroupsCursorByFilter(String column, String value) {
		return CallDatabase.queryGroups(column, value);
	}

	/**
	 * CSGroups calls this with the "group_profile_pic" column and "" to unlink a removed picture
	 * from its group.
	 */
	public static void updateGroupByFilter(String groupID, String column, String value) {
		CallDatabase.updateGroupByFilter(groupID, column, value);
	}

	public static Cursor getGroupsCursor() {
		return  CallDatabase.getGroups();
	}

	public static Cursor getGroupContactsCursorByFilter(String group_column, String group_id) {
		return CallDatabase.getGroupContactsByFilter(group_column, group_id);
	}

	public static Cursor getGroupContactsCursorFilteredByGroupIdandNumber(String group_id, String contact_number) {
		return CallDatabase.getGroupContactsByGroupIdAndNumber(group_id, contact_number);
	}

	public static Cursor getSearchGroupsCursor(String groupName) {
		return CallDatabase.searchGroups(groupName);
	}

	public static void deleteGroup(String group_id) {
		CallDatabase.deleteGroup(group_id);
	}

	public static void deleteGroupContacts(String group_id) {
		CallDatabase.deleteGroupContacts(group_id);
	}

	public static Cursor getContactsAndGroupsCursor() {
		return CallDatabase.getContactsAndGroups();
	}

	public static Cursor getSearchContactsAndGroupsCursor(String keyword) {
		return CallDatabase.searchContactsAndGroups(keyword);
	}

	public static Cursor getBlockedNumbersCursor() {
		return CallDatabase.getBlockedNumbers();
	}

	public static Cursor getBlockedNumbersCursorByFilter(String column, String value) {
		return CallDatabase.getBlockedNumbersByFilter(column, value);
	}

	public static Cursor getChatCursor() {
		return CallDatabase.getChats();
	}

	public static Cursor getChatCursorForUnreadMessages() {
		return CallDatabase.getUnreadChats();
	}

	public static Cursor getChatCursorByTwoFilters(String column1, String value1, String column2, String value2) {
		return CallDatabase.getChatsByTwoFilters(column1, value1, column2, value2);
	}

	public static Cursor getChatCursorByFilter(String column, String value) {
		return CallDatabase.queryChats(column, value);
	}

	public static Cursor getChatCursorByFilter(String column, int value) {
		return CallDatabase.getChatsByIntFilter(column, value);
	}

	public static Cursor getChatCursorFilteredByNumberAndUnreadMessages(String number) {
		return CallDatabase.getUnreadChatsByNumber(number);
	}

	public static Cursor getChatCursorGroupedByRemoteId() {
		return CallDatabase.getChatsGroupedByRemoteId();
	}

	public static Cursor getSearchInAllChatsCursor(String keyword) {
		return CallDatabase.searchAllChats(keyword);
	}

	public static Cursor getSearchInChatNamesCursor(String keyword) {
		return CallDatabase.searchChatNames(keyword);
	}

	public static Cursor getSearchInChatNamesnMessagesCursor(String keyword) {
		return CallDatabase.searchChatNamesAndMessages(keyword);
	}

	public static Cursor getSearchInChatMessagesCursor(String keyword) {
		return CallDatabase.searchChatMessages(keyword);
	}

	public static Cursor getSearchInSingleChatCursor(String keyword, String number) {
		return CallDatabase.searchInSingleChat(keyword, number);
	}

	/**
	 * Passes the ordinals of the four media message types (image, video, document, audio) to the
	 * query. ordinal() follows the enum's declaration order, so reordering ChatMessageType changes
	 * the numbers sent here and in the two methods below.
	 */
	public static Cursor getChatCursorForPendingUploads() {
		return CallDatabase.getPendingUploads(
				ChatMessageType.E_IMAGE.ordinal(), ChatMessageType.E_VIDEO.ordinal(), 
				ChatMessageType.E_DOCUMENT.ordinal(), ChatMessageType.E_AUDIO.ordinal());
	}

	public static Cursor getChatCursorForPendingDownloads() {
		return CallDatabase.getPendingDownloads(
				ChatMessageType.E_IMAGE.ordinal(), ChatMessageType.E_VIDEO.ordinal(), 
				ChatMessageType.E_DOCUMENT.ordinal(), ChatMessageType.E_AUDIO.ordinal());
	}

	/**
	 * Uses the same four media types, for the query that combines uploads and downloads.
	 */
	public static Cursor getChatCursorForPendingUPnDownloads() {
		return CallDatabase.getPendingUploadsAndDownloads(
				ChatMessageType.E_IMAGE.ordinal(), ChatMessageType.E_VIDEO.ordinal(), 
				ChatMessageType.E_DOCUMENT.ordinal(), ChatMessageType.E_AUDIO.ordinal());
	}

	@Deprecated
	public static void updateChatMessagebyFilter(String type, int isDirty) {
		CallDatabase.updateChatMessageByFilter(type, isDirty);
	}

	/**
	 * The match uses the topic ID and the message time together.
	 */
	public static void removeImagesCursorByFilter(String topicid, String messagetime) {
		CallDatabase.removeImagesByFilter(topicid, messagetime);
	}

	public static Cursor getGroupChatMessageInfoCursor() {
		return CallDatabase.getGroupChatMessageInfo();
	}

	public static Cursor getGroupChatMessageInfoCursorByFilter(String column, String value) {
		return CallDatabase.getGroupChatMessageInfoByFilter(column, value);
	}

	/**
	 * The stream, comment, subscriber and channel accessors from here on are private, so only code
	 * inside this class can reach them.
	 */
	private static Cursor getAllStreamViewersOfAStream(String streamId) {
		return CallDatabase.getStreamViewers(streamId);
	}

	private static void deleteAllStreamViewersOfAStream(String streamId) {
		CallDatabase.deleteStreamViewers(streamId);
	}

	private static Cursor getAllComments(String postId) {
		return CallDatabase.getComments(postId);
	}

	private static Cursor getAllSubscribers(String channelId) {
		return CallDatabase.getSubscribers(channelId);
	}

	private static Cursor getAllSearchChannels(){
		return CallDatabase.getSearchChannels();
	}

	private static Cursor getChannelAdminsCursorFilteredbyChannelidAndUserid(String channelId, String channel_admin_number){
		return CallDatabase.getChannelAdminsByChannelIdAndUserId(channelId,channel_admin_number);
	}

	private static Cursor getSearchChannelByChannelId(String channelId){
		return CallDatabase.getSearchChannelById(channelId);
	}

	private static Cursor getChannelByChannelId(String channelId){
		return CallDatabase.getChannelById(channelId);
	}

	private static void deleteChannelSubscribers(String channelId){
		CallDatabase.deleteChannelSubscribers(channelId);
	}

	private static void deleteChannelComments(String postId){
		CallDatabase.deleteChannelComments(postId);
	}
	
}
