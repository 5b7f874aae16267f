/*
 * Acts as a facade over a connection object (CallHelper), a request sender (CallSignaling) and the
 * static settings and contact store (CallDatabase), and turns most outcomes into booleans by
 * catching exceptions. Login state comes from the stored "setings_loginstatus" value, which reads
 * false and is reset to "0" while AppConstants.reconnecting is set; that state decides whether
 * contact changes go to the server at once or stay local. initialize starts the connection on its
 * own thread. Several methods write shared AppConstants fields such as brandPin, region and
 * isSignUp just before the call that uses them.
 */
package com.ca.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.ca.Utils.CSExplicitEvents;
import com.ca.dao.CSAppDetails;
import com.ca.dao.CSContact;
import com.ca.dao.CSExplicitEventReceivers;
import com.calbelia.core.CallHelper;
import com.calbelia.core.CallSignaling;
import com.calbelia.util.Common;
import com.calbelia.session.SessionSetup;
import com.calbelia.db.CallDatabase;
import com.calbelia.common.AppConstants;
import com.calbelia.common.Init;
import com.calbelia.services.InstanceIdProcessor;
import com.calbelia.services.PushMessageHandler;
import com.calbelia.services.CACommonService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CSClient {

	/**
	 * Connection and profile-update object; it is created per CSClient, so a second client starts
	 * its own connection object.
	 */
	private CallHelper IAmLiveCoreObj=new CallHelper();
	/**
	 * Sender for server requests; most public methods return its boolean result unchanged.
	 */
	private CallSignaling IAmLiveCoreSendObj=new CallSignaling();
	

	/**
	 * Returns as soon as the thread is started, so the caller gets no connection result here;
	 * brandPin is read when the thread runs, so it must already be set by then.
	 */
	public void initialize(final String server,final int port,final CSAppDetails csAppDetails){

		Thread th=new Thread(new Runnable() {
			public void run() {
				// Gives the new thread a Looper, which any Handler built during startConnection on
				// this thread needs; without it, creating such a Handler throws.
				Looper.prepare();
				IAmLiveCoreObj.startConnection(server, port,AppConstants.brandPin,csAppDetails);	
			}});
		th.start();
	}

	public boolean updateAppDetails(CSAppDetails csAppDetails){


		// Only the app name and ID are stored; the other two columns are written as empty strings.
		// There is no try block, so a database failure reaches the caller instead of returning
		// false.
		CallDatabase.updateAppDetails(csAppDetails.getAppName(), "", csAppDetails.getAppID(), "");
		return true;
	}


	public boolean reset(){

		return CallDatabase.reset();

	}

	/*
	 * To get library version number.
	 */

	public static String getVersion(){

		return "1.4.2.6";
	}

	/*
	 * Get the current time.
	 */
	public long getTime(){

		// Time comes from the shared AppConstants clock, not straight from the system clock.
		return AppConstants.clock.now();
	}

	/*
	 * To start file logging
	 */
	public boolean startFileLogging(String FolderName,String fileName,boolean overwriteLoggingFile){

		return CallHelper.startFileLogging(FolderName, fileName, overwriteLoggingFile);
	}

	/*
	 * To stop file logging
	 */
	public boolean stopFileLogging(){

		return CallHelper.stopFileLogging();
	}

	public boolean startwritingLogcatToFile(String FolderName,boolean overwriteLoggingFile){

		// Logcat output goes into the given folder; whether an existing file is replaced depends
		// on the flag.
		return CallHelper.startLogcatToFile(FolderName, overwriteLoggingFile);
	}

	public boolean stopwritingLogcatToFile(){

		return CallHelper.stopLogcatToFile();

	}

	public boolean getRecentLogcat(String FileName){
		try{
			System.out.println("startLogCatCapture");
			// The directory is everything before the last '/', so "/sdcard/logs/a.txt" gives
			// "/sdcard/logs"; a name with no '/' makes lastIndexOf return -1, substring throws,
			// and the method returns false.
			File dirName = new File(FileName.substring(0,FileName.lastIndexOf("/")));
			dirName.mkdirs();
			// Removing the old file first means the dump starts in an empty file.
			if(new File(FileName).exists())
				new File(FileName).delete();
			File file = new File(FileName);
			file.createNewFile();
			// "-d" dumps the current log buffer and exits; exec only launches the process and does
			// not wait, so true means the command started, not that the file is complete.
			String cmd = "logcat -d -f "+file.getAbsolutePath();
			Runtime.getRuntime().exec(cmd);
			System.out.println("startLogCatCapture done");
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}


	/*
	 * To update password.
	 */

	public boolean updatePassword(String password,String confirmPwd){

		try{
			// A null confirmation fails locally without a server request; the password itself is
			// not checked here.
			if (confirmPwd == null)
			return false;
			else
			return IAmLiveCoreSendObj.updatePassword(password, confirmPwd);
		}catch(Exception ex){
			return false;
		}	
	}

	/*
	 * To update own profile photo,profile status message,name.
	 */
	public void setProfile(String displayName,String statusMeassage,String profilePhotoPath){
		try{
			// Nulls become empty strings so the equality checks below and the core call always get
			// strings.
			if(displayName == null)
				displayName = "";
			if(statusMeassage == null)
				statusMeassage = "";
			if(profilePhotoPath == null)
				profilePhotoPath = "";
			// Stays true unless the given path matches the stored picture path.
			boolean isUpdateRequired = true;
			try{
				String imageId = "";
				// With no self-profile row, imageId stays "" and the image calls below receive
				// that empty id.
				Cursor cursor=CSDataProvider.getSelfProfileCursor();
				if(cursor.getCount()>0){
					cursor.moveToNext();
					imageId = cursor.getString(cursor.getColumnIndexOrThrow("sProfilePicId"));	
				}
				cursor.close();
				// An empty path means the picture is removed: its files are deleted and the path
				// and data columns cleared before the profile update is sent.
				if( (profilePhotoPath==null) || (profilePhotoPath.equals("")) ){
					//Delete profile image 
					Common.deleteImageFiles(imageId);
					CallDatabase.updateImageColumn(imageId, "imagefilepath", "");
					CallDatabase.updateImageColumn(imageId, "imagefilethumbnailpath", "");
					CallDatabase.updateImageData(imageId,"imagedata", new byte[0]);
				}else{
					//Same picture as the stored one: nothing to upload
					String existingImagePath = CallDatabase.getImageFilePath(imageId);
					// If the stored path is "/p/a.jpg" and "/p/a.jpg" is passed again, the core
					// gets an empty path and false, while the name and status are still sent.
					if(profilePhotoPath.equals(existingImagePath)){
						profilePhotoPath = "";	
						isUpdateRequired = false;
					}
				}

			}catch(Exception ex){
				// A failure in the local image step is only printed; the profile update below is
				// still sent.
				ex.printStackTrace();
			}
			IAmLiveCoreObj.updateProfile(displayName,statusMeassage,profilePhotoPath,"contact","",0,isUpdateRequired);
		}catch(Exception ex){
			CallHelper.logException(ex);
		}	
	}

	/*
	 * To get profile details of a contact(username,userprofilestatus,profilephotofilepath).
	 */
	public boolean getProfile(String contactNumber){

		try{
			// false marks a request for another user's profile; getSelfProfile passes true with
			// the current user id.
			return IAmLiveCoreSendObj.requestProfile(contactNumber,false);
		}catch(Exception e)
		{
			CallHelper.logException(e);
			return false;
		}
	}

	/*
	 * To get own profile details(username,profilestatus,profilephotofilepath).
	 */
	public boolean getSelfProfile(){

		try{
			return IAmLiveCoreSendObj.requestProfile(AppConstants.currentUserId,true);

		}catch(Exception e)
		{
			CallHelper.logException(e);
			return false;
		}

	}

	/*
	 * To delete self profile photo
	 */
	public void deleteProfilePhoto(){

		try{
			// Name and status are read back so they are sent again unchanged; with no profile row,
			// empty values are sent.
			String username = "";
			String userPresenceStatus = "";
			String imageId = "";
			String imageFilePath_ = "";
			Cursor cursor=CSDataProvider.getSelfProfileCursor();
			if(cursor.getCount()>0){
				cursor.moveToNext();
				username = cursor.getString(cursor.getColumnIndexOrThrow("sUserName"));
				userPresenceStatus = cursor.getString(cursor.getColumnIndexOrThrow("sPresenceStatusMsg"));
				imageId = cursor.getString(cursor.getColumnIndexOrThrow("sProfilePicId"));	
				cursor.getString(cursor.getColumnIndexOrThrow("sUserId"));
			}
			cursor.close();
			//Delete profile image 
			Common.deleteImageFiles(imageId);
			CallDatabase.updateImageColumn(imageId, "imagefilepath", "");
			CallDatabase.updateImageColumn(imageId, "imagefilethumbnailpath", "");
			CallDatabase.updateImageData(imageId,"imagedata", new byte[0]);

			// An empty path with the update flag true asks the core to clear the picture after the
			// local copies are gone.
			IAmLiveCoreObj.updateProfile(username,userPresenceStatus,imageFilePath_,"contact","",0,true);
		}catch(Exception ex){
			ex.printStackTrace();
		}	
	}

	private boolean getNetworkstatus(){

		try{
			// Connected is simply the inverse of the shared reconnecting flag.
			return !AppConstants.reconnecting;
		}catch(Exception e) {
			return false;
		}

	}

	public static boolean getLoginstatus(){

		// Only the stored value "1" counts as logged in.
		boolean loginstatus = (CallDatabase.getSetting("setings_loginstatus").equals("1"))?true:false;
		if(AppConstants.reconnecting)
		{
			// Writing "0" makes the logged-out state persist, so later calls read false until
			// something stores "1" again.
			CallDatabase.setSetting("setings_loginstatus", "0");
			loginstatus = false;
		}
		return loginstatus;
	}

	public boolean addContacts(ArrayList<CSContact> contacts){

		try{
			String selfUser = CallDatabase.getSetting("setings_phoneNumber");
			// the new numbers by contact type: each sync batch carries the type of its own contacts
			LinkedHashMap<Integer, ArrayList<String>> contactlist = new LinkedHashMap<Integer, ArrayList<String>>();
			// Overwritten for every contact; the batch loop below sets it again from the map key.
			int ctype = 2;
			boolean loginstatus = getLoginstatus();

			for(CSContact acontact : contacts){

				String contactnumber = acontact.getContact();
				String contactname = acontact.getName();
				// Each contact's own type decides which batch list it joins.
				ctype = acontact.getContactType();
				String contact_id = acontact.getUniqueIdentifier();
				Cursor c = CallDatabase.getContactByNumber(contactnumber);
				// Numbers already stored, and the user's own number, are skipped without any write
				// or broadcast.
				if( c.getCount()>0 ){
				}
				else if(selfUser.equals(contactnumber)){
				}
				else{
					ContentValues contactvalues = new ContentValues();
					contactvalues.put("contact_id", contact_id);
					contactvalues.put("contact_name",contactname);
					contactvalues.put("contact_number",contactnumber);
					contactvalues.put("isAppContact",0);
					contactvalues.put("rawnumber",contactnumber);
					contactvalues.put("isdirectcontact",1);
					contactvalues.put("contacttype",ctype);
					contactvalues.put("contactsusername","");
					contactvalues.put("contactstatus","");
					contactvalues.put("contactspicid","");
					contactvalues.put("contactsuserid","");
					contactvalues.put("contactsimagefilepath","");
					contactvalues.put("contactsthumbpath","");
					// isacinquired records whether the user was logged in when the contact was
					// inserted.
					if(loginstatus)
						contactvalues.put("isacinquired",1);
					else
						contactvalues.put("isacinquired",0);
					// LinkedHashMap keeps types in first-seen order, so batches go out in that
					// order.
					if(!contactlist.containsKey(ctype))
						contactlist.put(ctype, new ArrayList<String>());
					contactlist.get(ctype).add(contactnumber);
					CallDatabase.insertContact(contactvalues);
					// One broadcast per inserted contact, so 30 new contacts send 30 broadcasts.
					Intent contactsUpdatedIntent = new Intent(CSEvents.CSCONTACTS_CONTACTSUPDATED);
					LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(contactsUpdatedIntent);
				}
				c.close();
			}

			// Nothing is sent while logged out. New numbers go out in batches of 100 of one contact
			// type; for 250 new numbers of one type that is two full batches and one of 50.
			if(loginstatus){
				//Send the new contacts to the server in batches of 100, type by type
				for(Integer type : contactlist.keySet()){
					ctype = type;
					ArrayList<String> requestContactslist = new ArrayList<String>();
					for(String acontact : contactlist.get(type)){

						requestContactslist.add(acontact);
						if(requestContactslist.size() == 100){
							// Each full batch goes out twice: once with its type through
							// syncContacts, then as plain numbers through sendContactNumbers.
							IAmLiveCoreSendObj.syncContacts(requestContactslist,ctype);
							IAmLiveCoreSendObj.sendContactNumbers(requestContactslist);
							requestContactslist.clear();
						}

					}
					// Sends the remainder that did not fill a batch of 100.
					if(requestContactslist.size() > 0){
						IAmLiveCoreSendObj.syncContacts(requestContactslist,ctype);
						IAmLiveCoreSendObj.sendContactNumbers(requestContactslist);
						requestContactslist.clear();
					}
				}

				contactlist.clear();
			}

		}catch(Exception e){
			e.printStackTrace();
			// Contacts inserted before the exception stay in the database even though false is
			// returned.
			return false;
		}  

		return true;
	}

	/**
	 * Returns false when no matching contact exists, and when removing it throws (printed).
	 */
	public boolean deleteContact(String countrycodenumber){

		try{
			Cursor c = CallDatabase.getContactByNumber(countrycodenumber);
			if(c.getCount()>0){
				c.moveToNext();
				// The number stored in the row is used, not the argument, for the removal and the
				// server request.
				String number = c.getString(c.getColumnIndexOrThrow("contact_number"));
				if(getLoginstatus()){
					CallDatabase.removeContact(number);
					IAmLiveCoreSendObj.deleteContact(number);
				}
				else{
					// While logged out the row is kept and only its sync status is set to 1; the
					// broadcast below is still sent.
					CallDatabase.setContactSyncStatus(number,1);
				}
				Intent contactsUpdatedIntent = new Intent(CSEvents.CSCONTACTS_CONTACTSUPDATED);
				LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(contactsUpdatedIntent);
				c.close();
			}
			else{
				c.close();
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}


	public boolean isnativeContactsCanbeRead(){

		// Auto-read counts as on only when the stored flag is exactly 1.
		if(CallDatabase.getIntSetting("native_contacts_auto_read") == 1)
			return true;
		return false;
	}

	public boolean enableNativeContacts(boolean isToEnable,int countryCode)
	{
		try{
			if(isToEnable)
			{
				CallDatabase.setIntSetting("native_contacts_auto_read",1);
				// libphonenumber maps a calling code to a region, such as 44 to "GB"; an unknown
				// code gives "ZZ".
				AppConstants.region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode);
				CallDatabase.setSetting("setings_region", AppConstants.region);
				// Enabling while logged out still returns true; the settings are saved but no sync
				// starts.
				if(getLoginstatus())
					syncNativeContacts(countryCode);
			}
			else
			{
				CallDatabase.setIntSetting("native_contacts_auto_read",0);
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean syncNativeContacts(int countryCode){
		try{
			// Region and auto-read flag are written again even when enableNativeContacts already
			// wrote them.
			AppConstants.region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode);
			CallDatabase.setSetting("setings_region", AppConstants.region);
			CallDatabase.setIntSetting("native_contacts_auto_read",1);
			// Resetting this setting to "0" comes before the sync starts.
			CallDatabase.setSetting("setings_contactsread", "0");

			if(getLoginstatus()){
				// The sync runs on its own thread, so true means it was started, not that it
				// finished.
				Thread th=new Thread(new Runnable() {
					public void run() {
						AppConstants.contactSync.sync();
					}
				});
				th.start();
			}
			else{
				// Returns false while logged out, but the settings above have already been
				// written.
				return false;
			}
		}catch(Exception e){
			return false;
		}

		return true;
	}


	public boolean signUp(String Password,String UserName,boolean forceSignIn){
		try{
			// forceSignIn is kept in shared state as AppConstants.isSignUp for the sign-up flow.
			AppConstants.isSignUp = forceSignIn;
			AppConstants.brandPin = CallDatabase.getSetting("setings_brandpin");
			// isDoUriProvided is false only when the stored brand pin equals "99999".
			boolean isDoUriProvided = (!(AppConstants.brandPin).equals("99999"));
			return IAmLiveCoreSendObj.signUp(UserName, Password,AppConstants.brandPin,isDoUriProvided);
		}catch(Exception ex){
			return false;
		}
	}

	public String getInternationalFormatNumber(String  phonenumberName,String CountryCode){

		try{
			//Strip brackets, '-' and everything else except digits and '+'.
			String _international_PhoneNumber = Init.formatNumber(phonenumberName,CountryCode);
			if(_international_PhoneNumber == null)
				return null;
			// If formatNumber returns "+1 (555) 010-0000", the result is "+15550100000"; a null or
			// a thrown error gives null.
			return _international_PhoneNumber.replaceAll("[^0-9+]","");
		}catch(Exception e){
			return null;
		}
	}

	public boolean login(final String Password,final String UserName){

		try{
			// The brand pin is reloaded from settings before each login so the shared value
			// matches what is stored.
			AppConstants.brandPin = CallDatabase.getSetting("setings_brandpin");
              return IAmLiveCoreSendObj.login( UserName,Password,AppConstants.brandPin);

		}catch(Exception ex){
			return false;
		}
	}

	public boolean activate(String password,String activationCode){
		try{

			// Refreshes the shared brand pin from settings before the activation request.
			AppConstants.brandPin = CallDatabase.getSetting("setings_brandpin");
             return IAmLiveCoreSendObj.activate(password,activationCode,AppConstants.brandPin);

		}catch(Exception ex){
			return false;
		}
	}

	public boolean updateServerDetails(String server,int port){

		try{
			AppConstants.log.info("update Server");


			// Order matters: the details are stored first, then reconnecting is set, which makes
			// getLoginstatus report false and clear the stored login flag, and only then are the
			// session and connection rebuilt.
			CallHelper.storeServerDetails(server, port);

			AppConstants.reconnecting = true;
			new SessionSetup().setup();
			CallHelper.restartConnection();
			AppConstants.log.info("Server updated");
			return true;
		}catch(Exception ex){
			// An exception returns false, but any step already done, such as storing the details,
			// stays in effect.
			return false;
		}

	}

	public boolean reSendActivationCode(boolean isSms){

		try{
			// isSms is passed straight to the sender, which uses it to choose how the code is
			// resent.
			return IAmLiveCoreSendObj.resendActivationCode(isSms);
		}catch(Exception ex){
			return false;
		}
	}

	/*
	 * To registerForPSTNCalls to receive pstn direct incoming call.
	 */
	public boolean registerForPSTNCalls() {

		try {
			// The preference is saved before the login check, so while logged out it is still
			// enabled and false is returned.
			CallDatabase.setIntSetting("setings_enable_pstn_calls", 1);	

			// The login check goes through CSDataProvider here instead of this class's
			// getLoginstatus.
			if(!CSDataProvider.getLoginstatus())
				return false;

			String email = "";
			String mobileNumber = "";
			// Credentials and brand pin come from stored settings; email and mobile number are
			// sent empty along with the client time.
			long localTimeStamp=CallHelper.getClientTime();
			String username = CallDatabase.getSetting("setings_username");
			String password = CallDatabase.getSetting("setings_password");
			AppConstants.brandPin = CallDatabase.getSetting("setings_brandpin");
			return IAmLiveCoreSendObj.registerForPSTN(username,password,email,mobileNumber,
					AppConstants.brandPin,localTimeStamp);

		} catch (Exception e) {
			CallHelper.logException(e);
			return false;
		}

	}

	/*
	 * Register the intents 
	 */
	public boolean registerExplicitEventReceivers(CSExplicitEventReceivers csExplicitEventReceivers){

		try{
			if(csExplicitEventReceivers==null)
				return false;

			/*
			 * Call Missed
			 */
			CallDatabase.registerExplicitEvent(CSExplicitEvents.CSCallMissed, csExplicitEventReceivers.getCSCallMissedReceiver());

			/*
			 * Call receiver
			 */
			CallDatabase.registerExplicitEvent(CSExplicitEvents.CSCallReceiver, csExplicitEventReceivers.getCSCallReceiverReceiver());

			/*
			 * Chat receiver
			 */
			CallDatabase.registerExplicitEvent(CSExplicitEvents.CSChatReceiver, csExplicitEventReceivers.getCSChatReceiverReceiver());

			/*
			 *  GroupNotification receiver
			 */
			CallDatabase.registerExplicitEvent(CSExplicitEvents.CSGroupNotificationReceiver, csExplicitEventReceivers.getCSGroupNotificationReceiverReceiver());

			/*
			 * User joined receiver
			 */
			CallDatabase.registerExplicitEvent(CSExplicitEvents.CSUserJoined, csExplicitEventReceivers.getCSUserJoinedReceiver());
			/*
			 * Promotional message
			 */
			CallDatabase.registerExplicitEvent(CSExplicitEvents.CSPromotionalMessage, csExplicitEventReceivers.getCSPromotionalMessage());

			/*
			 * Login elsewhere notification
			 */
			CallDatabase.registerExplicitEvent(CSExplicitEvents.CSLoginElseWhereNotification, csExplicitEventReceivers.getCSLoginElseWhereNotification());

			/*
			 * CSSmsReceiver
			 */
			CallDatabase.registerExplicitEvent(CSExplicitEvents.CSSmsReceiver, csExplicitEventReceivers.getCSSmsReceiver());

			// A null argument or a registration that throws gives false.
			return true;
		}catch(Exception ex){
			CallHelper.logException(ex);
		}
		return false;
	}

	/*
	 * Get the registered intents
	 */
	public CSExplicitEventReceivers getRegisteredExplicitEventReceivers(){

		// Remains null when any lookup throws, so the caller gets null rather than a partly filled
		// object.
		CSExplicitEventReceivers csExplicitEventReceivers_ = null;
		try{

			csExplicitEventReceivers_ = new CSExplicitEventReceivers(
					CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSUserJoined),
					CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSCallReceiver),
					CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSChatReceiver),
					CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSGroupNotificationReceiver),
					CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSCallMissed),
					CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSPromotionalMessage),
					CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSLoginElseWhereNotification),
					CallDatabase.getRegisteredExplicitEvent(CSExplicitEvents.CSSmsReceiver));
		}catch(Exception ex)
		{
			CallHelper.logException(ex);
		}
		return csExplicitEventReceivers_;
	}

	public void processPushMessage(Context context,RemoteMessage remoteMessage){

		// A new handler is created for each message; no state is kept in this class between calls.
		new PushMessageHandler().handleMessage(context, remoteMessage);
	}

	public void processInstanceID(Context context,String mInstanceID){

		// Delegates the token to a new processor on each call.
		new InstanceIdProcessor().process(context, mInstanceID);
	}

	public boolean blockUser(String UserNumber){

		try{
			// Any exception from the sender gives false.
			return IAmLiveCoreSendObj.blockUser(UserNumber);
		}catch(Exception e){
			return false;
		}
	}

	public boolean unBlockUser(String UserNumber){

		try{
			// Any exception from the sender gives false.
			return IAmLiveCoreSendObj.unBlockUser(UserNumber);
		}catch(Exception e){
			return false;
		}
	}

	public boolean enablePublicReadOfProfileandChatFiles(boolean canchange){

		try{

			if(canchange){
				// The choice is stored as 1 or 0; true means the setting was written.
				CallDatabase.setIntSetting("setings_awschangepermission",1);
			}
			else{
				CallDatabase.setIntSetting("setings_awschangepermission",0);
			}
			return true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	public boolean getPublicReadOfProfileandChatFilesStatus(){

		try{

			// Any value other than 1, or a failed read, is reported as false.
			int permission = CallDatabase.getIntSetting("setings_awschangepermission");

			if(permission == 1)
				return true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}


	public boolean enableGroupActivityinChat(boolean canEnable){

		try{

			if(canEnable){
				// Stored as 1 or 0; isGroupActivityinChatEnabled reads it back.
				CallDatabase.setIntSetting("setings_enable_grp_activity_in_chat",1);
			}
			else{
				CallDatabase.setIntSetting("setings_enable_grp_activity_in_chat",0);
			}
			return true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	public boolean isGroupActivityinChatEnabled(){ 
		try{

			// Only 1 counts as enabled; an error while reading gives false.
			int permission = CallDatabase.getIntSetting("setings_enable_grp_activity_in_chat");

			if(permission == 1)
				return true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	public boolean enablecallLogActivityinChat(boolean canEnable){

		try{

			if(canEnable){
				// Stored as 1 or 0; iscallLogActivityinChatEnabled reads it back.
				CallDatabase.setIntSetting("setings_enable_calllog_activity_in_chat",1);
			}
			else{
				CallDatabase.setIntSetting("setings_enable_calllog_activity_in_chat",0);
			}
			return true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	public boolean iscallLogActivityinChatEnabled(){ 
		try{

			// Only 1 counts as enabled; an error while reading gives false.
			int permission = CallDatabase.getIntSetting("setings_enable_calllog_activity_in_chat");

			if(permission == 1)
				return true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	public boolean enableUserActivityinChat(boolean canEnable){

		try{

			if(canEnable){
				// Stored as 1 or 0; isUserActivityinChatEnabled reads it back.
				CallDatabase.setIntSetting("setings_enable_user_activity_in_chat",1);
			}
			else{
				CallDatabase.setIntSetting("setings_enable_user_activity_in_chat",0);
			}
			return true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	public boolean isUserActivityinChatEnabled(){ 
		try{

			// Only 1 counts as enabled; an error while reading gives false.
			int permission = CallDatabase.getIntSetting("setings_enable_user_activity_in_chat");

			if(permission == 1)
				return true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

}
