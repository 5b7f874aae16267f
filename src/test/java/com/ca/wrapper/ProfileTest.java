/*
 * Tests profile editing through CSClient against the stub server, with profile photos held by an
 * S3Server in one bucket. setUp starts the stub server and connects the client to the port that
 * start returns, adds two activated accounts, starts S3 and subscribes two lists to the upload and
 * download success events; tearDown closes the session and stops S3. Each test logs in first, then
 * drives the client and uses await to poll until the server's kept profile, the self profile
 * cursor or the stored photo files reach the expected state. Small helpers read the first row of a
 * cursor, the server's copy of a profile and a stored picture's bytes.
 */
package com.ca.wrapper;

import static com.ca.wrapper.Await.await;
import static com.ca.wrapper.Helpers.file;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;


import com.ca.Utils.CSEvents;
import com.ca.dao.CSContact;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.CommonProto.UserProfile;
import com.calbelia.stubserver.StubServer;

import org.jclouds.blobstore.BlobStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Profiles through CSClient against the server stand-in, photos in S3Proxy. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private static final String USER = "+15550001";
	private static final String FRIEND = "+15550002";
	private static final String BUCKET = "profiles";
	/**
	 * Compared byte for byte with what S3 received and with the file the client stores.
	 */
	private static final byte[] PHOTO = "my photo".getBytes(StandardCharsets.UTF_8);

	private StubServer server;
	private int port;
	private S3Server s3;
	private final CSClient client = new CSClient();
	/**
	 * Filled through Session.listen; a copy-on-write list, since await reads it while events are
	 * added.
	 */
	private final List<Intent> uploadEvents = new CopyOnWriteArrayList<>();
	private final List<Intent> downloadEvents = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new StubServer(0);
		port = server.start();
		server.accounts().addActivated(USER, "secret");
		server.accounts().addActivated(FRIEND, "other");

		// Tests also put blobs straight into BUCKET, so it must match the bucket the client
		// downloads from.
		s3 = new S3Server(BUCKET);

		Session.listen(CSEvents.CSPROFILE_UPLOADSUCCESS, uploadEvents);
		Session.listen(CSEvents.CSPROFILE_DOWNLOADSUCCESS, downloadEvents);
	}

	@After
	public void tearDown() throws Exception {
		Session.close(server);
		s3.stop();
	}

	private void connectAndLogin() throws Exception {
		Session.connect(client, port);
		Session.login(client, USER);
	}

	/** A column of the first row ("" for none), the cursor closed. */
	private static String first(Cursor c, String column) {
		try {
			// An empty cursor gives "", so pollers can call equals on the result without a null
			// check.
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : "";
		} finally {
			c.close();
		}
	}

	private static String self(String column) {
		return first(CSDataProvider.getSelfProfileCursor(), column);
	}

	private UserProfile kept(String user) {
		return server.accounts().get(user).profile();
	}

	/** The stored picture of an image id, or null while there is none. */
	private static byte[] storedPhoto(String imageId) {
		try {
			String path = CSDataProvider.getImageFilePath(imageId);
			// getImageFilePath gives "" when no image is recorded, and a recorded path may not
			// have its file yet; both give null, so await keeps polling until the file is written.
			return path.equals("") || !new File(path).isFile() ? null : Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	@Test
	public void setGetAndDeleteProfilePhotos() throws Exception {
		connectAndLogin();

		// a new photo goes to S3 and its id with the profile to the server
		File photo = file("photo.jpg", PHOTO);
		client.setProfile("Ann", "Hello", photo.getAbsolutePath());
		// The client uploads on its own; the success event's extras are the only place the test
		// learns the new image id.
		await(() -> !uploadEvents.isEmpty());
		Intent uploadedEvent = uploadEvents.get(0);
		String imageId = uploadedEvent.getStringExtra("imageid");
		assertEquals("contact", uploadedEvent.getStringExtra("profiletype"));
		assertEquals(photo.getAbsolutePath(), uploadedEvent.getStringExtra("filepath"));
		assertArrayEquals(PHOTO, s3.uploaded.get(imageId));
		// The server takes the first argument as first name and the second as last name.
		await(() -> kept(USER).getProfilePic().equals(imageId));
		assertEquals("Ann", kept(USER).getFirstName());
		assertEquals("Hello", kept(USER).getLastName());
		await(() -> self("sProfilePicId").equals(imageId) && self("sUserName").equals("Ann"));
		await(() -> storedPhoto(imageId) != null);
		assertArrayEquals(PHOTO, storedPhoto(imageId));
		// Storing the photo also writes a thumbnail beside it.
		assertTrue(new File(CSDataProvider.getImageThumbnailFilePath(imageId)).isFile());

		// the stored photo again: nothing is uploaded, the profile keeps its id
		client.setProfile("Ann B", "Busy", CSDataProvider.getImageFilePath(imageId));
		await(() -> kept(USER).getFirstName().equals("Ann B"));
		assertEquals(imageId, kept(USER).getProfilePic());
		// Both counts still reflect only the first step's upload.
		assertEquals(1, s3.uploaded.size());
		assertEquals(1, uploadEvents.size());

		// profiles whose photos are not stored here yet: the photos are downloaded
		byte[] friendPhoto = "friend photo".getBytes(StandardCharsets.UTF_8);
		byte[] otherDevicePhoto = "set on another device".getBytes(StandardCharsets.UTF_8);
		BlobStore store = s3.blobs.getBlobStore();
		// Blobs placed directly in the bucket, so the client can only obtain them by downloading.
		store.putBlob(BUCKET, store.blobBuilder("friend-pic").payload(friendPhoto).build());
		store.putBlob(BUCKET, store.blobBuilder("self-pic").payload(otherDevicePhoto).build());
		// Both profiles are changed on the server alone; the client sees them only through the
		// fetches below.
		server.accounts().get(FRIEND).setProfile(UserProfile.newBuilder().setFirstName("Bob").setLastName("Away")
				.setProfilePic("friend-pic").build());
		server.accounts().get(USER).setProfile(UserProfile.newBuilder().setFirstName("Ann C").setLastName("Out")
				.setProfilePic("self-pic").build());
		ArrayList<CSContact> contacts = new ArrayList<>();
		contacts.add(new CSContact(FRIEND, "Bobby", 0, "1"));
		// The contact row must exist so that the friend's profile can update it (checked below).
		assertTrue(client.addContacts(contacts));

		assertTrue(client.getSelfProfile());
		assertTrue(client.getProfile(FRIEND));
		// One download per photo: the friend's and the user's own.
		await(() -> downloadEvents.size() == 2);
		await(() -> storedPhoto("friend-pic") != null && storedPhoto("self-pic") != null);
		assertArrayEquals(friendPhoto, storedPhoto("friend-pic"));
		assertArrayEquals(otherDevicePhoto, storedPhoto("self-pic"));
		// The server's last name becomes the presence status message, e.g. "Out" in
		// sPresenceStatusMsg.
		assertEquals("Ann C", self("sUserName"));
		assertEquals("Out", self("sPresenceStatusMsg"));
		assertEquals("self-pic", self("sProfilePicId"));
		assertEquals("Away", first(CSDataProvider.getProfileCursorByFilter("sUserId", FRIEND), "sPresenceStatusMsg"));
		// The server's first name "Bob" replaces the "Bobby" the contact was added with.
		assertEquals("Bob", first(CSDataProvider.getContactCursorByNumber(FRIEND), "contactsusername"));
		assertEquals("friend-pic", first(CSDataProvider.getContactCursorByNumber(FRIEND), "contactspicid"));

		// deleting the photo clears the stored picture and re-sends the profile without one
		File selfPhoto = new File(CSDataProvider.getImageFilePath("self-pic"));
		client.deleteProfilePhoto();
		// Checked without await: the file is gone by the time deleteProfilePhoto returns, while
		// the server update below still needs polling.
		assertFalse(selfPhoto.exists());
		assertEquals("", CSDataProvider.getImageFilePath("self-pic"));
		await(() -> kept(USER).getProfilePic().equals(""));
		assertEquals("Ann C", kept(USER).getFirstName());
		assertEquals("Out", kept(USER).getLastName());
		await(() -> self("sProfilePicId").equals(""));
		assertEquals(1, s3.uploaded.size());
	}

	/** The rule setProfile rests on: only a photo other than the stored one is uploaded. */
	@Test
	public void onlyAChangedPhotoIsUploaded() throws Exception {
		connectAndLogin();
		File stored = file("stored.jpg", PHOTO);
		// Records "old-pic" as stored at stored.jpg and makes it the self profile's picture, so
		// that setProfile can match that path.
		CallDatabase.saveImage("old-pic", new byte[0], true, stored.getAbsolutePath(), "");
		CallDatabase.saveProfile(USER, "Ann", "Hello", "old-pic", true);

		client.setProfile("Same", "", stored.getAbsolutePath());
		await(() -> kept(USER).getFirstName().equals("Same"));
		assertEquals("old-pic", kept(USER).getProfilePic());
		assertTrue(s3.uploaded.isEmpty());

		// the same picture under another path counts as a new photo
		client.setProfile("Changed", "", file("copy.jpg", PHOTO).getAbsolutePath());
		await(() -> kept(USER).getFirstName().equals("Changed"));
		// The id is whatever the client chose for the upload; it is only known from the server's
		// copy.
		String newId = kept(USER).getProfilePic();
		assertNotEquals("old-pic", newId);
		assertArrayEquals(PHOTO, s3.uploaded.get(newId));
		assertEquals(1, s3.uploaded.size());
	}
}
