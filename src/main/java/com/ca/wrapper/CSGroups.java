/*
 * Turns group edits and membership actions into requests to the calling core while keeping the
 * local group records consistent. updateGroupInfo and deleteGroupPhoto first read the stored group
 * row. They queue a readable change alert when the user is logged in and clear local picture data
 * when the picture is dropped, and only then send an "editgroup" request through CallHelper.
 * Membership, admin, block and lifecycle actions go straight to CallSignaling. Every method
 * catches its exceptions, so the only failure signal a caller gets is the boolean from
 * pullMyGroupsList.
 */
package com.ca.wrapper;

import android.database.Cursor;

import com.calbelia.common.AppConstants;
import com.calbelia.core.CallHelper;
import com.calbelia.core.CallSignaling;
import com.calbelia.db.CallDatabase;
import com.calbelia.model.GroupChangeInfo;
import com.calbelia.util.Common;

import java.util.List;

public class CSGroups {

	/**
	 * Each CSGroups instance creates its own pair of collaborators: CallSignaling for membership
	 * and lifecycle requests, and CallHelper for create and edit requests.
	 */
	private CallSignaling IAmLiveCoreSendObj = new CallSignaling();
	private CallHelper IAmLiveCoreObj = new CallHelper();


	public void updateGroupInfo(String groupname,String groupaboutinfo,String imagetoupload,String topicID) {
		try{
			// Nulls become empty strings so the equality checks below can compare them with stored
			// values, and "" means "no picture".
			if (groupname == null) {
				groupname = "";
			}
			if (groupaboutinfo == null) {
				groupaboutinfo = "";
			}
			if (imagetoupload == null) {
				imagetoupload = "";
			}

			boolean shouldUploadProfilePic = true;
			String oldProfilePic = "", oldGroupName = "",oldGroupDescription = "";

			// Any failure in this inner block is logged and swallowed. The edit request below is
			// still sent, with the upload flag and image as they stood when the failure happened.
			try{
				Cursor groupsCursor = CSDataProvider.getGroupsCursorByFilter("group_id",topicID);
				if(groupsCursor.getCount() >0){
					groupsCursor.moveToNext();
					oldProfilePic = groupsCursor.getString(groupsCursor.getColumnIndexOrThrow("group_profile_pic"));
					oldGroupName = groupsCursor.getString(groupsCursor.getColumnIndexOrThrow("group_name"));
					oldGroupDescription = groupsCursor.getString(groupsCursor.getColumnIndexOrThrow("group_dec"));
				}
				groupsCursor.close();
				String existingImagePath = CallDatabase.getImageFilePath(oldProfilePic);

				String picchngstr = "" , namechngstr ="", aboutchngstr = "";

				// Picture text: no stored file plus a new path gives "added"; stored "/a.jpg" with
				// "" gives "removed"; stored "/a.jpg" with "/b.jpg" gives "updated"; the same path
				// gives no text.
				if(existingImagePath.equals("")){
					if(!imagetoupload.equals("")){
						picchngstr = "Group profile pic added";
					}
				}else{
					if(imagetoupload.equals("")){
						picchngstr = "Group profile pic removed";
					}
					else if(!existingImagePath.equals(imagetoupload)){
						picchngstr = "Group profile pic updated";
					}
				}
				// For example, old name "Team" and new name "Crew" give "Group name updated from
				// 'Team' to 'Crew'". Equal names leave the text empty.
				if(!oldGroupName.equals(groupname)){
					namechngstr = "Group name updated from '" + oldGroupName + "' to '" +  groupname + "'";

				}
				if(!oldGroupDescription.equals(groupaboutinfo)){
					aboutchngstr = "Group status updated from '" +oldGroupDescription +"' to '" + groupaboutinfo + "'";

				}

				if(CSDataProvider.getLoginstatus()){
					// Only logged-in users get an alert queued, and it is keyed by topic ID.
					AppConstants.pendingGroupChangeAlerts.put(topicID, new GroupChangeInfo(topicID, namechngstr, aboutchngstr, picchngstr));

				}

				// Dropping the picture deletes its local files, blanks both stored paths and the
				// image bytes, and unlinks it from the group before the request goes out with an
				// empty image.
				if(imagetoupload==null || imagetoupload.equals("")){
					Common.deleteImageFiles(oldProfilePic);
					CallDatabase.updateImageColumn(oldProfilePic,"imagefilepath", "");
					CallDatabase.updateImageColumn(oldProfilePic,"imagefilethumbnailpath", "");
					CallDatabase.updateImageData(oldProfilePic,"imagedata", new byte[0]);
					CallDatabase.updateGroupByFilter(topicID,"group_profile_pic" , "");
					imagetoupload = "";
				}else if(imagetoupload.equals(CallDatabase.getImageFilePath(oldProfilePic))){
					// Same picture as stored: nothing to upload
					shouldUploadProfilePic = false;
					// The request below then carries an empty image with a false upload flag,
					// while the name and description are still sent.
					imagetoupload = "";
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			IAmLiveCoreObj.sendGroupRequest(groupname,groupaboutinfo,imagetoupload,"editgroup",topicID,0,shouldUploadProfilePic);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the picture: the stored name and description are sent again unchanged. If no
	 * group row exists, all three values stay "" and the cleanup runs with an empty image ID.
	 */
	public void deleteGroupPhoto(String topicID) {
		try{
			String groupname = "",groupaboutinfo = "",imagetoupload = "";
			String oldProfilePic = "", oldGroupName = "",oldGroupDescription = "";

			Cursor groupsCursor = CSDataProvider.getGroupsCursorByFilter("group_id", topicID);
			if(groupsCursor.getCount() >0){
				groupsCursor.moveToNext();
				oldGroupName = groupsCursor.getString(groupsCursor.getColumnIndexOrThrow("group_name"));
				oldGroupDescription = groupsCursor.getString(groupsCursor.getColumnIndexOrThrow("group_dec"));
				oldProfilePic = groupsCursor.getString(groupsCursor.getColumnIndexOrThrow("group_profile_pic"));
			}
			groupsCursor.close();

			groupname = oldGroupName;
			groupaboutinfo = oldGroupDescription;

			if(CSDataProvider.getLoginstatus()){
				AppConstants.pendingGroupChangeAlerts.put(topicID, new GroupChangeInfo(topicID, "", "", "Group profile pic removed"));

			}

			Common.deleteImageFiles(oldProfilePic);
			CallDatabase.updateImageColumn(oldProfilePic,"imagefilepath", "");
			CallDatabase.updateImageColumn(oldProfilePic,"imagefilethumbnailpath", "");
			CallDatabase.updateImageData(oldProfilePic,"imagedata", new byte[0]);
			CallDatabase.updateGroupByFilter(topicID,"group_profile_pic" , "");
			imagetoupload = "";
			// The upload flag is true here with an empty image, unlike the unchanged-picture case
			// in updateGroupInfo.
			IAmLiveCoreObj.sendGroupRequest(groupname,groupaboutinfo,imagetoupload,"editgroup",topicID,0,true);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Sends the creation request with an empty topic ID and the upload flag set. Any exception is
	 * dropped without logging.
	 */
	public void createGroup(String groupname,String groupaboutinfo,String imagetoupload) {
		try{
			if (groupname == null) {
				groupname = "";
			}
			if (groupaboutinfo == null) {
				groupaboutinfo = "";
			}
			if (imagetoupload == null) {
				imagetoupload = "";
			}
			IAmLiveCoreObj.sendGroupRequest(groupname,groupaboutinfo,imagetoupload,"creategroup","",0,true);
		}catch (Exception e) {

		}
	}
	

	/**
	 * This and the membership, admin, delete, exit and block methods below hand off to
	 * CallSignaling and drop any exception without logging it.
	 */
	public void addMembersToGroup(String groupid,List<String> list){
		try{
			IAmLiveCoreSendObj.addGroupMembers(groupid,list);
		}catch (Exception e) {
		}		
	}
	

	public void pullGroupDetails(String groupid){
		try{
			IAmLiveCoreSendObj.pullGroupDetails(groupid);
		}catch (Exception e) {
		}
		
	}
	

	public void deleteMemberFromGroup(String groupid,String msisdn){
		try{
			IAmLiveCoreSendObj.removeGroupMember(groupid,msisdn);
		}catch (Exception e) {
		}
		
	}


	public void addAdminsToGroup(String groupid,List<String> list){
		try{
			IAmLiveCoreSendObj.addGroupAdmins(groupid,list);
		}catch (Exception e) {
		}
		
	}
	

	public void deleteAdminFromGroup(String groupid,String msisdn){
		try{
			IAmLiveCoreSendObj.removeGroupAdmin(groupid,msisdn);
		}catch (Exception e) {
		}
		
	}
	

	public void deleteGroup(String groupid){
		try{
			IAmLiveCoreSendObj.deleteGroup(groupid);
		}catch (Exception e) {
		}
		
	}
	

	public void exitFromGroup(String groupid){
		try{
			IAmLiveCoreSendObj.exitGroup(groupid);
		}catch (Exception e) {
		}
		
	}
	

	public void blockGroup(String groupid){
		try{
			IAmLiveCoreSendObj.blockGroup(groupid);
		}catch (Exception e) {
		}
		
	}


	public void unBlockGroup(String groupid){
		try{
			IAmLiveCoreSendObj.unblockGroup(groupid);
		}catch (Exception e) {
		}
		
	}

	/**
	 * Returns what CallSignaling reports, or false after logging an exception, so false covers
	 * both outcomes.
	 */
	public boolean pullMyGroupsList() {
		try{
			return IAmLiveCoreSendObj.pullMyGroupsList();
		}catch(Exception e){
			CallHelper.logException(e);
		}
		return false;
	}

}
