package com.calbelia;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.calbelia.common.AppConstants;
import com.calbelia.core.CallHelper;
import com.calbelia.core.CallSignaling;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.RequestEncoder;
import com.calbelia.sync.ProfileImageTransfer;
import com.calbelia.sync.ServerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

/**
 * Sends what CSChat hands over as attachments: locations, and the files of the photo, video,
 * document and audio messages.
 */
public class FileTransferUtils {

	/**
	 * Sends a location as a chat message of type E_LOCATION whose content is the location's JSON
	 * ({"lat", "lon", "address"}); CallHelper.getLocationFromChatId reads it back from the stored
	 * row. No map picture is made, so latitude, longitude and the file and thumbnail names are not
	 * used beyond the JSON.
	 *
	 * @param destinationKind "Group" for a group, otherwise a user
	 */
	public boolean sendLocation(String destination, String locationJson, Double lat, Double lon, String destinationKind,
			String fileName, String thumbnailName) {
		int type = MessagingProto.ChatMessageType.E_LOCATION.getNumber();
		if (destinationKind.equals("Group"))
			return new CallSignaling().sendGroupMessage(destination, locationJson, type);
		return new CallSignaling().sendContactMessage(destination, locationJson, type);
	}

	/**
	 * Sends a file as a chat message of the given type (4 photo, 5 video, 7 document, 8 audio):
	 * the file goes to S3 under a new key through TransferUtility, and the message, whose content
	 * is that key, is sent once the upload completes. The message is built first, which stores the
	 * sent row (status 0, the key as its message, the file as its upload path), so that the row
	 * records the transfer id that pause, resume and cancel go through; a canceled upload (its row
	 * no longer holding the id) sends nothing.
	 *
	 * @param destinationKind "Group" for a group, otherwise a user
	 * @return whether the upload started
	 */
	public boolean sendFile(String destination, String filePath, int fileType, String destinationKind) {
		try {
			MessagingProto.ChatMessageType type = MessagingProto.ChatMessageType.forNumber(fileType);
			if (type == null)
				return false;
			File file = new File(filePath);
			String chatId = UUID.randomUUID().toString();
			String fileKey = UUID.randomUUID() + "_" + file.getName();
			RequestEncoder encoder = new RequestEncoder();
			ByteArrayOutputStream message = destinationKind.equals("Group")
					? encoder.buildGroupChatRequest(chatId, destination, fileKey, CallHelper.getClientTime(), type, filePath, "", "", "")
					: encoder.buildChatRequest(chatId, destination, fileKey, CallHelper.getClientTime(), type, filePath, "", "", "");
			// the listener waits on this lock until the row records the transfer id, should the upload end first
			Object idRecorded = new Object();
			synchronized (idRecorded) {
				TransferObserver upload = ProfileImageTransfer.getTransferUtility().upload(ProfileImageTransfer.getBucket(),
						fileKey, file, new ObjectMetadata(), null, new TransferListener() {
							@Override
							public void onStateChanged(int id, TransferState state) {
								if (state != TransferState.COMPLETED)
									return;
								synchronized (idRecorded) {
									if (CallHelper.chatTransferId(chatId) != id)
										return;
								}
								new ServerConnection().sendRequest(message);
							}

							@Override
							public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
							}

							@Override
							public void onError(int id, Exception e) {
								AppConstants.logger.info("chat file upload " + id + " failed: " + e);
							}
						});
				CallDatabase.updateChatInt(chatId, "chatfiletransferid", upload.getId());
			}
			return true;
		} catch (Exception e) {
			CallHelper.logException(e);
			return false;
		}
	}
}
