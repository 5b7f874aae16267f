package com.calbelia;

import com.calbelia.common.AppConstants;
import com.calbelia.core.CallSignaling;
import com.calbelia.protocol.MessagingProto;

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
	 * Sends a file as a chat message of the given type (4 photo, 5 video, 7 document, 8 audio).
	 * The upload of chat files to S3 is not written yet: nothing is sent and the result is false.
	 *
	 * @param destinationKind "Group" for a group, otherwise a user
	 */
	public boolean sendFile(String destination, String filePath, int fileType, String destinationKind) {
		AppConstants.logger.info("chat file transfer not available: " + filePath + " to " + destination);
		return false;
	}
}
