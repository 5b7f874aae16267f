/*
 * Builds every outgoing protobuf message the client sends to the server, requests and replies
 * alike, and returns each one framed as bytes ready to write. Most request builders fill a
 * CommonProto.Header with AppConstants.currentUserId, a fixed client name and a transaction id
 * from CallHelper, then wrap the request in a MessagingProto.Envelope or a
 * StreamingProto.StreamEnvelope. Reply builders skip the header and set transaction id, user id
 * and a 200 status directly. The finished envelope goes to encodePacket (protocol id 0) or
 * encodeStreamPacket (protocol id 3), which prepend a 10-byte header. Some builders also touch
 * shared state: CallDatabase settings and chat rows, the CallState.groupStatusUpdates queue,
 * MessageCounter.nextId and AppConstants fields such as callTokens and isForegroundLogin.
 */
package com.calbelia.protocol;

import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;

import com.ca.wrapper.CSClient;
import com.calbelia.core.CallHelper;
import com.calbelia.call.CallState;
import com.calbelia.db.CallDatabase;
import com.calbelia.db.IAmLiveDataProvider;
import com.calbelia.model.GroupStatusUpdate;
import com.calbelia.services.CACommonService;
import com.calbelia.common.AppConstants;
import com.calbelia.common.Init;
import com.calbelia.util.MessageCounter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/*
 * This class contains methods to build the request messages and the response messages that are sent to the server.
 */

public class RequestEncoder {
	
	/*
	 * This method builds signup request
	 */
	public ByteArrayOutputStream buildSignUpRequest(String password,String sUsername,String savedGCMToken,boolean isMobile){
		// The header carries the sUsername argument rather than AppConstants.currentUserId, which
		// most builders below use. The transaction id is drawn here, so each signup call consumes
		// one id from CallHelper even if the rest of the method throws.
		CommonProto.Header.Builder conn_rq = CommonProto.Header.newBuilder();
		conn_rq.setUserId(sUsername);
		conn_rq.setClientName("iamlive-Android");
		conn_rq.setTransactionId(CallHelper.getTransactionId());
		
		// The signup password is the hash of the username joined directly to the password, with
		// no separator. For example, "alice" and "42" are hashed as "alice42".
		String _hashedPwd = Init.hash(sUsername +password);

		// Only the hashed value goes into the request; the plain password never leaves this
		// method. The auth type is a fixed string, the device token is sent exactly as passed in,
		// and the platform is always Android.
		MessagingProto.SignupRequest.Builder sngUp_rq = MessagingProto.SignupRequest.newBuilder();
		sngUp_rq.setHeader(conn_rq.build());
		sngUp_rq.setPassword(_hashedPwd);
		sngUp_rq.setAuthType("authorization");
		sngUp_rq.setIsMobile(isMobile);
		sngUp_rq.setDeviceToken(savedGCMToken);
		sngUp_rq.setPlatform(BaseTypes.Platform.E_ANDROID);

		//get appdetails from db and append them to the signup request
		Cursor c_appDetails = CallDatabase.getAppDetails();
		// The try/finally wraps every read from the cursor, so a missing column still releases the
		// cursor before the exception leaves the method.
		try {
			// Only the first row is used. A new cursor sits before the first row, so one
			// moveToNext lands on row 0, and any further rows are ignored.
			if(c_appDetails.getCount() > 0)
			{
				c_appDetails.moveToNext();

				AppConstants.logger.info("app details available.setting app details in signup");

				// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent.
				// The exception passes through the finally block and out of buildSignUpRequest, so
				// no request is built in that case.
				BaseTypes.AppDetails.Builder appDetails = BaseTypes.AppDetails.newBuilder();
				appDetails.setAppName(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappname")));
				appDetails.setCustomerId(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailscustomerid")));
				appDetails.setAppId(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappid")));
				appDetails.setAppSecret(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappsecrete")));

				// The same four columns are read a second time into locals for the emptiness test
				// below; the builder above already holds its own copies of the values.
				String _appname = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappname"));
				String _customerId = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailscustomerid"));
				String _appid = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappid"));
				String _appsecret = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappsecrete"));

				// App details are attached when at least one of the four stored values is
				// non-empty. With all four equal to "" the request goes without them. With only
				// the app name set to "demo" they are attached, carrying three empty strings
				// alongside the name. The builder is passed as a builder, so protobuf builds it at
				// this call.
				if(!_appname.equals("") || !_appid.equals("") || !_customerId.equals("") || !_appsecret.equals(""))
					sngUp_rq.setAppDetails(appDetails);
			}
		} finally {
			// closed also when reading the row throws
			c_appDetails.close();
		}

		// Every envelope in this class uses app type 1. The envelope holds exactly one request,
		// and encodePacket then adds the 10-byte frame header with protocol id 0 and the signup
		// message type.
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSignupRequest(sngUp_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SIGNUP_RQT);
	}
	
	/*
	 * This method builds Login request
	 */
	public ByteArrayOutputStream buildLoginRequest(String pwd, String sUsername,String savedGCMToken,String notificationMsgID){
		// As with signup, the header uses the username argument instead of the stored current user
		// id, because the password hashing below also needs that same username.
		CommonProto.Header.Builder conn_rq = CommonProto.Header.newBuilder();
		conn_rq.setUserId(sUsername);
		conn_rq.setClientName("iamlive-Android");
		conn_rq.setTransactionId(CallHelper.getTransactionId());
		
		//save the push token in the settings table
		CallDatabase.setSetting("setings_fcmid", savedGCMToken);
		
		//the stored setting selects how the password is hashed
		if (CallDatabase.getIntSetting("setings_needupdatedpassword")==1)
			pwd = Init.hash(pwd);
	    else if (CallDatabase.getIntSetting("setings_needupdatedpassword")==2)
	    {
	    	// The stored setting decides how pwd is transformed. Value 1 hashes the password
	    	// alone, value 2 hashes the username joined directly to it, and any other value sends
	    	// it unchanged. For "alice" and "42": mode 1 sends hash("42") and mode 2 sends
	    	// hash("alice42"). The setting is read from the database a second time when the first
	    	// test fails.
	    	pwd = Init.hash(sUsername + pwd);
	    }
		
		// By this point pwd is in its final form. The same value is sent as the password and may
		// later serve as the unique id fallback. The push token has already been written to the
		// settings table before this line, so the token is saved even if anything further down
		// throws.
		MessagingProto.LoginRequest.Builder usr_cred_rq = MessagingProto.LoginRequest.newBuilder();
		usr_cred_rq.setHeader(conn_rq.build());
		usr_cred_rq.setPassword(pwd);
		usr_cred_rq.setPlatform(BaseTypes.Platform.E_ANDROID);
		// The OS version is the release string of the running device. The client code is a fixed
		// literal, and the device name comes from a static field on IAmLiveDataProvider.
		usr_cred_rq.setOsVersion(Build.VERSION.RELEASE);//OS version
		usr_cred_rq.setDeviceToken(savedGCMToken);//token
		usr_cred_rq.setClientCode("54054");
		usr_cred_rq.setDeviceName(IAmLiveDataProvider.deviceName); //devicename
		// The package info lookup runs twice, once for the log line and once for the field. Any
		// exception, such as a missing package or a null context, is caught; the app version is
		// then left unset and login proceeds without it.
		try 
		{
			AppConstants.logger.info("App Version:" + CACommonService.appContext.getPackageManager().getPackageInfo( CACommonService.appContext.getPackageName(), 0 ).versionName);
			usr_cred_rq.setAppVersion(CACommonService.appContext.getPackageManager().getPackageInfo( CACommonService.appContext.getPackageName(), 0 ).versionName);
		} 
	    catch (Exception e) 
	    { 
	    	e.printStackTrace();
	    }
		// The library version is taken from the CSClient wrapper at call time, so it always
		// matches the library bundled with the app.
		usr_cred_rq.setLibraryVersion(CSClient.getVersion());
		
		//unique device id: android id, then build fingerprint, then hardware, then the password
		String uniqueid = Settings.Secure.getString(CACommonService.appContext.getContentResolver(), "android_id");
	    // The unique id falls back through four sources in order: the secure android_id setting,
	    // the build fingerprint, the hardware name and finally the password. A null from
	    // Settings.Secure is normalised to "" first, so the emptiness tests below only have to
	    // compare strings.
	    if (uniqueid == null){
	    	uniqueid = "";
	    }

	    if (uniqueid.equals("")){
	    	uniqueid = Build.FINGERPRINT;
	    }
	    
	    // Each fallback step runs only when every earlier source gave nothing. For example, when
	    // android_id is empty but the fingerprint is set, the fingerprint becomes the id and both
	    // later steps are skipped.
	    if (uniqueid == null || uniqueid.equals(""))
	    	uniqueid = Build.HARDWARE;
	    
	    if (uniqueid == null || uniqueid.equals("")){
	    	// This is the last resort. If android_id, fingerprint and hardware are all empty, the
	    	// password from above becomes the unique id; in mode 2 with "alice" and "42" that is
	    	// hash("alice42").
	    	uniqueid = pwd;
	    }
	    
	    AppConstants.logger.info("uniqueid:" + uniqueid);
	  	usr_cred_rq.setUniqueId(uniqueid);
		AppConstants.logger.info("isappforeground while login:" + AppConstants.isForeground);
	  	// AppConstants.isBackgroundLogin alone picks the flag. The static isForegroundLogin is set
	  	// to its inverse, and the request carries the same value. The isForeground value logged
	  	// just above plays no part in this choice.
	  	if (AppConstants.isBackgroundLogin){
			AppConstants.isForegroundLogin = false;
			usr_cred_rq.setForegroundLogin(false);
	  	}
		else{
			AppConstants.isForegroundLogin = true;
			usr_cred_rq.setForegroundLogin(true);
		}
	  	
		//get appdetails from db and append them to the login request; the secret is sent empty
		Cursor c_appDetails = CallDatabase.getAppDetails();
		try {
			// The same first-row rule as signup applies here. The difference is that the login
			// request never carries the stored secret.
			if(c_appDetails.getCount() > 0)
			{
				c_appDetails.moveToNext();

				AppConstants.logger.info("app details available.setting app details in login");
				String _appname = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappname"));
				String _customerId = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailscustomerid"));
				String _appid = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappid"));
				String _appsecret = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappsecrete"));

				BaseTypes.AppDetails.Builder appDetails = BaseTypes.AppDetails.newBuilder();
				appDetails.setAppName(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappname")));
				appDetails.setCustomerId(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailscustomerid")));
				appDetails.setAppId(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappid")));
				// The secret is always sent as an empty string here, whatever the database holds.
				appDetails.setAppSecret("");

				// The test still includes the stored secret. A row whose only non-empty column is
				// the secret therefore attaches details with three empty values and an empty
				// secret.
				if(!_appname.equals("") || !_appid.equals("") || !_customerId.equals("") || !_appsecret.equals(""))
					usr_cred_rq.setAppDetails(appDetails);
			}
		} finally {
			// closed also when reading the row throws
			c_appDetails.close();
		}

		// The login request is framed with the messaging protocol id 0 and the login message type,
		// just as signup is.
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setLoginRequest(usr_cred_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_LOGIN_RQT);
	}
	
	/*
	 * This method builds Activate request
	 */
	public ByteArrayOutputStream buildActivateRequest(String sUsername,String activationCode,String phoneNumber){
		// Activation sends no password. It carries the activation code and phone number under a
		// header built from the username argument, and attaches app details by the same rule as
		// signup, secret included.
		CommonProto.Header.Builder conn_rq = CommonProto.Header.newBuilder();
		conn_rq.setUserId(sUsername);
		conn_rq.setClientName("iamlive-Android");
		conn_rq.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.ActivateRequest.Builder actCode_rq = MessagingProto.ActivateRequest.newBuilder();
		actCode_rq.setHeader(conn_rq.build());
		actCode_rq.setActivationCode(activationCode);
		actCode_rq.setPhoneNumber(phoneNumber);
		actCode_rq.setPlatform(BaseTypes.Platform.E_ANDROID);

		//get appdetails from db and append them to the activate request
		Cursor c_appDetails = CallDatabase.getAppDetails();
		try {
			// The cursor handling matches signup: only row 0 is read, and the finally block closes
			// the cursor on every path.
			if(c_appDetails.getCount() > 0)
			{
				c_appDetails.moveToNext();

				AppConstants.logger.info("app details available.setting app details");

				BaseTypes.AppDetails.Builder appDetails = BaseTypes.AppDetails.newBuilder();
				appDetails.setAppName(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappname")));
				appDetails.setCustomerId(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailscustomerid")));
				appDetails.setAppId(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappid")));
				appDetails.setAppSecret(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappsecrete")));

				String _appname = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappname"));
				String _customerId = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailscustomerid"));
				String _appid = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappid"));
				String _appsecret = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappsecrete"));

				// The details are attached if any one of the four stored values is non-empty, and
				// are omitted when all four are "".
				if(!_appname.equals("") || !_appid.equals("") || !_customerId.equals("") || !_appsecret.equals(""))
					actCode_rq.setAppDetails(appDetails);
			}
		} finally {
			// closed also when reading the row throws
			c_appDetails.close();
		}

		// This envelope slot is specific to activate requests; only one request slot is set on
		// each envelope this class builds.
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setActivateRequest(actCode_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_ACTIVATE_RQT);
	}

	/**
	 * Unlike signup and activate, the resend request identifies the user by
	 * AppConstants.currentUserId. So that field must already hold the user's id before this is
	 * called, or the header and the hash input will use whatever value it holds.
	 */
	public ByteArrayOutputStream buildResendActivationCodeRequest(boolean isMobile){
		CommonProto.Header.Builder conn_rq = CommonProto.Header.newBuilder();
		conn_rq.setUserId(AppConstants.currentUserId);
		conn_rq.setClientName("iamlive-Android");
		conn_rq.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.ResendActivationCodeRequest.Builder resend_rq = MessagingProto.ResendActivationCodeRequest.newBuilder();
		resend_rq.setHeader(conn_rq.build());
		resend_rq.setIsMobile(isMobile);

		Cursor c_appDetails = CallDatabase.getAppDetails();
		try {
			// The app details block runs before the password is worked out. The order matters only
			// for readability, because neither part reads what the other produces.
			if(c_appDetails.getCount() > 0)
			{
				c_appDetails.moveToNext();

				AppConstants.logger.info("app details available.setting app details");

				BaseTypes.AppDetails.Builder appDetails = BaseTypes.AppDetails.newBuilder();
				appDetails.setAppName(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappname")));
				appDetails.setCustomerId(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailscustomerid")));
				appDetails.setAppId(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappid")));
				appDetails.setAppSecret(c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappsecrete")));

				String _appname = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappname"));
				String _customerId = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailscustomerid"));
				String _appid = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappid"));
				String _appsecret = c_appDetails.getString(c_appDetails.getColumnIndexOrThrow("appdetailsappsecrete"));

				if(!_appname.equals("") || !_appid.equals("") || !_customerId.equals("") || !_appsecret.equals(""))
					resend_rq.setAppDetails(appDetails);
			}
		} finally {
			// closed also when reading the row throws
			c_appDetails.close();
		}

		//the stored setting selects how the password is hashed
		String pwd = CallDatabase.getSetting("setings_randomid");
		// The password is the stored random id setting, transformed by the same mode setting as
		// login. With user "alice" and a stored value "r1", mode 1 sends hash("r1"), mode 2 sends
		// hash("alicer1"), and any other value sends "r1" itself.
		if (CallDatabase.getIntSetting("setings_needupdatedpassword")==1)
			pwd = Init.hash(pwd);
		else if (CallDatabase.getIntSetting("setings_needupdatedpassword")==2)
			pwd = Init.hash(AppConstants.currentUserId + pwd);
		// The password is set after the app details, but protobuf field order in the builder does
		// not affect the encoded result.
		resend_rq.setPassword(pwd);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setResendActivationCodeRequest(resend_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_RESEND_ACTIVATION_CODE_RQT);
	}

	/**
	 * Each call carries a single tone string for one call id and destination, so a sequence of
	 * keypresses needs one request for each press.
	 */
	public ByteArrayOutputStream buildSendDtmfToneInCallRequest(String callId, String destination, String tone){
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.SendDtmfToneInCallRequest.Builder request = MessagingProto.SendDtmfToneInCallRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setCallId(callId);
		request.setDestination(destination);
		request.setTone(tone);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSendDtmfToneInCallRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SEND_DTMF_TONE_IN_CALL_RQT);
	}

	/**
	 * Stream-side ICE candidates go through the StreamEnvelope and encodeStreamPacket, so the
	 * frame header carries protocol id 3 instead of 0. addAllIceCandidates copies the list
	 * elements into the builder, so later changes to the caller's list do not alter this request.
	 */
	public ByteArrayOutputStream buildSendIceCandidatesInStreamRequest(String streamId, List<String> iceCandidates, CommonProto.IceCandidateType candidateType){
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		StreamingProto.SendIceCandidatesInStreamRequest.Builder request = StreamingProto.SendIceCandidatesInStreamRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setStreamId(streamId);
		request.addAllIceCandidates(iceCandidates);
		request.setIceCandidateType(candidateType);

		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSendIceCandidatesInStreamRequest(request.build());
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_SEND_ICE_CANDIDATES_IN_STREAM_RQT);
	}

	/**
	 * This is the call counterpart of the stream ICE builder: the same three fields keyed by call
	 * id, but framed with the messaging protocol id 0.
	 */
	public ByteArrayOutputStream buildSendIceCandidatesInCallRequest(String callId, List<String> iceCandidates, CommonProto.IceCandidateType candidateType){
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.SendIceCandidatesInCallRequest.Builder request = MessagingProto.SendIceCandidatesInCallRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setCallId(callId);
		request.addAllIceCandidates(iceCandidates);
		request.setIceCandidateType(candidateType);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSendIceCandidatesInCallRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SEND_ICE_CANDIDATES_IN_CALL_RQT);
	}

	//contactKind 0 marks the numbers as phone contacts, anything else as custom contacts
	public ByteArrayOutputStream buildAddNumRequest(List<String> numbers, int contactKind){
		// The header is filled the same way as in the other current-user requests. The count field
		// is set explicitly from the list size and is not derived from the repeated field by
		// protobuf.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.AddNumRequest.Builder request = MessagingProto.AddNumRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		// Count is taken before the numbers are added. For an empty list both the count and the
		// number list are empty, and the request is still built and sent.
		request.setCount(numbers.size());
		// The numbers are passed through IterableList, which exposes only Iterable and not
		// Collection. The elements still come straight from the caller's list iterator.
		request.addAllNumbers(new IterableList<String>(numbers));
		List<MessagingProto.ContactType> contactTypes = new ArrayList<>();
		// Exactly one contact type is added per number, all of the same kind, so the two repeated
		// fields always have equal length. For three numbers with contactKind 0 the types are
		// three E_PHONE_CONTACT entries; with contactKind 5 they are three E_CUSTOM_CONTACT
		// entries. The loop variable is used only for counting.
		if (contactKind == 0) {
			for (String number : numbers) {
				contactTypes.add(MessagingProto.ContactType.E_PHONE_CONTACT);
			}
			request.addAllContactTypes(contactTypes);
		} else {
			for (String number : numbers) {
				contactTypes.add(MessagingProto.ContactType.E_CUSTOM_CONTACT);
			}
			request.addAllContactTypes(contactTypes);
		}

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setAddNumRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_ADD_NUM_RQT);
	}

	/**
	 * This is like the add-number request but without contact types. It also carries the brand pin
	 * read from the settings table at call time, so it sends whatever pin the database holds at
	 * that moment.
	 */
	public ByteArrayOutputStream buildIsAppContactRequest(List<String> numbers){
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.IsAppContactRequest.Builder request = MessagingProto.IsAppContactRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setCount(numbers.size());
		request.addAllNumbers(new IterableList<String>(numbers));
		request.setBrandPin(CallDatabase.getSetting("setings_brandpin"));

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setIsAppContactRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_IS_APP_CONTACT_RQT);
	}

	/**
	 * Removes a single number per request. To remove several numbers, call this once for each one.
	 */
	public ByteArrayOutputStream buildDeleteNumRequest(String number){
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.DeleteNumRequest.Builder request = MessagingProto.DeleteNumRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setNumber(number);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDeleteNumRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DELETE_NUM_RQT);
	}
	
	/**
	 * Replies like this one carry no Header. The transaction id is a new one from CallHelper
	 * rather than the id of the message being answered, and the status is always 200.
	 */
	public ByteArrayOutputStream buildNotificationSyncResponse(){
		MessagingProto.UserPendingNotificationsResponse.Builder request = MessagingProto.UserPendingNotificationsResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId());
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setUserId(AppConstants.currentUserId);
			
		//outer envelope add
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserPendingNotificationsResponse(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_USER_PENDING_NOTIFICATIONS_RSP);
	}
	
	/**
	 * The caller chooses which kind of pending notification to fetch, and the server reply is
	 * expected on a separate message type.
	 */
	public ByteArrayOutputStream buildGetMyPendingNotificationsRequest(MessagingProto.PendingNotificationType messageType)
	{
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
			
		MessagingProto.GetMyPendingNotificationsRequest.Builder getPendingNotification_rq = MessagingProto.GetMyPendingNotificationsRequest.newBuilder();
		getPendingNotification_rq.setHeader(msg_rq_hdr.build());
		getPendingNotification_rq.setNotificationType(messageType);
			
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetMyPendingNotificationsRequest(getPendingNotification_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GET_MY_PENDING_NOTIFICATIONS_RQT);
	}
	
	//set profile with profile details
	public ByteArrayOutputStream buildSetProfileRequest(String firstname,String lastname,String profilepic)
	{
		// The user id is logged before the header is built, which shows the value that will be
		// used. If currentUserId is empty at this point, the header carries an empty user id.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		AppConstants.logger.info("set profile test:" + AppConstants.currentUserId);
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.SetProfileRequest.Builder request = MessagingProto.SetProfileRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		// The profile is built as a nested builder and passed to setProfile, so the first name,
		// last name and picture reference are fixed when the request is built.
		CommonProto.UserProfile.Builder profile = CommonProto.UserProfile.newBuilder();
		profile.setFirstName(firstname);
		profile.setLastName(lastname);
		profile.setProfilePic(profilepic);
		
		request.setProfile(profile);
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSetProfileRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SET_PROFILE_RQT);		
	}
	
	//get profile details of user
	public ByteArrayOutputStream buildGetProfileRequest(String userId,long txnId){ 
	
		// The transaction id comes from the caller instead of CallHelper, so the caller can match
		// the server's reply to this request. Passing the same txnId twice produces two requests
		// with the same id.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(txnId);
			
		MessagingProto.GetProfileRequest.Builder getProfileDetails_rq = MessagingProto.GetProfileRequest.newBuilder();	
		getProfileDetails_rq.setHeader(msg_rq_hdr.build());
		getProfileDetails_rq.setUserId(userId);
			
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetProfileRequest(getProfileDetails_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GET_PROFILE_RQT);
	}
	
	//builds the call start request
	public ByteArrayOutputStream buildCallStartRequest(String messageid, BaseTypes.CallType callType, String receiver_id, String sender_id,String callSessionId,boolean isRinging, String _refMessageId, String _callPriority, String _extraInfo )
	{
		// The call start request carries both the message id and the session id, plus ringing,
		// priority and extra-info strings passed through unchanged. The platform is always
		// Android.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.CallStartRequest.Builder callSend_rq = MessagingProto.CallStartRequest.newBuilder();
		callSend_rq.setHeader(msg_rq_hdr.build());
		callSend_rq.setMessageId(messageid);
		callSend_rq.setCallType(callType);
		callSend_rq.setReceiverId(receiver_id);
		callSend_rq.setSenderId(sender_id);
		callSend_rq.setIsRinging(isRinging);
		callSend_rq.setRefMessageId(_refMessageId);
		callSend_rq.setCallPriority(_callPriority);
		callSend_rq.setExtraInfo(_extraInfo);
		// The session id is set last, but field order in a protobuf builder does not change the
		// encoded bytes.
		callSend_rq.setCallSessionId(callSessionId);
		callSend_rq.setPlatform(BaseTypes.Platform.E_ANDROID);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setCallStartRequest(callSend_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CALL_START_RQT); 
	}
	
	public ByteArrayOutputStream buildCallEndRequest(String messageid,  String receiver_id, String sender_id)
	{
		// Ending a call needs only the message id and the two party ids; the call type is not sent
		// with this request.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.CallEndRequest.Builder callSend_rq = MessagingProto.CallEndRequest.newBuilder();
		callSend_rq.setHeader(msg_rq_hdr.build());
		callSend_rq.setMessageId(messageid);
		callSend_rq.setReceiverId(receiver_id);
		callSend_rq.setSenderId(sender_id);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setCallEndRequest(callSend_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CALL_END_RQT);
	}
	
	public ByteArrayOutputStream buildCallAnswerResponse()
	{
		// This reply sends no call identifier at all, only user id, status 200 and a new
		// transaction id.
		MessagingProto.CallAnswerResponse.Builder callSend_rsp = MessagingProto.CallAnswerResponse.newBuilder();
		callSend_rsp.setTransactionId(CallHelper.getTransactionId());
		callSend_rsp.setUserId(AppConstants.currentUserId);
		callSend_rsp.setStatusCode(CommonProto.StatusCode.E_200_OK);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setCallAnswerResponse(callSend_rsp.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CALL_ANSWER_RSP);
	}
	
	public ByteArrayOutputStream buildCallEndedResponse()
	{
		// Same shape as the call answer reply: user id and status only, framed as the call-ended
		// response type.
		MessagingProto.CallEndedResponse.Builder callSend_rsp = MessagingProto.CallEndedResponse.newBuilder();
		callSend_rsp.setTransactionId(CallHelper.getTransactionId());
		callSend_rsp.setStatusCode(CommonProto.StatusCode.E_200_OK);
		callSend_rsp.setUserId(AppConstants.currentUserId);
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setCallEndedResponse(callSend_rsp.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CALL_ENDED_RSP);
	}

	public ByteArrayOutputStream buildCallInfoSyncResponse(String callId){
		// This reply names the call being acknowledged through callId, unlike the call answer and
		// call ended replies above.
		MessagingProto.CallInfoSyncResponse.Builder request = MessagingProto.CallInfoSyncResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId());
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setUserId(AppConstants.currentUserId); 
		request.setCallId(callId);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setCallInfoSyncResponse(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CALL_INFO_SYNC_RSP);
	}
		
	public ByteArrayOutputStream buildCallSessionInProgressSdpResponse(){
		// This acknowledgement carries no call or session id, only the current user id and status
		// 200.
		MessagingProto.CallSessionInProgressSdpResponse.Builder request = MessagingProto.CallSessionInProgressSdpResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId());
		request.setUserId(AppConstants.currentUserId);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setCallSessionInProgressSdpResponse(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CALL_SESSION_IN_PROGRESS_SDP_RSP); 
	}

	//build incoming call start response
	public ByteArrayOutputStream buildIncomingCallStartResponse(String callId, String sourceUserId)
	{
		// The reply also carries AppConstants.updatedUserId as read at call time, next to the
		// current user id.
		MessagingProto.IncomingCallStartResponse.Builder message = MessagingProto.IncomingCallStartResponse.newBuilder();
		message.setTransactionId(CallHelper.getTransactionId());
		message.setUserId(AppConstants.currentUserId);
		message.setCallId(callId);
		message.setSourceUserId(sourceUserId);
		message.setUpdatedUserId(AppConstants.updatedUserId);
		message.setStatusCode(CommonProto.StatusCode.E_200_OK);
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setIncomingCallStartResponse(message.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_INCOMING_CALL_START_RSP);
	}
	
	//ice candidates in incoming call
	public ByteArrayOutputStream buildSendIceCandidatesInIncomingCallRequest(String _callId,String _sourceId,List<String> icecandidate,CommonProto.IceCandidateType _icecandtype,List<String> _stunturn)
	{
		// Each request carries the ICE candidates together with the STUN/TURN server list, both as
		// repeated fields copied from the given lists.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.SendIceCandidatesInIncomingCallRequest.Builder request = MessagingProto.SendIceCandidatesInIncomingCallRequest.newBuilder();
		
		request.setHeader(msg_rq_hdr.build());
		request.setCallId(_callId);
		request.addAllIceCandidates(icecandidate);
		request.setIceCandidateType(_icecandtype);
		request.setSourceId(_sourceId);
		request.addAllStunTurnServers(_stunturn);

		// The call token is looked up in AppConstants.callTokens by source id. When no token is
		// stored for that source, an empty string is sent, so the field is always present.
		if (AppConstants.callTokens.containsKey(_sourceId))
			request.setCallToken(AppConstants.callTokens.get(_sourceId));
		else
			request.setCallToken("");
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSendIceCandidatesInIncomingCallRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SEND_ICE_CANDIDATES_IN_INCOMING_CALL_RQT);
	}

	/**
	 * This reply reuses the caller's transaction id rather than drawing a new one, so it echoes
	 * the id of the request it answers.
	 */
	public ByteArrayOutputStream buildSendIceCandidatesInIncomingCallResponse(String _callId,long tranxid)
	{
		MessagingProto.SendIceCandidatesInIncomingCallResponse.Builder request = MessagingProto.SendIceCandidatesInIncomingCallResponse.newBuilder();
		request.setTransactionId(tranxid);
		request.setUserId(AppConstants.currentUserId);
		request.setCallId(_callId);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSendIceCandidatesInIncomingCallResponse(request.build());
		AppConstants.logger.info("sending sendIceCandidatesInIncomingCallRes");
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SEND_ICE_CANDIDATES_IN_INCOMING_CALL_RSP);
	}

	//incoming call answer message
	public ByteArrayOutputStream buildIncomingCallAnswerRequest(String _callId,BaseTypes.CallType _calltype,String source,String dest,long _time,boolean isRinging, String _refMessageId, String _callPriority)
	{
		// The answer time is whatever long the caller supplies; this method neither converts nor
		// checks it.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.IncomingCallAnswerRequest.Builder request = MessagingProto.IncomingCallAnswerRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setCallId(_callId);
		request.setCallType(_calltype);
		request.setSourceId(source);
		request.setDestinationId(dest);
		request.setAnswerTime(_time);
		request.setIsRinging(isRinging);
		request.setRefMessageId(_refMessageId);
		request.setCallPriority(_callPriority);
		// Here the token is keyed by the source id, as in the ICE request above, and again falls
		// back to an empty string.
		if (AppConstants.callTokens.containsKey(source))
			request.setCallToken(AppConstants.callTokens.get(source));
		else
			request.setCallToken("");
		// The log label says CallId, but the value logged is the source id.
		AppConstants.logger.info("incoming answertime CallId:" + source);
		AppConstants.logger.info("incoming answertime:" + _time);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setIncomingCallAnswerRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_INCOMING_CALL_ANSWER_RQT);
	}
	
	public ByteArrayOutputStream buildIncomingCallAnswerResponse(String source)
	{
		// The incoming answer reply identifies the peer by source id only, with a new transaction
		// id and status 200.
		MessagingProto.IncomingCallAnswerResponse.Builder request = MessagingProto.IncomingCallAnswerResponse.newBuilder();
		
		request.setTransactionId(CallHelper.getTransactionId());
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setUserId(AppConstants.currentUserId); 
		request.setSourceId(source);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setIncomingCallAnswerResponse(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_INCOMING_CALL_ANSWER_RSP);
	}
	
	public ByteArrayOutputStream buildIncomingCallEndRequest(String destination,BaseTypes.CallType call_type,String messgeId,long attempCount,int type,String refMessageId, String callPriority, String extraInfo)
	{
		// The attempt count, priority and extra info are passed through as given, along with
		// AppConstants.updatedUserId as read at call time.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.IncomingCallEndRequest.Builder request = MessagingProto.IncomingCallEndRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setDestination(destination);
		request.setCallType(call_type);
		request.setMessageId(messgeId);
		request.setUpdatedUserId(AppConstants.updatedUserId);
		request.setAttemptCount(attempCount);
		request.setCallPriority(callPriority);
		request.setExtraInfo(extraInfo);
		// In this builder the call token is keyed by the message id rather than by a source id.
		// The token is empty when callTokens has no entry for that id.
		if (AppConstants.callTokens.containsKey(messgeId))
			request.setCallToken(AppConstants.callTokens.get(messgeId));
		else
			request.setCallToken("");
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setIncomingCallEndRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_INCOMING_CALL_END_RQT);
	}
	
	public ByteArrayOutputStream buildIncomingCallEndedResponse(String _callid)
	{
		// This reply names the ended call by callId and carries a new transaction id.
		MessagingProto.IncomingCallEndedResponse.Builder request = MessagingProto.IncomingCallEndedResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId());
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setUserId(AppConstants.currentUserId); 
		request.setCallId(_callid);
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setIncomingCallEndedResponse(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_INCOMING_CALL_ENDED_RSP); 
	}

	/**
	 * The SIP registration uses the caller's transaction id in the header, so the reply can be
	 * tied to the id the caller already holds.
	 */
	public ByteArrayOutputStream buildRegisterSipUserRequest(String sipUserName,String sipPassword, String sipPhoneNumber,int sipExpiry,String siptrunkserver,long tranxId){
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(tranxId);
		
		// Only mode 2 changes the SIP password: the SIP user name is joined to it and hashed. For
		// "bob" and "pw" the request carries hash("bobpw"). Any other setting value sends the
		// password exactly as passed.
		if (CallDatabase.getIntSetting("setings_needupdatedpassword")==2)
		{
			sipPassword = Init.hash(sipUserName +sipPassword);
		}
		
		MessagingProto.RegisterSipUserRequest.Builder request = MessagingProto.RegisterSipUserRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setUserName(sipUserName);
		request.setPassword(sipPassword);
		request.setPhoneNumber(sipPhoneNumber);
		request.setExpiry(sipExpiry);
		request.setTrunkServer(siptrunkserver);
		request.setPlatform(BaseTypes.Platform.E_ANDROID);
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setRegisterSipUserRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_REGISTER_SIP_USER_RQT);
	}

	public ByteArrayOutputStream buildSipUserEventResponse(){
		// The SIP event reply carries only the user id and status, with no event detail.
		MessagingProto.SipUserEventResponse.Builder request = MessagingProto.SipUserEventResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId());
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setUserId(AppConstants.currentUserId); 
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSipUserEventResponse(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SIP_USER_EVENT_RSP);
	}

	/**
	 * Only the profile id is sent; the URLs themselves come back in the server's reply.
	 */
	public ByteArrayOutputStream buildGetBrandPinUrlsRequest(String sProfileId){
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.GetBrandPinUrlsRequest.Builder request = MessagingProto.GetBrandPinUrlsRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setProfileId(sProfileId);
			
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetBrandPinUrlsRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GET_BRAND_PIN_URLS_RQT);
	}
	
	/**
	 * Links a recording file name to a call id. The name is sent as given, with no check that the
	 * file exists.
	 */
	public ByteArrayOutputStream buildSetCallRecordingFileNameRequest(String callId,String recordingFileName){
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.SetCallRecordingFileNameRequest.Builder request = MessagingProto.SetCallRecordingFileNameRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setCallId(callId);
		request.setFileName(recordingFileName);
			
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSetCallRecordingFileNameRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SET_CALL_RECORDING_FILE_NAME_RQT);
	}

	/**
	 * This message carries two transaction ids. The header gets a new one from CallHelper, while
	 * the body's transaction id is the caller's tranxid, so the two can differ.
	 */
	public ByteArrayOutputStream buildDirectAudioVideoCallStartRequest(String _callid,BaseTypes.CallType _calltype, String sourceId, String destinationId,boolean _isviden,long tranxid,boolean _ismute,String _fromDispName,String _reasonHeader)
	{
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.DirectAudioVideoCallStartRequest.Builder dAudioVideo_rq = MessagingProto.DirectAudioVideoCallStartRequest.newBuilder(); 
		dAudioVideo_rq.setHeader(msg_rq_hdr.build());
		dAudioVideo_rq.setCallId(_callid);
		dAudioVideo_rq.setCallType(_calltype);
		dAudioVideo_rq.setSourceId(sourceId);
		dAudioVideo_rq.setDestinationId(destinationId);
		dAudioVideo_rq.setIsVideoEnabled(_isviden);
		dAudioVideo_rq.setTransactionId(tranxid);
		dAudioVideo_rq.setIsMute(_ismute);
		dAudioVideo_rq.setFromDisplayName(_fromDispName);
		dAudioVideo_rq.setReasonHeader(_reasonHeader);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAudioVideoCallStartRequest(dAudioVideo_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RQT);
	}
	
	/**
	 * The isDirect flag is always true in this reply, and the peer is identified by source id.
	 */
	public ByteArrayOutputStream buildDirectAudioVideoCallStartResponse(String sourceUserId)
	{
		MessagingProto.DirectAudioVideoCallStartResponse.Builder directAudioVideoCallStartRsp = MessagingProto.DirectAudioVideoCallStartResponse.newBuilder();
		directAudioVideoCallStartRsp.setTransactionId(CallHelper.getTransactionId());
		directAudioVideoCallStartRsp.setStatusCode(CommonProto.StatusCode.E_200_OK);
		directAudioVideoCallStartRsp.setUserId(AppConstants.currentUserId);
		
		directAudioVideoCallStartRsp.setSourceId(sourceUserId);
		directAudioVideoCallStartRsp.setIsDirect(true);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAudioVideoCallStartResponse(directAudioVideoCallStartRsp.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_START_RSP);
	}
	
	/**
	 * The answer request holds both user ids, the answer time, the ringing flag and the display
	 * name, plus a reason header string that is passed through unchanged.
	 */
	public ByteArrayOutputStream buildDirectAudioVideoCallAnswerRequest(String _callid,BaseTypes.CallType _calltype,String sourceUserId,String destinationUserId,long _time,boolean isRinging,String _fromDispName,String _reasonHeader)
	{
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.DirectAudioVideoCallAnswerRequest.Builder incomingAudioVideoCallAnswer_rq = MessagingProto.DirectAudioVideoCallAnswerRequest.newBuilder();
		incomingAudioVideoCallAnswer_rq.setHeader(msg_rq_hdr.build());
		incomingAudioVideoCallAnswer_rq.setCallId(_callid);
		incomingAudioVideoCallAnswer_rq.setCallType(_calltype);
		incomingAudioVideoCallAnswer_rq.setSourceId(sourceUserId);
		incomingAudioVideoCallAnswer_rq.setDestinationId(destinationUserId);
		incomingAudioVideoCallAnswer_rq.setAnswerTime(_time);
		incomingAudioVideoCallAnswer_rq.setIsRinging(isRinging);
		incomingAudioVideoCallAnswer_rq.setFromDisplayName(_fromDispName);
		incomingAudioVideoCallAnswer_rq.setReasonHeader(_reasonHeader);
		// The log label again says CallId, but the value logged is the source user id.
		AppConstants.logger.info("answertime CallId:" + sourceUserId);
		AppConstants.logger.info("answertime:" + _time);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAudioVideoCallAnswerRequest(incomingAudioVideoCallAnswer_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RQT);
	}

	//direct one to one audio video call - incoming call answer response
	public ByteArrayOutputStream buildDirectAudioVideoCallAnswerResponse(String sourceUserId)
	{
		// This reply carries the source user id only; there is no call id field.
		MessagingProto.DirectAudioVideoCallAnswerResponse.Builder directAudioVideoCallAnswerRsp = MessagingProto.DirectAudioVideoCallAnswerResponse.newBuilder();
		directAudioVideoCallAnswerRsp.setTransactionId(CallHelper.getTransactionId());
		directAudioVideoCallAnswerRsp.setStatusCode(CommonProto.StatusCode.E_200_OK);
		directAudioVideoCallAnswerRsp.setUserId(AppConstants.currentUserId);
		
		directAudioVideoCallAnswerRsp.setSourceId(sourceUserId);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAudioVideoCallAnswerResponse(directAudioVideoCallAnswerRsp.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_ANSWER_RSP);
	}
	
	public ByteArrayOutputStream buildDirectAudioVideoCallEndRequest(String _callid,BaseTypes.CallType _calltype,String destination,long tranxId,int reason,String fromDispName,String extraInfo,String reasonHeader)
	{
		// The body carries the caller's tranxId and an integer reason, while the header gets its
		// own transaction id from CallHelper.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.DirectAudioVideoCallEndRequest.Builder incomingRtmpCallEnd_rq = MessagingProto.DirectAudioVideoCallEndRequest.newBuilder();
		incomingRtmpCallEnd_rq.setHeader(msg_rq_hdr.build());
		incomingRtmpCallEnd_rq.setCallId(_callid);
		incomingRtmpCallEnd_rq.setCallType(_calltype);
		incomingRtmpCallEnd_rq.setDestination(destination);
		incomingRtmpCallEnd_rq.setTransactionId(tranxId);
		incomingRtmpCallEnd_rq.setReason(reason);
		incomingRtmpCallEnd_rq.setFromDisplayName(fromDispName);
		incomingRtmpCallEnd_rq.setReasonHeader(reasonHeader);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAudioVideoCallEndRequest(incomingRtmpCallEnd_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RQT);
	}

	public ByteArrayOutputStream buildDirectAudioVideoCallEndResponse(String _sourceUserId)
	{
		// This reply identifies the peer by source user id, with a new transaction id and status
		// 200.
		MessagingProto.DirectAudioVideoCallEndResponse.Builder incomingRtmpCallEnd_rsp = MessagingProto.DirectAudioVideoCallEndResponse.newBuilder();
		incomingRtmpCallEnd_rsp.setTransactionId(CallHelper.getTransactionId());
		incomingRtmpCallEnd_rsp.setStatusCode(CommonProto.StatusCode.E_200_OK);
		incomingRtmpCallEnd_rsp.setUserId(AppConstants.currentUserId);
		
		incomingRtmpCallEnd_rsp.setSourceId(_sourceUserId);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAudioVideoCallEndResponse(incomingRtmpCallEnd_rsp.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_END_RSP);
	}
	
	public ByteArrayOutputStream buildSendIceCandidatesInDirectAvCallRequest(String _callid,List<String> icecandidate,CommonProto.IceCandidateType _icecandtype, String source, List<String> _stunturn)
	{
		// This is the direct-call version of the ICE request. It sends candidates, candidate type,
		// source id and the STUN/TURN list, but no call token.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.SendIceCandidatesInDirectAvCallRequest.Builder direct_Av_Call_Rq = MessagingProto.SendIceCandidatesInDirectAvCallRequest.newBuilder();
		
		direct_Av_Call_Rq.setHeader(msg_rq_hdr.build());
		direct_Av_Call_Rq.setCallId(_callid);
		direct_Av_Call_Rq.addAllIceCandidates(icecandidate);
		direct_Av_Call_Rq.setIceCandidateType(_icecandtype);
		direct_Av_Call_Rq.setSourceId(source);
		direct_Av_Call_Rq.addAllStunTurnServers(_stunturn); //stun turn server list
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSendIceCandidatesInDirectAvCallRequest(direct_Av_Call_Rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SEND_ICE_CANDIDATES_IN_DIRECT_AV_CALL_RQT);
	}

	public ByteArrayOutputStream buildSendIceCandidatesInDirectAvCallResponse(String _callId,long tranxid)
	{
		// Like the incoming-call ICE reply, this one echoes the caller's transaction id instead of
		// drawing a new one.
		MessagingProto.SendIceCandidatesInDirectAvCallResponse.Builder direct_Av_Call_Rsp = MessagingProto.SendIceCandidatesInDirectAvCallResponse.newBuilder();
		direct_Av_Call_Rsp.setTransactionId(tranxid);
		direct_Av_Call_Rsp.setUserId(AppConstants.currentUserId);
		direct_Av_Call_Rsp.setCallId(_callId);
		direct_Av_Call_Rsp.setStatusCode(CommonProto.StatusCode.E_200_OK);
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSendIceCandidatesInDirectAvCallResponse(direct_Av_Call_Rsp.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SEND_ICE_CANDIDATES_IN_DIRECT_AV_CALL_RSP);
	}

	public ByteArrayOutputStream buildDirectAudioVideoCall180RingingRequest(String _callid,BaseTypes.CallType _calltype,String source,boolean isWebrtc)
	{
		// The ringing notice carries an isWebrtc flag set by the caller, next to the call id, type
		// and source.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.DirectAudioVideoCall180RingingRequest.Builder request = MessagingProto.DirectAudioVideoCall180RingingRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setCallId(_callid);
		request.setCallType(_calltype);
		request.setSourceId(source);
		request.setIsWebrtc(isWebrtc);
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAudioVideoCall180RingingRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_180_RINGING_RQT);
	}

	public ByteArrayOutputStream buildDirectAudioVideoCall180RingingResponse(String _sourceUserId)
	{
		// This ringing reply has no call id, only the source user id.
		MessagingProto.DirectAudioVideoCall180RingingResponse.Builder response = MessagingProto.DirectAudioVideoCall180RingingResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);
		response.setUserId(AppConstants.currentUserId);
		
		response.setSourceId(_sourceUserId);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAudioVideoCall180RingingResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AUDIO_VIDEO_CALL_180_RINGING_RSP);
	}

	public ByteArrayOutputStream buildUserProfileChangedResponse(String userId)
	{
		// Two user ids appear in this reply: userId is the current user, and profileUserId is the
		// user whose profile changed.
		MessagingProto.UserProfileChangedResponse.Builder response = MessagingProto.UserProfileChangedResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);
		response.setUserId(AppConstants.currentUserId);
		response.setProfileUserId(userId);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserProfileChangedResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_USER_PROFILE_CHANGED_RSP);
	}

	public ByteArrayOutputStream buildUserJoinedResponse(String userId)
	{
		// As with the profile reply, the joined user's id goes in its own field, separate from the
		// replying user's id.
		MessagingProto.UserJoinedResponse.Builder response = MessagingProto.UserJoinedResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);
		response.setUserId(AppConstants.currentUserId);
		response.setJoinedUserId(userId);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserJoinedResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_USER_JOINED_RSP);
	}

	/**
	 * This method builds the request for one to one chat and stores the message in the database.
	 */
	public ByteArrayOutputStream buildChatRequest(String chatId,String destination,String content, long tranxId,MessagingProto.ChatMessageType messageType,String filePath, String encryptionKey, String publicKey, String refMessageId)
	{
		// Builds the one-to-one chat request, stores a copy of the message locally and returns the
		// framed bytes. Each call consumes one header transaction id and one sender message id,
		// whether or not the bytes are ever sent.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.ChatRequest.Builder message = MessagingProto.ChatRequest.newBuilder();
		message.setHeader(msg_rq_hdr.build());
		message.setDestination(destination);
		message.setChatId(chatId);
		// The post-increment sends the current counter and then advances the shared static. If
		// nextId is 7, this message carries 7 and the next chat or group chat carries 8.
		message.setSenderMessageId((long) MessageCounter.nextId++);
		// The caller's tranxId goes into the body, and the same value is used for the database row
		// below.
		message.setTransactionId(tranxId);
		message.setMessageType(messageType);

		// The length sent is String.length(), which counts UTF-16 chars of the content.
		message.setContentLength(content.length());
		message.setContent(content);

		// The category is always 1 for chats built here.
		message.setCategory(1);

		message.setEncryptionKey(encryptionKey);
		message.setPublicKey(publicKey);
		message.setRefMessageId(refMessageId);

		// The file size is set only when a path is given. An empty path marks a plain text
		// message, and the field is then left unset.
		if(!filePath.equals(""))
		{
			File file = new File(filePath);
			// File.length() returns 0 for a path that does not exist, so a missing file yields a
			// size of 0 rather than an exception.
			long fileSize = file.length();

			AppConstants.logger.info("filelength:" + fileSize);
			// The long size is narrowed to int to fit the request field.
			message.setFileSize((int)fileSize);
		}

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setChatRequest(message.build());

		//message built, now insert to database
		CallDatabase.insertChatMessage(chatId, content, tranxId, 0, 1, 0,destination,"",messageType.ordinal(),filePath,"","",refMessageId,0L,false);

		// By the time this runs, the message row is already in the database. The stored row
		// therefore exists before the bytes are encoded or handed to any sender.
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CHAT_RQT);
	}

	/**
	 * This method builds the request for group chat and stores the message in the database.
	 */
	public ByteArrayOutputStream buildGroupChatRequest(String chatId,String groupId,String content,long tranxId,MessagingProto.ChatMessageType messageType,String filePath, String encryptionKey, String publicKey, String refMessageId)
	{
		// Works like buildChatRequest, but the target is a group id. The locally stored row
		// records the current user as sender and also records the group id.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.GroupChatRequest.Builder message = MessagingProto.GroupChatRequest.newBuilder();
		message.setHeader(msg_rq_hdr.build());
		message.setGroupId(groupId);
		message.setChatId(chatId);
		// This draws from the same MessageCounter.nextId as one-to-one chats, so sender message
		// ids increase across both kinds of chat.
		message.setSenderMessageId((long) MessageCounter.nextId++);
		message.setTransactionId(tranxId);
		message.setMessageType(messageType);

		message.setContentLength(content.length());
		message.setContent(content);

		message.setCategory(1);

		message.setEncryptionKey(encryptionKey);
		message.setPublicKey(publicKey);
		message.setRefMessageId(refMessageId);

		// An empty path again means no attachment and no file size.
		if(!filePath.equals(""))
		{
			File file = new File(filePath);
			long fileSize = file.length();

			AppConstants.logger.info("filelength:" + fileSize);
			message.setFileSize((int)fileSize);
		}
		else
		{
			// Only this group variant logs the non-file case; the field stays unset just as it
			// does for one-to-one chats.
			AppConstants.logger.info("filelength not a file transfer");
		}

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGroupChatRequest(message.build());

		//message built, now insert to database
		CallDatabase.insertChatMessage(chatId, content, tranxId, 0, 1, 1, AppConstants.currentUserId,groupId,messageType.ordinal(),filePath,"","",refMessageId,0L,false);

		// The database insert above differs from the one-to-one case in its sixth argument (1
		// instead of 0), in the sender (the current user) and in the group id it records.
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GROUP_CHAT_RQT);
	}

	/*
	 * Use this to build message response after receiving a message
	 */
	public ByteArrayOutputStream buildChatResponse(String sUsername, String _messageId)
	{
		// The reply echoes the received message id under a new transaction id with status 200.
		MessagingProto.ChatResponse.Builder response = MessagingProto.ChatResponse.newBuilder();

		response.setTransactionId(CallHelper.getTransactionId()); 
		response.setUserId(AppConstants.currentUserId);
		response.setMessageId(_messageId);
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setChatResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CHAT_RSP);
	}

	/**
	 * This method builds Chat Read Response
	 */
	public ByteArrayOutputStream buildChatReadResponse(String sUserName, String _messageId)
	{
		// The read receipt reply echoes the message id only; it does not name the conversation.
		MessagingProto.ChatReadResponse.Builder firstMessageRead_rsp = MessagingProto.ChatReadResponse.newBuilder();

		firstMessageRead_rsp.setTransactionId(CallHelper.getTransactionId());
		firstMessageRead_rsp.setUserId(AppConstants.currentUserId);
		firstMessageRead_rsp.setMessageId(_messageId);
		firstMessageRead_rsp.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setChatReadResponse(firstMessageRead_rsp.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CHAT_READ_RSP);
	}

	/**
	 * This method builds Group Chat Read Response
	 */
	public ByteArrayOutputStream buildGroupChatReadResponse(String groupId, String _messageId,String senderId){
		// The group read reply names both the message and its sender.
		MessagingProto.GroupChatReadResponse.Builder firstMessageRead_rsp = MessagingProto.GroupChatReadResponse.newBuilder();
		firstMessageRead_rsp.setTransactionId(CallHelper.getTransactionId());
		firstMessageRead_rsp.setUserId(AppConstants.currentUserId);
		firstMessageRead_rsp.setMessageId(_messageId);
		firstMessageRead_rsp.setSenderId(senderId);
		firstMessageRead_rsp.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGroupChatReadResponse(firstMessageRead_rsp.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GROUP_CHAT_READ_RSP);
	}

	/**
	 * This method builds the chat delivery request
	 */
	public ByteArrayOutputStream buildChatDeliveryRequest(String _phoneNumber,String _messageId,long tranxid)
	{
		// The delivery notice is addressed by phone number. It carries the caller's transaction id
		// in the body and a chat type fixed at 1.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.ChatDeliveryRequest.Builder message = MessagingProto.ChatDeliveryRequest.newBuilder();
		message.setHeader(msg_rq_hdr.build());
		message.setPhoneNumber(_phoneNumber);
		message.setMessageId(_messageId);
		message.setTransactionId(tranxid);
		message.setChatType(1);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setChatDeliveryRequest(message.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CHAT_DELIVERY_RQT);
	}

	/**
	 * This method builds Chat Read Request
	 */
	public ByteArrayOutputStream buildChatReadRequest(String _phoneNumber,String _messageId,long tranxid)
	{
		// The read notice is shaped like the delivery notice but has no chat type field.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.ChatReadRequest.Builder message = MessagingProto.ChatReadRequest.newBuilder();
		message.setHeader(msg_rq_hdr.build());
		message.setPhoneNumber(_phoneNumber);
		message.setMessageId(_messageId);
		message.setTransactionId(tranxid);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setChatReadRequest(message.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CHAT_READ_RQT);
	}

	/**
	 * This method builds Group Chat Read Request
	 */
	public ByteArrayOutputStream buildGroupChatReadRequest(String sUsername,String _groupId,long tranxid,String messageBid)
	{
		// The body's user id comes from sUsername, while the header keeps the current user id. The
		// message is identified by messageBid.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.GroupChatReadRequest.Builder message = MessagingProto.GroupChatReadRequest.newBuilder();
		message.setHeader(msg_rq_hdr.build());
		message.setUserId(sUsername);
		message.setGroupId(_groupId);
		message.setTransactionId(tranxid);
		message.setMessageBid(messageBid);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGroupChatReadRequest(message.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GROUP_CHAT_READ_RQT);
	}

	/**
	 * This method builds Group Chat Response
	 */
	public ByteArrayOutputStream buildGroupChatResponse(String _groupId, String _messageId, String _senderId)
	{
		// The group chat reply names the group and the sender, but not the message id.
		MessagingProto.GroupChatResponse.Builder groupmessageResponse_rsp = MessagingProto.GroupChatResponse.newBuilder();
		groupmessageResponse_rsp.setTransactionId(CallHelper.getTransactionId()); 
		groupmessageResponse_rsp.setUserId(AppConstants.currentUserId);
		groupmessageResponse_rsp.setGroupId(_groupId);
		groupmessageResponse_rsp.setSenderId(_senderId);
		groupmessageResponse_rsp.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGroupChatResponse(groupmessageResponse_rsp.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GROUP_CHAT_RSP);
	}

	/**
	 * This method builds Group Chat Delivery Request
	 */
	public ByteArrayOutputStream buildGroupChatDeliveryRequest(String sUsername,String _groupId,long tranxid,String messageBid)
	{
		// The group delivery notice carries chat type 1 and the caller's user id in the body, as
		// the group read request does.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.GroupChatDeliveryRequest.Builder message = MessagingProto.GroupChatDeliveryRequest.newBuilder();
		message.setHeader(msg_rq_hdr.build());
		message.setUserId(sUsername);
		message.setGroupId(_groupId);
		message.setTransactionId(tranxid);
		message.setChatType(1);
		message.setMessageBid(messageBid);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGroupChatDeliveryRequest(message.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GROUP_CHAT_DELIVERY_RQT);
	}

	/**
	 * This method builds Chat Delivery response
	 */
	public ByteArrayOutputStream buildChatDeliveryResponse(String sUsername,String _messageId)
	{
		// The delivery reply echoes the message id with a new transaction id.
		MessagingProto.ChatDeliveryResponse.Builder firstMessageRds_rsp = MessagingProto.ChatDeliveryResponse.newBuilder();

		firstMessageRds_rsp.setTransactionId(CallHelper.getTransactionId());
		firstMessageRds_rsp.setUserId(AppConstants.currentUserId);
		firstMessageRds_rsp.setMessageId(_messageId);
		firstMessageRds_rsp.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setChatDeliveryResponse(firstMessageRds_rsp.build());

		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CHAT_DELIVERY_RSP);
	}

	/**
	 * This method builds Group Chat Delivery Response
	 */
	public ByteArrayOutputStream buildGroupChatDeliveryResponse(String sGrpId,String sUserId,String _messageId)
	{
		// Unlike the one-to-one delivery reply, this one also names the group.
		MessagingProto.GroupChatDeliveryResponse.Builder firstMessageRds_rsp = MessagingProto.GroupChatDeliveryResponse.newBuilder();

		firstMessageRds_rsp.setTransactionId(CallHelper.getTransactionId());
		firstMessageRds_rsp.setGroupId(sGrpId);
		firstMessageRds_rsp.setUserId(AppConstants.currentUserId);
		firstMessageRds_rsp.setMessageId(_messageId);
		firstMessageRds_rsp.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGroupChatDeliveryResponse(firstMessageRds_rsp.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GROUP_CHAT_DELIVERY_RSP);
	}
	
	//get presence request
	public ByteArrayOutputStream buildGetPresenceRequest(List<String> _users)
	{
		// The caller's user list is copied into the request, and an empty list sends a request
		// with no users.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId()); 
		
		MessagingProto.GetPresenceRequest.Builder getPresenceStatus_rq = MessagingProto.GetPresenceRequest.newBuilder();
		getPresenceStatus_rq.setHeader(msg_rq_hdr.build());
		getPresenceStatus_rq.addAllUsers(_users);
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetPresenceRequest(getPresenceStatus_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GET_PRESENCE_RQT);
	}

	//get user presence response
	public ByteArrayOutputStream buildUserPresenceChangedResponse()
	{
		// The presence reply identifies no user or status change, only the replying user and
		// status 200.
		MessagingProto.UserPresenceChangedResponse.Builder response = MessagingProto.UserPresenceChangedResponse.newBuilder();

		response.setTransactionId(CallHelper.getTransactionId()); 
		response.setUserId(AppConstants.currentUserId);
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserPresenceChangedResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_USER_PRESENCE_CHANGED_RSP);
	}

	public ByteArrayOutputStream buildSelfGroupCreatedResponse(String groupId)
	{
		// The group id is echoed back in the acknowledgement.
		MessagingProto.SelfGroupCreatedResponse.Builder _response = MessagingProto.SelfGroupCreatedResponse.newBuilder();
		_response.setTransactionId(CallHelper.getTransactionId());
		_response.setUserId(AppConstants.currentUserId);
		_response.setGroupId(groupId);
		_response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSelfGroupCreatedResponse(_response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SELF_GROUP_CREATED_RSP);
	}

	public ByteArrayOutputStream buildSelfBlockGroupResponse(String groupId)
	{
		// Uses the BlockGroupResponse message type but fills the envelope's self-block slot and
		// the matching frame type.
		MessagingProto.BlockGroupResponse.Builder _response = MessagingProto.BlockGroupResponse.newBuilder();
		_response.setTransactionId(CallHelper.getTransactionId());
		_response.setUserId(AppConstants.currentUserId);
		_response.setGroupId(groupId);
		_response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSelfBlockGroupResponse(_response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SELF_BLOCK_GROUP_RSP);
	}

	public ByteArrayOutputStream buildSelfUnblockGroupResponse(String groupId)
	{
		// This mirrors the self-block reply, using the unblock message and the self-unblock slot.
		MessagingProto.UnblockGroupResponse.Builder _response = MessagingProto.UnblockGroupResponse.newBuilder();
		_response.setTransactionId(CallHelper.getTransactionId());
		_response.setUserId(AppConstants.currentUserId);
		_response.setGroupId(groupId);
		_response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSelfUnblockGroupResponse(_response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SELF_UNBLOCK_GROUP_RSP);
	}

	public ByteArrayOutputStream buildSelfChatResponse(String sUsername, String _messageId)
	{
		// Builds the same ChatResponse message as buildChatResponse. It is placed in the self-chat
		// slot and framed as E_SELF_CHAT_RSP, so the receiver tells the two apart by slot and
		// frame type.
		MessagingProto.ChatResponse.Builder response = MessagingProto.ChatResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setUserId(AppConstants.currentUserId);
		response.setMessageId(_messageId);
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSelfChatResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SELF_CHAT_RSP);
	}

	public ByteArrayOutputStream buildSelfChatDeliveryResponse(String sUsername, String _messageId)
	{
		// Builds a ChatDeliveryResponse placed in the self-delivery slot and framed as the
		// self-delivery type.
		MessagingProto.ChatDeliveryResponse.Builder response = MessagingProto.ChatDeliveryResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setUserId(AppConstants.currentUserId);
		response.setMessageId(_messageId);
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSelfChatDeliveryResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SELF_CHAT_DELIVERY_RSP);
	}

	public ByteArrayOutputStream buildSelfChatReadResponse(String sUsername, String _messageId)
	{
		// Builds a ChatReadResponse placed in the self-read slot and framed as
		// E_SELF_CHAT_READ_RSP.
		MessagingProto.ChatReadResponse.Builder response = MessagingProto.ChatReadResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setUserId(AppConstants.currentUserId);
		response.setMessageId(_messageId);
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSelfChatReadResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SELF_CHAT_READ_RSP);
	}

	public ByteArrayOutputStream buildSelfGroupChatResponse(String _groupId, String _senderId)
	{
		// Builds a GroupChatResponse for the self slot; as in the normal group reply, there is no
		// message id.
		MessagingProto.GroupChatResponse.Builder response = MessagingProto.GroupChatResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setUserId(AppConstants.currentUserId);
		response.setGroupId(_groupId);
		response.setSenderId(_senderId);
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSelfGroupChatResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SELF_GROUP_CHAT_RSP);
	}

	public ByteArrayOutputStream buildSelfGroupChatDeliveryResponse(String sGrpId,String sUserId,String _messageId)
	{
		// The self-group delivery reply carries the group id and message id, like its non-self
		// counterpart.
		MessagingProto.GroupChatDeliveryResponse.Builder response = MessagingProto.GroupChatDeliveryResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setGroupId(sGrpId);
		response.setUserId(AppConstants.currentUserId);
		response.setMessageId(_messageId);
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSelfGroupChatDeliveryResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SELF_GROUP_CHAT_DELIVERY_RSP);
	}

	public ByteArrayOutputStream buildSelfGroupChatReadResponse(String groupId, String _messageId,String senderId)
	{
		MessagingProto.GroupChatReadResponse.Builder response = MessagingProto.GroupChatReadResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setUserId(AppConstants.currentUserId);
		response.setMessageId(_messageId);
		response.setSenderId(senderId);
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSelfGroupChatReadResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SELF_GROUP_CHAT_READ_RSP);
	}

	/**
	 * The SMS request carries both a message id and the caller's transaction id, plus a unicode
	 * flag and SMS type that are passed through unchanged.
	 */
	public ByteArrayOutputStream buildSmsRequest(String messageId, String destination, String message, long tranxId, BaseTypes.SmsType smsType, String senderId, boolean isUnicode, String refMessageId)
	{
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.SmsRequest.Builder request = MessagingProto.SmsRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setDestination(destination);
		request.setMessageId(messageId);
		request.setTransactionId(tranxId);
		request.setMessage(message);
		request.setSenderId(senderId);
		request.setIsUnicode(isUnicode);
		request.setRefMessageId(refMessageId);
		request.setSmsType(smsType);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSmsRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SMS_RQT);
	}

	public ByteArrayOutputStream buildSmsResponse(String sUsername, String _messageId)
	{
		// The SMS reply sets an empty description along with status 200.
		MessagingProto.SmsResponse.Builder response = MessagingProto.SmsResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setUserId(AppConstants.currentUserId);
		response.setMessageId(_messageId);
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);
		response.setDescription("");

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSmsResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SMS_RSP);
	}

	public ByteArrayOutputStream buildSmsStatusResponse(String sUsername, String _messageId)
	{
		// The status reply has the same fields as the SMS reply, including the empty description.
		MessagingProto.SmsStatusResponse.Builder response = MessagingProto.SmsStatusResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setUserId(AppConstants.currentUserId);
		response.setMessageId(_messageId);
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);
		response.setDescription("");

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSmsStatusResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SMS_STATUS_RSP);
	}

	public ByteArrayOutputStream buildSelfSmsStatusResponse(String sUsername, String _messageId)
	{
		MessagingProto.SmsStatusResponse.Builder response = MessagingProto.SmsStatusResponse.newBuilder();
		response.setTransactionId(CallHelper.getTransactionId());
		response.setUserId(AppConstants.currentUserId);
		response.setMessageId(_messageId);
		response.setStatusCode(CommonProto.StatusCode.E_200_OK);
		response.setDescription("");

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSmsStatusResponse(response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_SELF_SMS_STATUS_RSP);
	}

	public ByteArrayOutputStream buildCallHoldUnholdRequest(String callId, String destination, boolean hold)
	{
		// The hold flag selects the action: true asks to hold and false asks to unhold, both under
		// the same message type.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.CallHoldUnholdRequest.Builder request = MessagingProto.CallHoldUnholdRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setCallId(callId);
		request.setDestination(destination);
		request.setHold(hold);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setCallHoldUnholdRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CALL_HOLD_UNHOLD_RQT);
	}

	/**
	 * This method builds Create Group Request
	 */
	public ByteArrayOutputStream buildCreateGroupRequest(String groupname,String groupid,String imageId)
	{
		// The log line is written before the transaction id is drawn, so it shows the attempt even
		// if a later step throws.
		AppConstants.logger.info("Sending create group req");
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.CreateGroupRequest.Builder request = MessagingProto.CreateGroupRequest.newBuilder();

		request.setHeader(msg_rq_hdr.build());
		request.setGroupName(groupname);
		request.setGroupId(groupid);
		// The imageId argument is written to the request's email field.
		request.setEmail(imageId);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setCreateGroupRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_CREATE_GROUP_RQT);
	}

	/**
	 * builds an Add Users To Group request and queues a group status update for each user
	 */
	public ByteArrayOutputStream buildAddUsersToGroupRequest(String groupId, List<String> userids)
	{
		// One transaction id is drawn up front and shared by every queued status update and by the
		// request header, so all of them carry the same id.
		long _tranxid = CallHelper.getTransactionId();
		
		try{
			// One status update is queued per added user. If an exception is thrown part way
			// through the list, the remaining users get no update, but the catch below lets the
			// request still be built.
			for(int ii = 0; ii<userids.size();ii++)
			{
				String _name = userids.get(ii);				
				AppConstants.logger.info("grpcontact added:" + _name);
				GroupStatusUpdate groupStatusUpdate = new GroupStatusUpdate();
				String message = "New user added to group";
				
				// The message depends on who is added. The current user gets "You are added to
				// group". Anyone else is looked up by contact name, and "Unknown" falls back to
				// the raw id: a known contact "Sam" gives "Sam is added to group", and an unknown
				// "555" gives "555 is added to group".
				if(_name.equals(AppConstants.currentUserId))
					message = "You are added to group";
				else
				{
					_name = CallDatabase.getContactName(_name);
					if(_name.equals("Unknown"))
						message = userids.get(ii) + " is added to group";
					else
						message = _name + " is added to group";
				}
				
				groupStatusUpdate.setMessage(message);
				groupStatusUpdate.setGroupId(groupId);
				// Each update gets its own copy of the whole user list, not only the user it
				// describes, so later edits to userids do not reach the queued updates.
				groupStatusUpdate.setUserIds(new ArrayList<String>(userids));
				// Type 47 tags these updates; the meaning of the code is not visible here.
				groupStatusUpdate.setType(47);
				groupStatusUpdate.setTransactionId(_tranxid);
				// Updates are appended to the static CallState.groupStatusUpdates list before the
				// request bytes exist.
				CallState.groupStatusUpdates.add(groupStatusUpdate);
			}
		}
		catch(Exception e){e.printStackTrace();}
		
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(_tranxid);

		MessagingProto.AddUsersToGroupRequest.Builder request = MessagingProto.AddUsersToGroupRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setGroupId(groupId);
		// The count is set from the list size alongside the repeated user ids, so the two always
		// agree at build time.
		request.setCount(userids.size());
		request.addAllUserIds(userids);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setAddUsersToGroupRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_ADD_USERS_TO_GROUP_RQT);
	}

	/**
	 * This method builds Update Group Information Request 
	 */
	public ByteArrayOutputStream buildUpdateGroupInfoRequest(String groupId, String userid, String groupname, String imageId)
	{
		// Group name, user id and image id are sent together in one update request, and no status
		// update is queued for it.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.UpdateGroupInfoRequest.Builder request = MessagingProto.UpdateGroupInfoRequest.newBuilder();

		request.setHeader(msg_rq_hdr.build());
		request.setGroupId(groupId);
		request.setUserId(userid);
		request.setGroupName(groupname);
		// As in the create request, the image id is written to the email field.
		request.setEmail(imageId);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUpdateGroupInfoRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_UPDATE_GROUP_INFO_RQT);
	}

	/**
	 * This method builds Delete User From Group request and queues a group status update
	 */
	public ByteArrayOutputStream buildDelUsersFromGroupRequest(String groupId, String userid) 
	{
		// As with adding users, one transaction id ties the queued update to this request's
		// header.
		long _tranxid = CallHelper.getTransactionId();
		
		try{
			
			String _name = userid;
			String message = "User removed from group";
			AppConstants.logger.info("grpcontact deleted:" + userid);
		
			// Removing yourself gives "You are removed from group". For anyone else the contact
			// name is used, or the raw id when the lookup returns "Unknown".
			if(userid.equals(AppConstants.currentUserId))
				message = "You are removed from group";
			else
			{
				_name = CallDatabase.getContactName(userid);
				if(_name.equals("Unknown"))
					message = userid + " is removed from group";
				else
					message = _name + " is removed from group";
			}
			
			GroupStatusUpdate groupStatusUpdate = new GroupStatusUpdate();
			groupStatusUpdate.setTransactionId(_tranxid);
			groupStatusUpdate.setMessage(message);
			groupStatusUpdate.setGroupId(groupId);
			// The update's list holds just the removed user.
			groupStatusUpdate.setUserIds(new ArrayList<String>(Arrays.asList(userid)));
			// Type 49 is used here and also for group deletion below.
			groupStatusUpdate.setType(49);
			CallState.groupStatusUpdates.add(groupStatusUpdate);
		}
		catch(Exception e){e.printStackTrace();}
		
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(_tranxid);
		
		MessagingProto.DelUsersToGroupRequest.Builder request = MessagingProto.DelUsersToGroupRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setGroupId(groupId);
		request.setUserId(userid);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDelUsersToGroupRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DEL_USERS_TO_GROUP_RQT);
	}

	/**
	 * builds a Delete Group Request and queues a group status update
	 */
	public ByteArrayOutputStream buildDeleteGroupRequest(String groupId) 	
	{
		// The same transaction id goes to the queued update and the delete request.
		long _tranxid = CallHelper.getTransactionId();
		
		try{
			String message = "Group deleted";
			AppConstants.logger.info("grp deleted:" + groupId);
			AppConstants.logger.info("grp deleted tranxid:" + _tranxid);
		
			GroupStatusUpdate groupStatusUpdate = new GroupStatusUpdate();
			groupStatusUpdate.setTransactionId(_tranxid);
			groupStatusUpdate.setMessage(message);
			groupStatusUpdate.setGroupId(groupId);
			// The update's user id list holds the group id itself, since no user is named in a
			// group deletion.
			groupStatusUpdate.setUserIds(new ArrayList<String>(Arrays.asList(groupId)));
			groupStatusUpdate.setType(49); //groupstatus update
			CallState.groupStatusUpdates.add(groupStatusUpdate);
		}
		catch(Exception e){e.printStackTrace();}
		
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(_tranxid);

		MessagingProto.DeleteGroupRequest.Builder request = MessagingProto.DeleteGroupRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setGroupId(groupId);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDeleteGroupRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DELETE_GROUP_RQT);
	}

	/**
	 * builds a group exit request
	 */
	public ByteArrayOutputStream buildExitFromGroupRequest(String groupId) 	
	{
		// The body's user id is always the current user, so this can only remove the caller from
		// the group.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.ExitFromGroupRequest.Builder request = MessagingProto.ExitFromGroupRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setGroupId(groupId);
		request.setUserId(AppConstants.currentUserId);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setExitFromGroupRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_EXIT_FROM_GROUP_RQT);
	}

	//user added to group response
	public ByteArrayOutputStream buildUserAddedToGroupResponse(String grpId)
	{
		// The reply names the group the user was added to.
		MessagingProto.UserAddedToGroupResponse.Builder _response = MessagingProto.UserAddedToGroupResponse.newBuilder();

		_response.setTransactionId(CallHelper.getTransactionId()); 
		_response.setUserId(AppConstants.currentUserId);
		_response.setGroupId(grpId);
		_response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserAddedToGroupResponse(_response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_USER_ADDED_TO_GROUP_RSP);
	}

	public ByteArrayOutputStream buildUserDeletedFromGroupResponse(String grpId)
	{
		// The reply acknowledges a user deletion event for the group, with a new transaction id.
		MessagingProto.UserDeletedToGroupResponse.Builder _response = MessagingProto.UserDeletedToGroupResponse.newBuilder();

		_response.setTransactionId(CallHelper.getTransactionId()); 
		_response.setUserId(AppConstants.currentUserId);
		_response.setGroupId(grpId);
		_response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserDeletedToGroupResponse(_response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_USER_DELETED_TO_GROUP_RSP);
	}

	public ByteArrayOutputStream buildGroupDeletedToGroupResponse(String grpId)
	{
		// Acknowledges a group deletion event by group id.
		MessagingProto.GroupDeletedToGroupResponse.Builder _response = MessagingProto.GroupDeletedToGroupResponse.newBuilder();

		_response.setTransactionId(CallHelper.getTransactionId()); 
		_response.setUserId(AppConstants.currentUserId);
		_response.setGroupId(grpId);
		_response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGroupDeletedToGroupResponse(_response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GROUP_DELETED_TO_GROUP_RSP);
	}

	public ByteArrayOutputStream buildUserExitedToGroupResponse(String grpId)
	{
		// Acknowledges a member exit event by group id.
		MessagingProto.UserExitedToGroupResponse.Builder _response = MessagingProto.UserExitedToGroupResponse.newBuilder();

		_response.setTransactionId(CallHelper.getTransactionId()); 
		_response.setUserId(AppConstants.currentUserId);
		_response.setGroupId(grpId);
		_response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserExitedToGroupResponse(_response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_USER_EXITED_TO_GROUP_RSP);
	}

	public ByteArrayOutputStream buildPullMyGroupDetailsRequest(String grpId)
	{
		// Only the group id is sent; the details come back in the server's reply.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.PullMyGroupDetailsRequest.Builder groupDetail_rq = MessagingProto.PullMyGroupDetailsRequest.newBuilder();

		groupDetail_rq.setHeader(msg_rq_hdr.build());
		groupDetail_rq.setGroupId(grpId);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setPullMyGroupDetailsRequest(groupDetail_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_PULL_MY_GROUP_DETAILS_RQT);
	}

	public ByteArrayOutputStream buildAddAdminsToGroupRequest(String groupId, List<String> list) 
	{
		// The same pattern as adding users: one transaction id shared by the header and every
		// queued update, with one update per admin.
		long _tranxid = CallHelper.getTransactionId();
		
		try{
			for(int ii = 0; ii<list.size();ii++)
			{
				String _name = list.get(ii);				
				AppConstants.logger.info("grpcontact added:" + _name);
				GroupStatusUpdate groupStatusUpdate = new GroupStatusUpdate();
				String message = "New admins added to group";
				
				// The current user gets "You are now admin to group". For others the message uses
				// the contact name, falling back to the raw id when the lookup returns "Unknown".
				if(_name.equals(AppConstants.currentUserId))
					message = "You are now admin to group";
				else
				{
					_name = CallDatabase.getContactName(_name);
					if(_name.equals("Unknown"))
						message = list.get(ii) + " is added as admin to group";
					else
						message = _name + " is added as admin to group";
				}
				
				groupStatusUpdate.setMessage(message);
				groupStatusUpdate.setGroupId(groupId);
				// Each update again carries a copy of the full admin list.
				groupStatusUpdate.setUserIds(new ArrayList<String>(list));
				// Type 69 tags admin additions.
				groupStatusUpdate.setType(69);
				groupStatusUpdate.setTransactionId(_tranxid);
				CallState.groupStatusUpdates.add(groupStatusUpdate);
			}
		}
		catch(Exception e){e.printStackTrace();}
		
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(_tranxid);

		MessagingProto.AddAdminsToGroupRequest.Builder request = MessagingProto.AddAdminsToGroupRequest.newBuilder();
		
		request.setHeader(msg_rq_hdr.build());
		request.setGroupId(groupId);
		request.addAllAdmins(list);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setAddAdminsToGroupRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_ADD_ADMINS_TO_GROUP_RQT);
	}

	public ByteArrayOutputStream buildAdminAddedToGroupResponse(String groupId)
	{
		// The reply for an admin addition event carries the group id and status 200.
		MessagingProto.AdminAddedToGroupResponse.Builder _response = MessagingProto.AdminAddedToGroupResponse.newBuilder();

		_response.setTransactionId(CallHelper.getTransactionId()); 
		_response.setUserId(AppConstants.currentUserId);
		_response.setStatusCode(CommonProto.StatusCode.E_200_OK);
		_response.setGroupId(groupId);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setAdminAddedToGroupResponse(_response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_ADMIN_ADDED_TO_GROUP_RSP);
	}

	public ByteArrayOutputStream buildDelAdminsFromGroupRequest(String groupId, String userid) 
	{
		// A single admin is removed. One update is queued under the same transaction id as the
		// request.
		long _tranxid = CallHelper.getTransactionId();
		
		try{
			AppConstants.logger.info("grpcontact added:" + userid);
			GroupStatusUpdate groupStatusUpdate = new GroupStatusUpdate();
			String message = "Admins deleted from group";
			
			// Self-removal gives "You are removed as admin from group". Other users are named by
			// contact name or by raw id when the name is "Unknown".
			if(userid.equals(AppConstants.currentUserId))
				message = "You are removed as admin from group";
			else
			{
				String _name = CallDatabase.getContactName(userid);
				if(_name.equals("Unknown"))
					message = userid + " is removed as admin from group";
				else
					message = _name + " is removed as admin from group";
			}
			
			groupStatusUpdate.setMessage(message);
			groupStatusUpdate.setGroupId(groupId);
			groupStatusUpdate.setUserIds(new ArrayList<String>(Arrays.asList(userid)));
			// Type 73 tags admin removals.
			groupStatusUpdate.setType(73);
			groupStatusUpdate.setTransactionId(_tranxid);
			CallState.groupStatusUpdates.add(groupStatusUpdate);
		}
		catch(Exception e){e.printStackTrace();}
		
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(_tranxid);

		MessagingProto.DelAdminsToGroupRequest.Builder request = MessagingProto.DelAdminsToGroupRequest.newBuilder();
		
		request.setHeader(msg_rq_hdr.build());
		request.setGroupId(groupId);
		request.setUserId(userid);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDelAdminsToGroupRequest(request.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DEL_ADMINS_TO_GROUP_RQT);
	}

	public ByteArrayOutputStream buildAdminDeletedToGroupResponse(String groupId)
	{
		// Acknowledges an admin deletion event by group id.
		MessagingProto.AdminDeletedToGroupResponse.Builder _response = MessagingProto.AdminDeletedToGroupResponse.newBuilder();

		_response.setTransactionId(CallHelper.getTransactionId()); 
		_response.setUserId(AppConstants.currentUserId);
		_response.setStatusCode(CommonProto.StatusCode.E_200_OK);
		_response.setGroupId(groupId);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setAdminDeletedToGroupResponse(_response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_ADMIN_DELETED_TO_GROUP_RSP);
	}

	public ByteArrayOutputStream buildPullMyGroupListRequest()
	{
		// The request carries only the header; the group list comes back in the server's reply.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.PullMyGroupListRequest.Builder groupList_rq = MessagingProto.PullMyGroupListRequest.newBuilder();

		groupList_rq.setHeader(msg_rq_hdr.build());

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setPullMyGroupListRequest(groupList_rq.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_PULL_MY_GROUP_LIST_RQT);
	}

	public ByteArrayOutputStream buildUpdatedInfoToGroupResponse(String groupId)
	{
		// Acknowledges a group info update by group id.
		MessagingProto.UpdatedInfoToGroupResponse.Builder _response = MessagingProto.UpdatedInfoToGroupResponse.newBuilder();

		_response.setTransactionId(CallHelper.getTransactionId()); 
		_response.setUserId(AppConstants.currentUserId);
		_response.setGroupId(groupId);
		_response.setStatusCode(CommonProto.StatusCode.E_200_OK);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUpdatedInfoToGroupResponse(_response.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_UPDATED_INFO_TO_GROUP_RSP);
	}
	
	//block group request
	public ByteArrayOutputStream buildBlockGroupRequest(String _groupId){
		// Block and unblock group requests carry only the group id and differ only in slot and
		// message type.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.BlockGroupRequest.Builder request = MessagingProto.BlockGroupRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setGroupId(_groupId);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setBlockGroupRequest(request.build());
		
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_BLOCK_GROUP_RQT);
	}
	
	//unblock group request
	public ByteArrayOutputStream buildUnblockGroupRequest(String _groupId){
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		MessagingProto.UnblockGroupRequest.Builder request = MessagingProto.UnblockGroupRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setGroupId(_groupId);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUnblockGroupRequest(request.build());
		
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_UNBLOCK_GROUP_RQT);
	}
	
	//user channel name availability request
	public ByteArrayOutputStream buildChannelNameAvailabilityRequest(String _channelName)
	{
		// The channel builders from here on use the StreamEnvelope and encodeStreamPacket, so
		// their frames carry protocol id 3.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.UserChannelNameAvailabilityRequest.Builder request = StreamingProto.UserChannelNameAvailabilityRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelName(_channelName);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserChannelNameAvailabilityRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_USER_CHANNEL_NAME_AVAILABILITY_RQT);
	}
	
	//create user channel request
	public ByteArrayOutputStream buildCreateUserChannelRequest(String _channelName,String _channelId,String _channelDescription,StreamingProto.ChannelType _channelType,String _profilePic)
	{
		// Both channel name and channel id come from the caller; this method generates neither.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.CreateUserChannelRequest.Builder request = StreamingProto.CreateUserChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelName(_channelName);
		request.setChannelId(_channelId);
		request.setDescription(_channelDescription);
		request.setChannelType(_channelType);
		request.setProfilePic(_profilePic);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setCreateUserChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_CREATE_USER_CHANNEL_RQT);
	}
	
	//get channel info request
	public ByteArrayOutputStream buildGetChannelInfoRequest(String channelId)
	{
		// Only the channel id is sent.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.GetChannelInfoRequest.Builder request = StreamingProto.GetChannelInfoRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetChannelInfoRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_GET_CHANNEL_INFO_RQT);
	}
	
	//share channel info to user friends request
	public ByteArrayOutputStream buildShareChannelInfoToFriendsRequest(String _channelId,String _userId,List<String> _phoneNumbers,List<String> _friendsNames)
	{
		// The phone numbers and friend names are added as two separate repeated fields. Nothing
		// here checks that the two lists have the same length.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.ShareChannelInfoToFriendsRequest.Builder request = StreamingProto.ShareChannelInfoToFriendsRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setUserId(_userId);
		request.addAllPhoneNumbers(_phoneNumbers);
		request.addAllFriendNames(_friendsNames);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setShareChannelInfoToFriendsRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_SHARE_CHANNEL_INFO_TO_FRIENDS_RQT);
	}
	
	public ByteArrayOutputStream buildFriendSharedChannelInfoResponse(boolean isAllow,String _channelId)
	{
		// The isAllow flag picks the status: true sends 200 and false sends 409, with the same
		// channel id either way.
		StreamingProto.FriendSharedChannelInfoResponse.Builder request = StreamingProto.FriendSharedChannelInfoResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setUserId(AppConstants.currentUserId);
		request.setChannelId(_channelId);
		if(isAllow)
			request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		else
			request.setStatusCode(CommonProto.StatusCode.E_409_NOTALLOWED);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setFriendSharedChannelInfoResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_FRIEND_SHARED_CHANNEL_INFO_RSP);
	}
	
	//update channel request
	public ByteArrayOutputStream buildUpdateChannelInfoRequest(String _channelId,String _channelName,String _channelDescription,StreamingProto.ChannelType _channelType,String _profilePic)
	{
		// Every listed field is overwritten in the update. An empty string is sent as an empty
		// value, not skipped.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.UpdateChannelInfoRequest.Builder request = StreamingProto.UpdateChannelInfoRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setChannelName(_channelName);
		request.setDescription(_channelDescription);
		request.setChannelType(_channelType);
		request.setProfilePic(_profilePic);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUpdateChannelInfoRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_UPDATE_CHANNEL_INFO_RQT);
	}
	
	//add admins to user channel
	public ByteArrayOutputStream buildAddAdminsToChannelRequest(String _channelId,String _userId,List<String> _phonenumbers,StreamingProto.AdminRole adminRole)
	{
		// One admin role applies to every phone number in the list.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.AddAdminsToChannelRequest.Builder request = StreamingProto.AddAdminsToChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setUserId(_userId);
		request.addAllPhoneNumbers(_phonenumbers);
		request.setAdminRole(adminRole);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setAddAdminsToChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_ADD_ADMINS_TO_CHANNEL_RQT);
	}
	
	//delete admins from channel request
	public ByteArrayOutputStream buildDelAdminsFromChannelRequest(String _channelId,String _userId,String _adminPhoneNumber)
	{
		// Removes one admin, identified by phone number.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.DelAdminsToChannelRequest.Builder request = StreamingProto.DelAdminsToChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setUserId(_userId);
		request.setAdminPhoneNumber(_adminPhoneNumber);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDelAdminsToChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_DEL_ADMINS_TO_CHANNEL_RQT);
	}
	
	//block user to channel
	public ByteArrayOutputStream buildBlockUserToChannelRequest(String _channelId,String _userId)
	{
		// Block and unblock take the same channel id and user id pair.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.BlockUserToChannelRequest.Builder request = StreamingProto.BlockUserToChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setUserId(_userId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setBlockUserToChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_BLOCK_USER_TO_CHANNEL_RQT);
	}
	
	//unblock user to channel request
	public ByteArrayOutputStream buildUnblockUserToChannelRequest(String _channelId,String _userId)
	{
		// The unblock request mirrors the block request, with its own slot and message type.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.UnblockUserToChannelRequest.Builder request = StreamingProto.UnblockUserToChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setUserId(_userId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUnblockUserToChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_UNBLOCK_USER_TO_CHANNEL_RQT);
	}
	
	//like channel request
	public ByteArrayOutputStream buildLikeChannelRequest(String _channelId)
	{
		// Only the channel id is sent; there is no toggle field in this request.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.LikeChannelRequest.Builder request = StreamingProto.LikeChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setLikeChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_LIKE_CHANNEL_RQT);
	}
	
	//give rating to channel request
	public ByteArrayOutputStream buildGiveRatingToChannelRequest(String _channelId,StreamingProto.Rating rating,String _comments,long _ratingTimeStamp)
	{
		// The rating timestamp comes from the caller and is sent as given.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.GiveRatingToChannelRequest.Builder request = StreamingProto.GiveRatingToChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setRating(rating);
		request.setComments(_comments);
		request.setTimestamp(_ratingTimeStamp);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGiveRatingToChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_GIVE_RATING_TO_CHANNEL_RQT);
	}
	
	//get rating details of channel request
	public ByteArrayOutputStream buildGetRatingDetailsOfChannelRequest(String _channelId)
	{
		// Asks for the rating summary of a channel by id.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.GetRatingDetailsOfChannelRequest.Builder request = StreamingProto.GetRatingDetailsOfChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetRatingDetailsOfChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_GET_RATING_DETAILS_OF_CHANNEL_RQT);
	}
	
	//get rating comments of channel request
	public ByteArrayOutputStream buildGetRatingCommentsOfChannelRequest(String _channelId,StreamingProto.Rating rating,int offSet,int count)
	{
		// The offset and count page through the comments; both are sent unchecked.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.GetRatingCommentsOfChannelRequest.Builder request = StreamingProto.GetRatingCommentsOfChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setRating(rating);
		request.setOffset(offSet);
		request.setCount(count);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetRatingCommentsOfChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_GET_RATING_COMMENTS_OF_CHANNEL_RQT);
	}
	
	//get my channel number of subscribers request
	public ByteArrayOutputStream buildGetMyChannelNumberOfSubscribersRequest(String _channelId)
	{
		// Asks only for the subscriber count, not the list.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.GetMyChannelNumberOfSubscribersRequest.Builder request = StreamingProto.GetMyChannelNumberOfSubscribersRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetMyChannelNumberOfSubscribersRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_GET_MY_CHANNEL_NUMBER_OF_SUBSCRIBERS_RQT);
	}
	
	//get my channel subscribers request
	public ByteArrayOutputStream buildGetMyChannelSubscribersRequest(String _channelId,int _offSet,int _count)
	{
		// The subscriber list is paged by offset and count, just like rating comments.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.GetMyChannelSubscribersRequest.Builder request = StreamingProto.GetMyChannelSubscribersRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setOffset(_offSet);
		request.setCount(_count);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetMyChannelSubscribersRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_GET_MY_CHANNEL_SUBSCRIBERS_RQT);
	}
	
	//report channel as spam request
	public ByteArrayOutputStream buildReportChannelAsSpamRequest(String _channelId,String _name,long _timeStamp)
	{
		// Spam and illegal reports have identical fields and differ only in slot and message type.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.ReportChannelAsSpamRequest.Builder request = StreamingProto.ReportChannelAsSpamRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setName(_name);
		request.setTimestamp(_timeStamp);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setReportChannelAsSpamRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_REPORT_CHANNEL_AS_SPAM_RQT);
	}
	
	//report channel as illegal request
	public ByteArrayOutputStream buildReportChannelAsIllegalRequest(String _channelId,String _name,long _timeStamp)
	{
		// The name and caller timestamp are sent as given, as for a spam report.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.ReportChannelAsIllegalRequest.Builder request = StreamingProto.ReportChannelAsIllegalRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setName(_name);
		request.setTimestamp(_timeStamp);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setReportChannelAsIllegalRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_REPORT_CHANNEL_AS_ILLEGAL_RQT);
	}
	
	//accept admin to user channel
	public ByteArrayOutputStream buildAcceptAdminToChannelRequest(String _channelId,String _name,boolean _isAllow)
	{
		// The isAllow flag carries the user's answer to an admin invitation.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.AcceptAdminToChannelRequest.Builder request = StreamingProto.AcceptAdminToChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		request.setName(_name);
		request.setIsAllowed(_isAllow);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setAcceptAdminToChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_ACCEPT_ADMIN_TO_CHANNEL_RQT);
	}
	
	//channel search request
	public ByteArrayOutputStream buildSearchChannelRequest(String _searchText,boolean _searchChannelTitle,boolean _searchStreamTitle,boolean _searchCreator,boolean _searchDescription,String _category,int _location,StreamingProto.Language _language,StreamingProto.ChannelType _type,boolean _isFeatured,boolean _isFriendsOnly,int fromCount,int toCount)
	{
		// Every search filter is sent on each request, including false flags and empty text.
		// fromCount and toCount bound the result range.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.SearchChannelRequest.Builder request = StreamingProto.SearchChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setSearchText(_searchText);
		request.setSearchChannelTitle(_searchChannelTitle);
		request.setSearchStreamTitle(_searchStreamTitle);
		request.setSearchCreator(_searchCreator);
		request.setSearchDescription(_searchDescription);
		request.setCategory(_category);
		request.setLocation(_location);
		request.setLanguage(_language);
		request.setChannelType(_type);
		request.setIsFeatured(_isFeatured);
		request.setIsFriendsOnly(_isFriendsOnly);
		request.setFromCount(fromCount);
		request.setToCount(toCount);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSearchChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_SEARCH_CHANNEL_RQT);
	}
	
	//add admins to channel response
	public ByteArrayOutputStream buildAddAdminsToChannelResponse(String _channelId,String _name)
	{
		// The reply echoes the name along with the channel id.
		StreamingProto.AddAdminsToChannelResponse.Builder request = StreamingProto.AddAdminsToChannelResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setUserId(AppConstants.currentUserId);
		request.setName(_name);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setAddAdminsToChannelResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_ADD_ADMINS_TO_CHANNEL_RSP);
	}
	
	//admins added to channel response
	public ByteArrayOutputStream buildAdminsAddedToChannelResponse(String _channelId)
	{
		// Acknowledges an admin addition event for a channel.
		StreamingProto.AdminsAddedToChannelResponse.Builder request = StreamingProto.AdminsAddedToChannelResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setUserId(AppConstants.currentUserId);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setAdminsAddedToChannelResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_ADMINS_ADDED_TO_CHANNEL_RSP);
	}
	
	//admins deleted to channel response
	public ByteArrayOutputStream buildAdminsDeletedToChannelResponse(String _channelId)
	{
		// Acknowledges an admin removal event for a channel.
		StreamingProto.AdminsDeletedToChannelResponse.Builder request = StreamingProto.AdminsDeletedToChannelResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setUserId(AppConstants.currentUserId);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setAdminsDeletedToChannelResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_ADMINS_DELETED_TO_CHANNEL_RSP);
	}
	
	//admin exited from channel response
	public ByteArrayOutputStream buildAdminExitedFromChannelResponse(String _channelId)
	{
		// Acknowledges an admin exit event for a channel.
		StreamingProto.AdminExitedFromChannelResponse.Builder request = StreamingProto.AdminExitedFromChannelResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setUserId(AppConstants.currentUserId);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setAdminExitedFromChannelResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_ADMIN_EXITED_FROM_CHANNEL_RSP);
	}
	
	//channel deleted to user response
	public ByteArrayOutputStream buildChannelDeletedToUserResponse(String _channelId)
	{
		// Acknowledges a channel deletion event.
		StreamingProto.ChannelDeletedToUserResponse.Builder request = StreamingProto.ChannelDeletedToUserResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setUserId(AppConstants.currentUserId);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setChannelDeletedToUserResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_CHANNEL_DELETED_TO_USER_RSP);
	}
	
	/*
	 * This method builds the request to delete channel
	 */
	public ByteArrayOutputStream buildDeleteChannelRequest(String _channelId)
	{
		// Deletes a channel by id alone.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.DeleteChannelRequest.Builder request = StreamingProto.DeleteChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDeleteChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_DELETE_CHANNEL_RQT);
	}
	
	/*
	 * This method builds the request to exit admin from channel
	 */
	public ByteArrayOutputStream buildExitAdminFromChannelRequest(String _channelId)
	{
		// The admin leaving is the current user from the header; only the channel id is in the
		// body.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.ExitAdminFromChannelRequest.Builder request = StreamingProto.ExitAdminFromChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setExitAdminFromChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_EXIT_ADMIN_FROM_CHANNEL_RQT);
	}
	
	public ByteArrayOutputStream buildUserStreamStopViewingRequest(String streamId,String userId)
	{
		// Here the user stopping viewing is given explicitly in the body, apart from the header's
		// current user.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.UserStreamStopViewingRequest.Builder request = StreamingProto.UserStreamStopViewingRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setStreamId(streamId);
		request.setUserId(userId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserStreamStopViewingRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_USER_STREAM_STOP_VIEWING_RQT);
	}
	
	//get stream viewing users
	public ByteArrayOutputStream buildStreamViewingUsersRequest(String _streamId,int _offSet,int _limit)
	{
		// The viewers list is paged by offset and limit.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.StreamViewingUsersRequest.Builder request = StreamingProto.StreamViewingUsersRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setStreamId(_streamId);
		request.setOffset(_offSet);
		request.setLimit(_limit);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setStreamViewingUsersRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_STREAM_VIEWING_USERS_RQT);
	}
	
	//chat in stream request
	public ByteArrayOutputStream buildSendChatInStreamRequest(CommonProto.UserProfile.Builder senderInfo,String streamId,String message)
	{
		// This request has no Header: the client name and transaction id are set directly on it,
		// and no user id field is set. The sender's identity travels only in senderInfo, which is
		// built from the given builder here.
		StreamingProto.SendChatInStreamRequest.Builder request = StreamingProto.SendChatInStreamRequest.newBuilder();
		request.setClientName("iamlive-Android");
		request.setTransactionId(CallHelper.getTransactionId());
		request.setStreamId(streamId);
		request.setMessage(message);
		request.setSenderInfo(senderInfo);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSendChatInStreamRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_SEND_CHAT_IN_STREAM_RQT);
	}
	
	//user shared stream
	public ByteArrayOutputStream buildUserSharedStreamResponse(String streamId,String chatId)
	{
		// The reply carries the stream id and the chat id of the shared stream.
		StreamingProto.UserSharedStreamResponse.Builder request = StreamingProto.UserSharedStreamResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setUserId(AppConstants.currentUserId);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setStreamId(streamId);
		request.setChatId(chatId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserSharedStreamResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_USER_SHARED_STREAM_RSP);
	}
	
	//channel subscribe request
	public ByteArrayOutputStream buildSubscribeToChannelRequest(String _channelId)
	{
		// Subscribe and unsubscribe each carry only the channel id.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.SubscribeToChannelRequest.Builder request = StreamingProto.SubscribeToChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSubscribeToChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_SUBSCRIBE_TO_CHANNEL_RQT);
	}
	
	//channel unsubscribe request
	public ByteArrayOutputStream buildUnsubscribeToChannelRequest(String _channelId)
	{
		// Mirrors subscribe, using the unsubscribe slot and message type.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.UnsubscribeToChannelRequest.Builder request = StreamingProto.UnsubscribeToChannelRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setChannelId(_channelId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUnsubscribeToChannelRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_UNSUBSCRIBE_TO_CHANNEL_RQT);
	}
	
	//stream viewers count request
	public ByteArrayOutputStream buildGetStreamViewersCountRequest(String streamId)
	{
		// Asks for the current viewer count of one stream.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.GetStreamViewersCountRequest.Builder request = StreamingProto.GetStreamViewersCountRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setStreamId(streamId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetStreamViewersCountRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_GET_STREAM_VIEWERS_COUNT_RQT);
	}
	
	//user start stream request
	public ByteArrayOutputStream buildUserStreamStartRequest(String streamId,StreamingProto.StreamType streamType,List<String> blockedUserIds,List<String> profileUserIds,List<String> rtmpCountries,boolean lowLatency,boolean _allow,boolean groupChat,String channelName,String title,long timeStamp)
	{
		// Every list is copied into the request, and empty lists are sent as empty repeated
		// fields. The low-latency, allow and group-chat flags pass through unchanged, as do the
		// channel name, title and timestamp.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.UserStreamStartRequest.Builder request = StreamingProto.UserStreamStartRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setStreamId(streamId);
		request.setStreamType(streamType);
		request.addAllBlockedUserIds(blockedUserIds);
		request.addAllProfileUserIds(profileUserIds);
		request.addAllRtmpCountries(rtmpCountries);
		request.setLowLatency(lowLatency);
		request.setAllow(_allow);
		request.setGroupChat(groupChat);
		request.setChannelName(channelName);
		request.setTitle(title);
		request.setTimestamp(timeStamp);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserStreamStartRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_USER_STREAM_START_RQT);
	}
	
	//user stop stream request
	public ByteArrayOutputStream buildUserStreamStopRequest(String streamId,long timeStamp)
	{
		// Stopping a stream needs only its id and the caller's timestamp.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.UserStreamStopRequest.Builder request = StreamingProto.UserStreamStopRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setStreamId(streamId);
		request.setTimestamp(timeStamp);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserStreamStopRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_USER_STREAM_STOP_RQT);
	}
	
	//user started stream response
	public ByteArrayOutputStream buildUserStartedStreamResponse(String streamId,String chatId,String userId)
	{
		// The user id comes from the argument, not from AppConstants.currentUserId.
		StreamingProto.UserStartedStreamResponse.Builder request = StreamingProto.UserStartedStreamResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setStreamId(streamId);
		request.setChatId(chatId);
		request.setUserId(userId);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserStartedStreamResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_USER_STARTED_STREAM_RSP);
	}
	
	//stream viewers count notification response
	public ByteArrayOutputStream buildSendStreamViewersCountNotificationResponse(String streamId)
	{
		// This reply sets no user id, only the stream id, a transaction id and the status.
		StreamingProto.SendStreamViewersCountNotificationResponse.Builder request = StreamingProto.SendStreamViewersCountNotificationResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setStreamId(streamId);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSendStreamViewersCountNotificationResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_SEND_STREAM_VIEWERS_COUNT_NOTIFICATION_RSP);
	}
	
	public ByteArrayOutputStream buildUserStreamStartViewingRequest(String streamId)
	{
		// Starting to view needs only the stream id; the viewer comes from the header.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.UserStreamStartViewingRequest.Builder request = StreamingProto.UserStreamStartViewingRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setStreamId(streamId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUserStreamStartViewingRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_USER_STREAM_START_VIEWING_RQT);
	}
	
	//join stream offer SDP to user response
	public ByteArrayOutputStream buildJoinStreamOfferSdpToUserResponse(String streamId,String userId,String sdpString)
	{
		// The SDP string is sent unchanged, together with the stream id and the target user id.
		StreamingProto.JoinStreamOfferSdpToUserResponse.Builder request = StreamingProto.JoinStreamOfferSdpToUserResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setStreamId(streamId);
		request.setUserId(userId);
		request.setSdp(sdpString);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setJoinStreamOfferSdpToUserResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_JOIN_STREAM_OFFER_SDP_TO_USER_RSP);
	}
	
	//stream start viewing status response
	public ByteArrayOutputStream buildStreamStartViewingStatusResponse(String channelId)
	{
		// Unlike the other replies in this class, this one also sets the client name.
		StreamingProto.StreamStartViewingStatusResponse.Builder request = StreamingProto.StreamStartViewingStatusResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setUserId(AppConstants.currentUserId);
		request.setChannelId(channelId);
		request.setClientName("iamlive-Android");
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setStreamStartViewingStatusResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_STREAM_START_VIEWING_STATUS_RSP);
	}
	
	//get stream info request
	public ByteArrayOutputStream buildGetStreamInfoRequest(String streamId)
	{
		// Stream info is requested by stream id alone.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());
		
		StreamingProto.GetStreamInfoRequest.Builder request = StreamingProto.GetStreamInfoRequest.newBuilder();
		request.setHeader(msg_rq_hdr.build());
		request.setStreamId(streamId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetStreamInfoRequest(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_GET_STREAM_INFO_RQT);
	}
	
	//stream answer SDP to user response
	public ByteArrayOutputStream buildStreamAnswerSdpToUserResponse(String _userId)
	{
		// The target user id is kept apart from the replying user's id.
		StreamingProto.StreamAnswerSdpToUserResponse.Builder request = StreamingProto.StreamAnswerSdpToUserResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setUserId(AppConstants.currentUserId);
		request.setTargetUserId(_userId);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setStreamAnswerSdpToUserResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_STREAM_ANSWER_SDP_TO_USER_RSP);
	}

	public ByteArrayOutputStream buildBlockNumRequest(String _sNumber,long _tranxId)
	{
		// Block and unblock number requests take the transaction id from the caller, just as the
		// profile and SIP requests do.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(_tranxId);
		
		MessagingProto.BlockNumRequest.Builder _blockNumber = MessagingProto.BlockNumRequest.newBuilder();
		_blockNumber.setHeader(msg_rq_hdr.build());
		_blockNumber.setNumber(_sNumber);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setBlockNumRequest(_blockNumber.build());
		
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_BLOCK_NUM_RQT);
	}
	
	public ByteArrayOutputStream buildUnblockNumRequest(String _sNumber,long _tranxId)
	{
		// The unblock request mirrors the block request, with its own slot and message type.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(_tranxId);
		
		MessagingProto.UnblockNumRequest.Builder _unblockNumber = MessagingProto.UnblockNumRequest.newBuilder();
		_unblockNumber.setHeader(msg_rq_hdr.build());
		_unblockNumber.setNumber(_sNumber);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUnblockNumRequest(_unblockNumber.build());
		
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_UNBLOCK_NUM_RQT);
	}

	//send ice candidate response
	public ByteArrayOutputStream buildSendIceCandidatesInStreamResponse(String streamId)
	{
		// Acknowledges stream ICE candidates under a new transaction id rather than the request's
		// id.
		StreamingProto.SendIceCandidatesInStreamResponse.Builder request = StreamingProto.SendIceCandidatesInStreamResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setUserId(AppConstants.currentUserId);
		request.setStreamId(streamId);
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSendIceCandidatesInStreamResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_SEND_ICE_CANDIDATES_IN_STREAM_RSP);
	}

	public ByteArrayOutputStream buildSendChatInStreamResponse(String streamId)
	{
		// Acknowledges a stream chat message by stream id.
		StreamingProto.SendChatInStreamResponse.Builder request = StreamingProto.SendChatInStreamResponse.newBuilder();
		request.setTransactionId(CallHelper.getTransactionId()); 
		request.setStatusCode(CommonProto.StatusCode.E_200_OK);
		request.setUserId(AppConstants.currentUserId);
		request.setStreamId(streamId);
		
		StreamingProto.StreamEnvelope.Builder envelope = StreamingProto.StreamEnvelope.newBuilder();
		envelope.setAppType(1);
		envelope.setSendChatInStreamResponse(request.build());
		
		return encodeStreamPacket(envelope.build(), StreamingProto.StreamMessageType.E_SEND_CHAT_IN_STREAM_RSP);
	}

	public ByteArrayOutputStream buildIsTypingRequest(String _callId,String _reciverDestination,boolean _is_typing)
	{
		// A single flag covers both the start and stop of typing, so each change sends one
		// request.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.IsTypingRequest.Builder _isTyping = MessagingProto.IsTypingRequest.newBuilder();
		_isTyping.setHeader(msg_rq_hdr.build());
		_isTyping.setCallId(_callId);
		_isTyping.setDestination(_reciverDestination);
		_isTyping.setIsTyping(_is_typing);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setIsTypingRequest(_isTyping.build());

		return encodePacket(envelope.build(), MessagingProto.MessageType.E_IS_TYPING_RQT);
	}

	//builds an is typing response
	public ByteArrayOutputStream buildIsTypingResponse(){
		// This reply carries only a transaction id and status, with no user id.
		MessagingProto.IsTypingResponse.Builder _isTypingResponse = MessagingProto.IsTypingResponse.newBuilder();
		_isTypingResponse.setTransactionId(CallHelper.getTransactionId()); 
		_isTypingResponse.setStatusCode(CommonProto.StatusCode.E_200_OK);
		
		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setIsTypingResponse(_isTypingResponse.build());
		
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_IS_TYPING_RSP);
	}

	public ByteArrayOutputStream buildUpdatePasswordRequest(String password)
	{
		// The password is sent exactly as passed. Unlike login, no hashing mode is applied here.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.UpdatePasswordRequest.Builder updatePwd_rq = MessagingProto.UpdatePasswordRequest.newBuilder();
		updatePwd_rq.setHeader(msg_rq_hdr.build());
		updatePwd_rq.setPassword(password);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setUpdatePasswordRequest(updatePwd_rq.build());

		return encodePacket(envelope.build(), MessagingProto.MessageType.E_UPDATE_PASSWORD_RQT);
	}
	
	//audio video call hold unhold request
	public ByteArrayOutputStream buildDirectAvCallHoldUnholdRequest(String _dest,BaseTypes.CallType _callType,String _callid,boolean _holdorUnhold)
	{
		// The four values are logged before the request is built, so they appear in the log even
		// if building fails.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		AppConstants.logger.info("hold destination:" + _dest);
		AppConstants.logger.info("hold calltype:" + _callType);
		AppConstants.logger.info("hold callid:" + _callid);
		AppConstants.logger.info("hold holdorunhold:" + _holdorUnhold);

		MessagingProto.DirectAvCallHoldUnholdRequest.Builder directAvCallHoldUnholdRequest = MessagingProto.DirectAvCallHoldUnholdRequest.newBuilder();
		directAvCallHoldUnholdRequest.setHeader(msg_rq_hdr.build());
		directAvCallHoldUnholdRequest.setDestination(_dest);
		directAvCallHoldUnholdRequest.setCallType(_callType);
		directAvCallHoldUnholdRequest.setCallId(_callid);
		directAvCallHoldUnholdRequest.setHold(_holdorUnhold);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAvCallHoldUnholdRequest(directAvCallHoldUnholdRequest.build());

		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_RQT);
	}

	public ByteArrayOutputStream buildDirectAvCallHoldUnholdResponse(String _callid)
	{
		// The reply names the call only by its id.
		MessagingProto.DirectAvCallHoldUnholdResponse.Builder directAvCallHoldUnholdResponse = MessagingProto.DirectAvCallHoldUnholdResponse.newBuilder();
		directAvCallHoldUnholdResponse.setTransactionId(CallHelper.getTransactionId());
		directAvCallHoldUnholdResponse.setStatusCode(CommonProto.StatusCode.E_200_OK);
		directAvCallHoldUnholdResponse.setUserId(AppConstants.currentUserId);

		directAvCallHoldUnholdResponse.setCallId(_callid);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAvCallHoldUnholdResponse(directAvCallHoldUnholdResponse.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_RSP);
	}

	//audio video call hold unhold ack request
	public ByteArrayOutputStream buildDirectAvCallHoldUnholdAckRequest(String _dest,BaseTypes.CallType _callType,String _callid,boolean _holdorUnhold)
	{
		// The ack request has the same fields as the hold request, framed as the ack message type.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.DirectAvCallHoldUnholdAckRequest.Builder directAvCallHoldUnholdAckRequest = MessagingProto.DirectAvCallHoldUnholdAckRequest.newBuilder();
		directAvCallHoldUnholdAckRequest.setHeader(msg_rq_hdr.build());
		directAvCallHoldUnholdAckRequest.setDestination(_dest);
		directAvCallHoldUnholdAckRequest.setCallType(_callType);
		directAvCallHoldUnholdAckRequest.setCallId(_callid);
		directAvCallHoldUnholdAckRequest.setHold(_holdorUnhold);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAvCallHoldUnholdAckRequest(directAvCallHoldUnholdAckRequest.build());

		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_ACK_RQT);
	}

	public ByteArrayOutputStream buildDirectAvCallHoldUnholdAckResponse(String _callid)
	{
		// Acknowledges the hold ack by call id.
		MessagingProto.DirectAvCallHoldUnholdAckResponse.Builder directAvCallHoldUnholdAckResponse = MessagingProto.DirectAvCallHoldUnholdAckResponse.newBuilder();
		directAvCallHoldUnholdAckResponse.setTransactionId(CallHelper.getTransactionId());
		directAvCallHoldUnholdAckResponse.setStatusCode(CommonProto.StatusCode.E_200_OK);
		directAvCallHoldUnholdAckResponse.setUserId(AppConstants.currentUserId);

		directAvCallHoldUnholdAckResponse.setCallId(_callid);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAvCallHoldUnholdAckResponse(directAvCallHoldUnholdAckResponse.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AV_CALL_HOLD_UNHOLD_ACK_RSP);
	}

	//audio video media on/off for call
	public ByteArrayOutputStream buildDirectAvCallMediaOnOffRequest(String _dest,MessagingProto.MediaType _mediaType,String _callid,boolean _enabled)
	{
		// The logs reuse hold-style labels, but the values are the media type and the enabled
		// flag.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		AppConstants.logger.info("mute destination:" + _dest);
		AppConstants.logger.info("mute calltype:" + _mediaType);
		AppConstants.logger.info("mute callid:" + _callid);
		AppConstants.logger.info("mute holdorunhold:" + _enabled);

		MessagingProto.DirectAvCallMediaOnOffRequest.Builder directAvCallMediaOnOffRequest = MessagingProto.DirectAvCallMediaOnOffRequest.newBuilder();
		directAvCallMediaOnOffRequest.setHeader(msg_rq_hdr.build());
		directAvCallMediaOnOffRequest.setDestination(_dest);
		directAvCallMediaOnOffRequest.setMediaType(_mediaType);
		directAvCallMediaOnOffRequest.setCallId(_callid);
		directAvCallMediaOnOffRequest.setEnabled(_enabled);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAvCallMediaOnOffRequest(directAvCallMediaOnOffRequest.build());

		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AV_CALL_MEDIA_ON_OFF_RQT);
	}

	public ByteArrayOutputStream buildDirectAvCallMediaOnOffResponse(String _callid)
	{
		// Acknowledges the media toggle by call id.
		MessagingProto.DirectAvCallMediaOnOffResponse.Builder directAvCallMediaOnOffResponse = MessagingProto.DirectAvCallMediaOnOffResponse.newBuilder();
		directAvCallMediaOnOffResponse.setTransactionId(CallHelper.getTransactionId());
		directAvCallMediaOnOffResponse.setStatusCode(CommonProto.StatusCode.E_200_OK);
		directAvCallMediaOnOffResponse.setUserId(AppConstants.currentUserId);

		directAvCallMediaOnOffResponse.setCallId(_callid);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAvCallMediaOnOffResponse(directAvCallMediaOnOffResponse.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AV_CALL_MEDIA_ON_OFF_RSP);
	}

	//audio video media on/off ack in call
	public ByteArrayOutputStream buildDirectAvCallMediaOnOffAckRequest(String _dest,MessagingProto.MediaType _mediaType,String _callid,boolean _enabled)
	{
		// The same fields as the media toggle request, framed as the ack type.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.DirectAvCallMediaOnOffAckRequest.Builder directAvCallMediaOnOffAckRequest = MessagingProto.DirectAvCallMediaOnOffAckRequest.newBuilder();
		directAvCallMediaOnOffAckRequest.setHeader(msg_rq_hdr.build());
		directAvCallMediaOnOffAckRequest.setDestination(_dest);
		directAvCallMediaOnOffAckRequest.setMediaType(_mediaType);
		directAvCallMediaOnOffAckRequest.setCallId(_callid);
		directAvCallMediaOnOffAckRequest.setEnabled(_enabled);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAvCallMediaOnOffAckRequest(directAvCallMediaOnOffAckRequest.build());

		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AV_CALL_MEDIA_ON_OFF_ACK_RQT);
	}

	public ByteArrayOutputStream buildDirectAvCallMediaOnOffAckResponse(String _callid)
	{
		// Acknowledges the media ack by call id.
		MessagingProto.DirectAvCallMediaOnOffAckResponse.Builder directAvCallMediaOnOffAckResponse = MessagingProto.DirectAvCallMediaOnOffAckResponse.newBuilder();
		directAvCallMediaOnOffAckResponse.setTransactionId(CallHelper.getTransactionId());
		directAvCallMediaOnOffAckResponse.setStatusCode(CommonProto.StatusCode.E_200_OK);
		directAvCallMediaOnOffAckResponse.setUserId(AppConstants.currentUserId);

		directAvCallMediaOnOffAckResponse.setCallId(_callid);

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setDirectAvCallMediaOnOffAckResponse(directAvCallMediaOnOffAckResponse.build());
		return encodePacket(envelope.build(), MessagingProto.MessageType.E_DIRECT_AV_CALL_MEDIA_ON_OFF_ACK_RSP);
	}
	
	//get stun turn request
	public ByteArrayOutputStream buildGetStunTurnRequest()
	{
		// The request carries only the header; the server list comes back in the reply.
		CommonProto.Header.Builder msg_rq_hdr = CommonProto.Header.newBuilder();
		msg_rq_hdr.setUserId(AppConstants.currentUserId);
		msg_rq_hdr.setClientName("iamlive-Android");
		msg_rq_hdr.setTransactionId(CallHelper.getTransactionId());

		MessagingProto.GetStunTurnRequest.Builder stunTurnRequest = MessagingProto.GetStunTurnRequest.newBuilder();
		stunTurnRequest.setHeader(msg_rq_hdr.build());

		MessagingProto.Envelope.Builder envelope = MessagingProto.Envelope.newBuilder();
		envelope.setAppType(1);
		envelope.setGetStunTurnRequest(stunTurnRequest.build());

		return encodePacket(envelope.build(), MessagingProto.MessageType.E_GET_STUN_TURN_RQT);
	}

	//10 byte header: protocol (3 for stream messages), message type, payload length, CRLF; then the payload
	ByteArrayOutputStream encodeStreamPacket(StreamingProto.StreamEnvelope envelope, StreamingProto.StreamMessageType messageType) {
		// Frames a stream envelope. ByteBuffer writes big-endian: a short 3, a short message type
		// number, an int payload length and CR LF. That is 2+2+4+2 = 10 bytes, followed by the
		// serialized envelope.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] msgByteArray = envelope.toByteArray();
			// The header buffer is sized exactly at 10 bytes, so adding another field would
			// overflow it unless the size grows too.
			ByteBuffer header = ByteBuffer.allocate(10);
			header.putShort((short) 3);
			header.putShort((short) messageType.getNumber());
			// The length counts only the payload, not the header. A 300-byte envelope gets length
			// 300, and the returned stream then holds 310 bytes.
			header.putInt(msgByteArray.length);
			// CR and LF are single bytes in the default charset, so the two bytes exactly fill the
			// last header slots.
			header.put("\r\n".getBytes());
			baos.write(header.array());
			baos.write(msgByteArray);
		} catch (Exception e) {
			// On any exception the stack trace is printed and the partly written stream is still
			// returned. Callers may get an empty stream or a header without its payload.
			e.printStackTrace();
		}
		return baos;
	}

	//10 byte header: protocol (0 for messaging), message type, payload length, CRLF; then the payload
	ByteArrayOutputStream encodePacket(MessagingProto.Envelope envelope, MessagingProto.MessageType messageType) {
		// The messaging variant of the frame. For a 300-byte envelope whose type number is 12, the
		// header bytes are 00 00, 00 0C, 00 00 01 2C, 0D 0A, followed by the payload, 310 bytes in
		// total.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] msgByteArray = envelope.toByteArray();
			ByteBuffer header = ByteBuffer.allocate(10);
			// Protocol id 0 marks messaging frames; encodeStreamPacket writes 3 in this slot.
			header.putShort((short) 0);
			header.putShort((short) messageType.getNumber());
			header.putInt(msgByteArray.length);
			header.put("\r\n".getBytes());
			baos.write(header.array());
			baos.write(msgByteArray);
		} catch (Exception e) {
			// As in the stream variant, a failure is printed and the possibly incomplete stream is
			// returned instead of throwing.
			e.printStackTrace();
		}
		return baos;
	}

	/**
	 * A wrapper that exposes a list only as Iterable, used by the add-number and app-contact
	 * builders. It keeps a reference to the caller's list rather than a copy, so the iterator sees
	 * the list as it is when protobuf reads it.
	 */
	private class IterableList<T> implements Iterable<T> {
		private List<T> items;

		public IterableList(List<T> items) {
			this.items = items;
		}

		@Override
		public Iterator<T> iterator() {
			return items.iterator();
		}
	}
}
