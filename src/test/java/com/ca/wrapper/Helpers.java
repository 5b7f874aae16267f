package com.ca.wrapper;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Small helpers several tests share. */
final class Helpers {

	private Helpers() {
	}

	/** The number of rows of the cursor, which it closes. */
	static int count(Cursor c) {
		// The cursor is closed in finally, so it is closed even when getCount throws; callers must
		// not use it afterwards.
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** A file with that name and content in the app's cache folder. */
	static File file(String name, byte[] content) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), content);
		return file;
	}
}
