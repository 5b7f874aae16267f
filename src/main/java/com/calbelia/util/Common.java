package com.calbelia.util;

import com.calbelia.db.CallDatabase;

import java.io.File;

/**
 * Helpers shared by the profile and group code.
 */
public class Common {

	/**
	 * Deletes the picture file and the thumbnail file stored for an image id. The image row itself
	 * is left to the caller, which clears its columns. Nothing happens for an id with no files.
	 */
	public static void deleteImageFiles(String imageId) {
		// Both null and "" mean no image, so callers may pass an unset id.
		if (imageId == null || imageId.equals(""))
			return;
		delete(CallDatabase.getImageFilePath(imageId));
		delete(CallDatabase.getImageThumbnailFilePath(imageId));
	}

	private static void delete(String path) {
		// An empty path means no stored file. isFile skips folders and missing files, and the
		// result of delete is ignored.
		if (!path.equals("")) {
			File file = new File(path);
			if (file.isFile())
				file.delete();
		}
	}
}
