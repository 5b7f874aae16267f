package com.calbelia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers for the profile and chat file code.
 */
public class FileUtils {

	/**
	 * Copies source to destination, replacing an existing destination file. The destination's
	 * folder must exist.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		// Without REPLACE_EXISTING an existing destination would throw FileAlreadyExistsException;
		// a missing folder still throws NoSuchFileException.
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
