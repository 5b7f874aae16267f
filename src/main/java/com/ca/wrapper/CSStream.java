/*
 * Runs live-stream sessions through one CallHelper instance. Starting or joining a stream builds
 * new local renderer views and calls startCall with the call type "stream". Ending, muting,
 * speaker, camera, chat and viewer paging map to the matching CallHelper methods with the same
 * "stream" type. Every method logs exceptions through CallHelper.logException, and the boolean
 * methods return true only when the call did not throw. The class is package-private and all of
 * its methods are private.
 */
package com.ca.wrapper;

import android.content.Intent;
import android.os.Build;

import com.ca.views.CSPercentFrameLayout;
import com.ca.views.CSSurfaceViewRenderer;
import com.calbelia.core.CallHelper;
import com.calbelia.services.CACommonService;

import java.util.ArrayList;

 class CSStream {
	 private CallHelper IAmLiveCoreObj = new CallHelper();

	/**
	 * Screen capture is requested only when media projection result data is present and the device
	 * runs API 21 or later. Otherwise the same startCall goes out with the capture flag false and
	 * no data. The local renderer views are built here from the service's application context
	 * rather than passed in.
	 */
	private void initiateStream(final String streamId, final Intent mediaProjectionPermissionResultData,
								 final ArrayList<String> usersNumbers, final ArrayList<String> groupMembers,
								final ArrayList<String> reusePCs, final CSSurfaceViewRenderer vRemoteSurfaceView,
								final CSPercentFrameLayout remoteRenderLayout) {
		try {
			final CSSurfaceViewRenderer vLocalSurfaceView = new CSSurfaceViewRenderer(CACommonService.appContext);

			CSPercentFrameLayout localRenderLayout = new CSPercentFrameLayout(CACommonService.appContext);

			/*
             * INITIATE/JOIN STREAM
             */
			if(mediaProjectionPermissionResultData!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				IAmLiveCoreObj.startCall(
						true,
						"number",
						"stream",
						"sdp",
						"callid",
                        vRemoteSurfaceView, vLocalSurfaceView,
                        remoteRenderLayout, localRenderLayout, null, usersNumbers, groupMembers, reusePCs, streamId,
						true, mediaProjectionPermissionResultData,"","","");
			} else {
				IAmLiveCoreObj.startCall(
						true,
						"number",
						"stream",
						"sdp",
						"callid",
                        vRemoteSurfaceView, vLocalSurfaceView,
                        remoteRenderLayout, localRenderLayout, null, usersNumbers, groupMembers, reusePCs, streamId,
						false, null,"","","");
			}
		} catch (Exception e) {
			CallHelper.logException(e);
		}
	}

	private void joinStream(String streamId, CSSurfaceViewRenderer mSurfaceView, CSPercentFrameLayout dummyrenderer){
		try {
			CSSurfaceViewRenderer vLocalSurfaceView = new CSSurfaceViewRenderer(CACommonService.appContext);

			CSPercentFrameLayout localRenderLayout = new CSPercentFrameLayout(CACommonService.appContext);

			// Joining passes false as the first argument and puts the stream ID where
			// initiateStream puts "callid". The new view takes the first renderer slot and the
			// caller's mSurfaceView the second, the reverse of initiateStream, and the member and
			// reuse lists are null.
			IAmLiveCoreObj.startCall(false, "", "stream", "", streamId,
					vLocalSurfaceView,mSurfaceView,
					localRenderLayout, dummyrenderer, null, null, null, null, null, false, null,"","","");
		} catch (Exception e) {
			CallHelper.logException(e);
		}
	}

	private void exitStream(){
		try{
			// exitStream sends an empty stream ID, while endStream below passes the real one.
			IAmLiveCoreObj.endCall("stream", "", "",0,"");
		}catch (Exception e) {
			CallHelper.logException(e);
		}
	}

	private void endStream(String streamId){
		try{
			IAmLiveCoreObj.endCall("stream","",streamId,0,"");
		}catch (Exception e) {
			CallHelper.logException(e);
		}
	}

	/**
	 * true means only that muteAudio did not throw, not that the mute took effect; the other
	 * boolean methods below work the same way.
	 */
	private boolean muteAudioInStream(boolean mutestatus, String streamID){
		try{
			IAmLiveCoreObj.muteAudio("stream", mutestatus, streamID, false);
			return true;
		}catch (Exception e) {
			CallHelper.logException(e);
		}
		return false;
	}

	private boolean muteVideoInStream(boolean mutestatus, String streamID){
		try{
			IAmLiveCoreObj.muteVideo("stream", mutestatus, streamID, false);
			return true;
		}catch (Exception e) {
			CallHelper.logException(e);
		}
		return false;
	}

	private boolean enableSpeakerInStream(boolean speakerenable,String streamID){
		try{
			IAmLiveCoreObj.enableSpeaker("stream", speakerenable, streamID);
			return true;
		}catch (Exception e) {
			CallHelper.logException(e);
		}
		return false;
	}

	private boolean toggleCameraInStream(String streamID){
		try{
			IAmLiveCoreObj.toggleCamera("stream", streamID);
			return true;
		}catch (Exception e) {
			CallHelper.logException(e);
		}
		return false;
	}

	private void sendChatInStream(String streamID, String payload){
		try{
			IAmLiveCoreObj.sendChat(streamID, payload);
		}catch (Exception e) {
			CallHelper.logException(e);
		}
	}

	/**
	 * The page number and page size pass through unchanged, with no bounds check here.
	 */
	private void getstreamViewingUsers(String streamID,int pageno,int pagesize){
		try{
			IAmLiveCoreObj.getViewingUsers(streamID,pageno,pagesize);
		}catch (Exception e) {
			CallHelper.logException(e);
		}
	}
}
