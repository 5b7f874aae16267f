/*
 * End-to-end Robolectric tests of CSGroups. Each test runs against a StubServer on a free port,
 * with one activated account and an S3Server bucket for pictures, and a CSClient logged in as
 * USER. A test drives group operations and then polls with await until the results show up in four
 * places: the server's live Groups objects, S3 uploads, the local tables read through
 * CSDataProvider, and activity texts in the group's chat. A Peer logged in as FRIEND reads the
 * requests the server forwards and sends its own. Upload broadcasts collect in uploadEvents and
 * group notifications collect in GroupReceiver.RECEIVED, which setUp clears.
 */
package com.ca.wrapper;

import static com.ca.wrapper.Await.await;
import static com.ca.wrapper.Helpers.file;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;


import com.ca.Utils.CSEvents;
import com.ca.Utils.CSExplicitEvents;
import com.ca.dao.CSContact;
import com.ca.dao.CSExplicitEventReceivers;
import com.calbelia.call.CallState;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;
import com.calbelia.stubserver.Groups;
import com.calbelia.stubserver.StubServer;

import org.jclouds.blobstore.BlobStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Groups through CSGroups against the server stand-in, pictures in S3Proxy. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	/**
	 * USER is the logged-in account and FRIEND is the number the Peer uses.
	 */
	private static final String USER = "+15550001";
	private static final String FRIEND = "+15550002";
	/**
	 * Uploads and the pictures placed directly with putBlob both go into this bucket.
	 */
	private static final String BUCKET = "profiles";
	private static final byte[] PHOTO = "group photo".getBytes(StandardCharsets.UTF_8);

	private StubServer server;
	private int port;
	private S3Server s3;
	private Peer peer;
	/**
	 * JUnit creates a fresh test instance per test, so each test gets its own client and CSGroups.
	 */
	private final CSClient client = new CSClient();
	private final CSGroups groups = new CSGroups();
	/**
	 * A CopyOnWriteArrayList lets the test thread poll this list while events are appended to it
	 * elsewhere.
	 */
	private final List<Intent> uploadEvents = new CopyOnWriteArrayList<>();

	/** The app's receiver of the CSGroupNotificationReceiver event. */
	public static class GroupReceiver extends BroadcastReceiver {
		static final List<Intent> RECEIVED = new CopyOnWriteArrayList<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			RECEIVED.add(intent);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server choose a free port, and start returns the chosen port.
		server = new StubServer(0);
		port = server.start();
		server.accounts().addActivated(USER, "secret");

		s3 = new S3Server(BUCKET);

		Session.listen(CSEvents.CSPROFILE_UPLOADSUCCESS, uploadEvents);
		GroupReceiver.RECEIVED.clear();
		// This registration catches group notifications sent under the CSGroupNotificationReceiver
		// action.
		RuntimeEnvironment.getApplication().registerReceiver(new GroupReceiver(),
				new IntentFilter(CSExplicitEvents.CSGroupNotificationReceiver));
	}

	@After
	public void tearDown() throws Exception {
		// Only some tests create a peer.
		if (peer != null)
			peer.close();
		Session.close(server);
		s3.stop();
	}

	/**
	 * Group activity texts are turned on because most assertions read them; memberTexts shows that
	 * none are written while the setting is off.
	 */
	private void loggedIn() throws Exception {
		Session.connect(client, port);
		Session.login(client, USER);
		assertTrue(client.enableGroupActivityinChat(true));
	}

	/** A column of every row, the cursor closed. */
	private static List<String> column(Cursor c, String column) {
		List<String> values = new ArrayList<>();
		try {
			while (c.moveToNext())
				values.add(c.getString(c.getColumnIndexOrThrow(column)));
		} finally {
			c.close();
		}
		return values;
	}

	/**
	 * Returns the first row's value, or null when the group has no row; the tests use null to mean
	 * the row is gone.
	 */
	private static String group(String groupId, String column) {
		List<String> values = column(CSDataProvider.getGroupsCursorByFilter("group_id", groupId), column);
		return values.isEmpty() ? null : values.get(0);
	}

	/** The group's member rows: number to isadmin. */
	private static Map<String, String> members(String groupId) {
		Map<String, String> members = new HashMap<>();
		Cursor c = CSDataProvider.getGroupContactsCursorByFilter("group_id", groupId);
		try {
			while (c.moveToNext())
				members.put(c.getString(c.getColumnIndexOrThrow("contact_number")), c.getString(c.getColumnIndexOrThrow("isadmin")));
		} finally {
			c.close();
		}
		return members;
	}

	/** The activity texts in the group's chat, oldest first. */
	private static List<String> activity(String groupId) {
		List<String> texts = new ArrayList<>();
		Cursor c = CSDataProvider.getChatCursorByFilter("destination_groupid", groupId);
		try {
			// Messages of other types in the group's chat are skipped.
			while (c.moveToNext())
				if (c.getInt(c.getColumnIndexOrThrow("message_type")) == MessagingProto.ChatMessageType.E_ACTIVITY.getNumber())
					texts.add(c.getString(c.getColumnIndexOrThrow("message")));
		} finally {
			c.close();
		}
		return texts;
	}

	private static boolean blocked(String groupId) {
		// A blocked group is stored with its group id in the blocked_number column.
		return !column(CSDataProvider.getBlockedNumbersCursorByFilter("blocked_number", groupId), "blocked_number").isEmpty();
	}

	private static void forget(String groupId) {
		// Only local rows are removed, both the group and its members; the server keeps the group,
		// so a later pull can refill them.
		CSDataProvider.deleteGroup(groupId);
		CSDataProvider.deleteGroupContacts(groupId);
	}

	@Test
	public void groupsThroughTheServer() throws Exception {
		loggedIn();
		assertTrue(client.registerExplicitEventReceivers(new CSExplicitEventReceivers("", "", "", GroupReceiver.class.getName(), "")));

		// create with a photo: uploaded to S3, the row with the server's id, the creator its admin
		File photo = file("group.jpg", PHOTO);
		groups.createGroup("Team", "Our team", photo.getAbsolutePath());
		// The upload runs asynchronously, so the test waits for its success broadcast; the imageid
		// extra is the S3 key.
		await(() -> !uploadEvents.isEmpty());
		String imageId = uploadEvents.get(0).getStringExtra("imageid");
		assertEquals("creategroup", uploadEvents.get(0).getStringExtra("profiletype"));
		assertArrayEquals(PHOTO, s3.uploaded.get(imageId));
		await(() -> !column(CSDataProvider.getGroupsCursor(), "group_id").isEmpty());
		String gid = column(CSDataProvider.getGroupsCursor(), "group_id").get(0);
		// kept is the server's live object, so later awaits can poll its name() and picture() as
		// changes arrive.
		Groups.Group kept = server.groups().get(gid);
		assertEquals("Team", kept.name());
		assertEquals(imageId, kept.picture());
		assertEquals("Team", group(gid, "group_name"));
		assertEquals(imageId, group(gid, "group_profile_pic"));
		// The description reaches the local row separately from the name, so it is awaited rather
		// than checked once.
		await(() -> "Our team".equals(group(gid, "group_dec")));
		// The creator is the sole member and an admin.
		assertEquals(Collections.singletonMap(USER, "1"), members(gid));
		// getImageFilePath returns "" until the picture is stored locally.
		await(() -> !CSDataProvider.getImageFilePath(imageId).equals(""));

		// a new name and picture: the picture uploaded, the change texts in the group's chat
		File photo2 = file("group2.jpg", "second".getBytes(StandardCharsets.UTF_8));
		groups.updateGroupInfo("Team B", "Our team", photo2.getAbsolutePath(), gid);
		await(() -> kept.name().equals("Team B") && !kept.picture().equals(imageId));
		String imageId2 = kept.picture();
		assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), s3.uploaded.get(imageId2));
		await(() -> imageId2.equals(group(gid, "group_profile_pic")) && "Team B".equals(group(gid, "group_name")));
		// One text is written for the name change and one for the picture change.
		await(() -> activity(gid).size() == 2);
		assertEquals(Arrays.asList("Group name updated from 'Team' to 'Team B'", "Group profile pic updated"), activity(gid));

		// the photo deleted
		groups.deleteGroupPhoto(gid);
		await(() -> kept.picture().equals("") && activity(gid).size() == 3);
		assertEquals("Group profile pic removed", activity(gid).get(2));
		assertEquals("", group(gid, "group_profile_pic"));
		assertEquals("Team B", kept.name());

		// a member and an admin added and removed; the peer is told each time
		peer = new Peer(server, FRIEND, "other").login();
		groups.addMembersToGroup(gid, Collections.singletonList(FRIEND));
		// The server's notification lists the members in order: the creator first, then FRIEND.
		MessagingProto.GroupNotificationRequest added = peer.next(MessageType.E_USER_ADDED_TO_GROUP_RQT).getGroupNotificationRequest();
		assertEquals(gid, added.getGroupId());
		assertEquals(Arrays.asList(USER, FRIEND), added.getGroup().getMembersList());
		// A newly added member starts with isadmin "0".
		await(() -> "0".equals(members(gid).get(FRIEND)));
		await(() -> activity(gid).contains(FRIEND + " is added to group"));
		groups.addAdminsToGroup(gid, Collections.singletonList(FRIEND));
		assertEquals(Arrays.asList(USER, FRIEND),
				peer.next(MessageType.E_ADMIN_ADDED_TO_GROUP_RQT).getGroupNotificationRequest().getGroup().getAdminsList());
		await(() -> "1".equals(members(gid).get(FRIEND)));
		groups.deleteAdminFromGroup(gid, FRIEND);
		peer.next(MessageType.E_ADMIN_DELETED_TO_GROUP_RQT);
		await(() -> "0".equals(members(gid).get(FRIEND)));
		assertEquals(Collections.singleton(USER), kept.admins());
		groups.deleteMemberFromGroup(gid, FRIEND);
		// The removal notification carries no group.
		assertFalse(peer.next(MessageType.E_USER_DELETED_TO_GROUP_RQT).getGroupNotificationRequest().hasGroup());
		await(() -> !members(gid).containsKey(FRIEND));
		await(() -> activity(gid).contains(FRIEND + " is removed from group"));

		// added to the peer's group: stored and announced; a change by this non-admin is refused
		Groups.Group theirs = server.groups().create(FRIEND, "Peers", "");
		peer.send(MessageType.E_ADD_USERS_TO_GROUP_RQT, MessagingProto.Envelope.newBuilder().setAddUsersToGroupRequest(
				MessagingProto.AddUsersToGroupRequest.newBuilder().setHeader(peer.header()).setGroupId(theirs.id).addUserIds(USER)));
		await(() -> "Peers".equals(group(theirs.id, "group_name")) && "0".equals(members(theirs.id).get(USER)));
		// Exactly one notification is expected. It carries the group id and the number that did
		// the adding.
		await(() -> GroupReceiver.RECEIVED.size() == 1);
		assertEquals(theirs.id, GroupReceiver.RECEIVED.get(0).getStringExtra("groupid"));
		assertEquals(FRIEND, GroupReceiver.RECEIVED.get(0).getStringExtra("number"));
		groups.updateGroupInfo("Mine now", "", "", theirs.id);
		groups.addMembersToGroup(theirs.id, Collections.singletonList("+15550009"));
		// USER is not an admin of this group, so the update and the add are both refused. The pull
		// is sent after them, so its answer means both refusals have been handled.
		groups.pullGroupDetails(theirs.id); // answered after the two refusals
		await(() -> AppConstants.pendingGroupChangeAlerts.isEmpty() && CallState.groupStatusUpdates.isEmpty());
		// Once both queues are empty, the short sleep gives any late write time to appear before
		// the test checks that nothing changed.
		Thread.sleep(300);
		assertEquals("Peers", theirs.name());
		assertEquals(2, theirs.members().size());
		assertEquals("Peers", group(theirs.id, "group_name"));
		assertEquals(2, members(theirs.id).size());
		// The refused changes leave no activity texts.
		assertTrue(activity(theirs.id).isEmpty());

		// exit the peer's group
		groups.exitFromGroup(theirs.id);
		assertEquals(USER, peer.next(MessageType.E_USER_EXITED_TO_GROUP_RQT).getGroupNotificationRequest().getUserIds(0));
		await(() -> group(theirs.id, "group_id") == null && members(theirs.id).isEmpty());
		// On the server, only FRIEND remains a member.
		assertEquals(Collections.singleton(FRIEND), theirs.members());

		// block and unblock
		groups.blockGroup(gid);
		await(() -> blocked(gid));
		// The block is stored both locally and in the server's blocked set for USER.
		assertTrue(server.groups().blocked(USER).contains(gid));
		groups.unBlockGroup(gid);
		await(() -> !blocked(gid));
		assertFalse(server.groups().blocked(USER).contains(gid));

		// pulled details and the group list refill the tables
		forget(gid);
		groups.pullGroupDetails(gid);
		await(() -> "Team B".equals(group(gid, "group_name")) && Collections.singletonMap(USER, "1").equals(members(gid)));
		BlobStore store = s3.blobs.getBlobStore();
		// pic-2 is put in the bucket first, so the download for the second group finds content.
		store.putBlob(BUCKET, store.blobBuilder("pic-2").payload(PHOTO).build());
		Groups.Group second = server.groups().create(USER, "Second", "pic-2");
		// Forgetting gid again means pullMyGroupsList has to recreate both groups' rows.
		forget(gid);
		assertTrue(groups.pullMyGroupsList());
		await(() -> group(gid, "group_name") != null && "pic-2".equals(group(second.id, "group_profile_pic"))
				&& Collections.singletonMap(USER, "1").equals(members(second.id)));
		// its picture is fetched (a download still running when a test ends would hold up the next one's)
		await(() -> new File(CSDataProvider.getImageFilePath("pic-2")).isFile());

		// deleted
		groups.deleteGroup(gid);
		await(() -> group(gid, "group_id") == null && members(gid).isEmpty());
		assertNull(server.groups().get(gid));
		// The "Group deleted" text stays in the chat even though the group and member rows are
		// gone.
		await(() -> activity(gid).contains("Group deleted"));
	}

	/** The picture of a group another member made is downloaded. */
	@Test
	public void anotherMembersGroupPictureIsDownloaded() throws Exception {
		loggedIn();
		peer = new Peer(server, FRIEND, "other").login();
		BlobStore store = s3.blobs.getBlobStore();
		// The picture exists in the bucket before the group is created under FRIEND. Being added
		// to the group is what leads to it being fetched.
		store.putBlob(BUCKET, store.blobBuilder("their-pic").payload(PHOTO).build());
		Groups.Group theirs = server.groups().create(FRIEND, "Peers", "their-pic");
		peer.send(MessageType.E_ADD_USERS_TO_GROUP_RQT, MessagingProto.Envelope.newBuilder().setAddUsersToGroupRequest(
				MessagingProto.AddUsersToGroupRequest.newBuilder().setHeader(peer.header()).setGroupId(theirs.id).addUserIds(USER)));
		await(() -> new File(CSDataProvider.getImageFilePath("their-pic")).isFile());
		// The stored file must hold exactly the bytes uploaded to the bucket.
		assertArrayEquals(PHOTO, Files.readAllBytes(new File(CSDataProvider.getImageFilePath("their-pic")).toPath()));
	}

	/** Two groups created before either reply keep their own descriptions. */
	@Test
	public void quickCreatesKeepTheirDescriptions() throws Exception {
		loggedIn();
		// Both creates are sent before either reply arrives. Each description must still land on
		// the row with the matching name; if replies were paired with the wrong request, the two
		// descriptions would be swapped.
		groups.createGroup("Dog Walkers", "Walks at eight", "");
		groups.createGroup("Book Club", "A book a month", "");
		await(() -> column(CSDataProvider.getGroupsCursorByFilter("group_name", "Dog Walkers"), "group_dec").contains("Walks at eight")
				&& column(CSDataProvider.getGroupsCursorByFilter("group_name", "Book Club"), "group_dec").contains("A book a month"));
	}

	/** updateGroupInfo's picture rules: the stored picture's file path against the new path. */
	@Test
	public void pictureChangeRules() throws Exception {
		loggedIn();
		File stored = file("stored.jpg", PHOTO);
		Groups.Group kept = server.groups().create(USER, "G", "old-pic");
		// The image row links old-pic to the stored file, which is what updateGroupInfo compares
		// the new path against.
		CallDatabase.saveImage("old-pic", new byte[0], true, stored.getAbsolutePath(), "");
		CallDatabase.saveGroup(kept.id, "G", "old-pic");
		CallDatabase.updateGroupByFilter(kept.id, "group_dec", "about");

		// the stored path: nothing uploaded, the picture kept, only the description text
		groups.updateGroupInfo("G", "new about", stored.getAbsolutePath(), kept.id);
		await(() -> "new about".equals(group(kept.id, "group_dec")) && activity(kept.id).size() == 1);
		assertEquals("old-pic", kept.picture());
		assertEquals(Collections.singletonList("Group status updated from 'about' to 'new about'"), activity(kept.id));
		// Giving the same path must upload nothing.
		assertTrue(s3.uploaded.isEmpty());

		// another path: uploaded, "updated"
		groups.updateGroupInfo("G", "new about", file("other.jpg", PHOTO).getAbsolutePath(), kept.id);
		await(() -> activity(kept.id).size() == 2);
		assertEquals("Group profile pic updated", activity(kept.id).get(1));
		assertNotEquals("old-pic", kept.picture());
		assertEquals(1, s3.uploaded.size());

		// none: the stored picture's file and row cleared, "removed"
		CallDatabase.saveGroup(kept.id, "G", "old-pic");
		groups.updateGroupInfo("G", "new about", "", kept.id);
		await(() -> activity(kept.id).size() == 3);
		assertEquals("Group profile pic removed", activity(kept.id).get(2));
		// Removing the picture deletes the stored file and clears its image row.
		assertFalse(stored.exists());
		assertEquals("", CSDataProvider.getImageFilePath("old-pic"));
		assertEquals("", kept.picture());

		// a picture where none is stored: "added"
		groups.updateGroupInfo("G", "new about", file("new.jpg", PHOTO).getAbsolutePath(), kept.id);
		await(() -> activity(kept.id).size() == 4);
		assertEquals("Group profile pic added", activity(kept.id).get(3));
		// A second upload makes two in total.
		assertEquals(2, s3.uploaded.size());
	}

	/** The member texts: "You" for this user, else the contact's name, else the raw number; only with the setting on. */
	@Test
	public void memberTexts() throws Exception {
		loggedIn();
		ArrayList<CSContact> contacts = new ArrayList<>();
		// Giving FRIEND a contact name is what makes the text read "Bobby" instead of the number.
		contacts.add(new CSContact(FRIEND, "Bobby", 0, "1"));
		assertTrue(client.addContacts(contacts));
		await(() -> CallDatabase.getContactName(FRIEND).equals("Bobby"));
		Groups.Group kept = server.groups().create(USER, "G", "");

		// USER adds itself too, and its own text reads "You".
		groups.addMembersToGroup(kept.id, Arrays.asList(USER, FRIEND, "+15550009"));
		await(() -> activity(kept.id).size() == 3);
		assertEquals(Arrays.asList("You are added to group", "Bobby is added to group", "+15550009 is added to group"),
				activity(kept.id));
		assertEquals(3, members(kept.id).size());

		// with the setting off the change is stored without texts
		assertTrue(client.enableGroupActivityinChat(false));
		groups.deleteMemberFromGroup(kept.id, FRIEND);
		await(() -> members(kept.id).size() == 2);
		// The member removal is stored, but with the setting off no fourth text is written.
		assertEquals(3, activity(kept.id).size());
	}
}
