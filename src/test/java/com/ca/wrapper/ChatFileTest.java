/*
 * Exercises sending, receiving, pausing, resuming and cancelling chat files through CSChat. A
 * StubServer carries messages, an S3Server stores the files, and a Peer plays the other user. A
 * fresh gate latch on S3Server holds a transfer mid-request, and its held count rises as requests
 * reach it. Tests can therefore pause or cancel a transfer in flight and then release it. State,
 * permission and download-failure broadcasts are collected into lists. The chats table, read
 * through CallDatabase, gives chat ids, keys, transfer ids and download paths. The static
 * downloadInProgress guard is reset in setUp.
 */
package com.ca.wrapper;

import static com.ca.wrapper.Await.await;
import static com.ca.wrapper.Helpers.count;
import static com.ca.wrapper.Helpers.file;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;


import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.ca.Utils.CSConstants;
import com.ca.Utils.CSEvents;
import com.calbelia.common.AppConstants;
import com.calbelia.core.CallHelper;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.ChatMessageType;
import com.calbelia.protocol.MessagingProto.MessageType;
import com.calbelia.stubserver.StubServer;
import com.calbelia.sync.ProfileImageTransfer;

import org.jclouds.blobstore.BlobStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Chat files through CSChat, kept in S3Proxy, with a second user as a {@link Peer}. */
@RunWith(RobolectricTestRunner.class)
public class ChatFileTest {

	private static final String USER = "+15550001";
	private static final String FRIEND = "+15550002";
	/**
	 * The bucket S3Server is created with and that fileFromPeer puts the peer's files into.
	 */
	private static final String BUCKET = "chatfiles";
	/**
	 * Used both for uploads and as the content of received files, so sizes and bytes can be
	 * compared directly.
	 */
	private static final byte[] PHOTO = "a photo".getBytes(StandardCharsets.UTF_8);

	private StubServer server;
	private Peer peer;
	private S3Server s3;
	private final CSClient client = new CSClient();
	private final CSChat chat = new CSChat();
	/**
	 * Each list collects one kind of broadcast; tests check its size or its latest entry.
	 */
	private final List<Intent> stateEvents = new CopyOnWriteArrayList<>();
	private final List<Intent> permissionEvents = new CopyOnWriteArrayList<>();
	private final List<Intent> failedEvents = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new StubServer(0);
		server.start();
		server.accounts().addActivated(USER, "secret");
		s3 = new S3Server(BUCKET);
		// The guard is static, so a value left by an earlier test would refuse this test's first
		// download.
		AppConstants.downloadInProgress = false;
		Session.listen(CSEvents.CSCHAT_FT_TX_STATE_CHANGED, stateEvents);
		Session.listen(CSEvents.CSCLIENT_PERMISSION_NEEDED, permissionEvents);
		Session.listen("CSCHAT_DOWNLOADFILEFAILED", failedEvents);
	}

	@After
	public void tearDown() throws Exception {
		// peer is set only once loggedIn reaches it, so a test failing earlier has none to close.
		if (peer != null)
			peer.close();
		Session.close(server);
		s3.stop();
	}

	/** Logged in, with the peer logged in and storage permission granted. */
	private void loggedIn() throws Exception {
		// Connect, log in, then bring the peer online; the storage grant comes last so tests can
		// deny it again before sending.
		Session.connect(client, server.getPort());
		Session.login(client, USER);
		peer = new Peer(server, FRIEND, "other").login();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static String column(String filterColumn, String value, String column) {
		// Returns the named column of the first row matching the filter, or null when no row
		// matches; the await conditions rely on that null.
		Cursor c = CallDatabase.queryChats(filterColumn, value);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		} finally {
			c.close();
		}
	}

	/** The chat id of the sent row of a file, once its upload is recorded. */
	private static String sentChat(File file) throws InterruptedException {
		// The row exists before its transfer starts. Waiting for a transfer id other than null or
		// "0" ensures the chat has a recorded transfer, which pause, resume and cancel need.
		await(() -> column("upload_file_path", file.getAbsolutePath(), "chatfiletransferid") != null
				&& !column("upload_file_path", file.getAbsolutePath(), "chatfiletransferid").equals("0"));
		return column("upload_file_path", file.getAbsolutePath(), "chat_id");
	}

	private static TransferState transferState(String chatId) {
		// CallHelper gives the transfer id recorded for the chat, and the TransferUtility reports
		// that transfer's current state.
		return ProfileImageTransfer.getTransferUtility().getTransferById(CallHelper.chatTransferId(chatId)).getState();
	}

	/** The state event last sent: its chat id, state and result are checked. */
	private void assertStateEvent(String chatId, CSConstants.CSCHAT_FT_TX_STATE state, boolean success) {
		// The main looper is idled first so broadcasts already sent are delivered. RESULTCODE is 1
		// on success and 4 on failure.
		idle();
		Intent event = stateEvents.get(stateEvents.size() - 1);
		assertEquals(chatId, event.getStringExtra("chatid"));
		assertEquals(state.ordinal(), event.getIntExtra("state", -1));
		assertEquals(success ? "success" : "failure", event.getStringExtra("RESULT"));
		assertEquals(success ? 1 : 4, event.getIntExtra("RESULTCODE", 0));
	}

	/** Delivers the local broadcasts sent so far. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file message from the peer whose file, under key, is put into S3 first. */
	private void fileFromPeer(String chatId, String key, byte[] content) throws IOException {
		// The blob is stored before the message is sent, so a download started as soon as the
		// message arrives finds the file.
		BlobStore store = s3.blobs.getBlobStore();
		store.putBlob(BUCKET, store.blobBuilder(key).payload(content).build());
		peer.send(MessageType.E_CHAT_RQT, MessagingProto.Envelope.newBuilder().setChatRequest(MessagingProto.ChatRequest.newBuilder()
				.setHeader(peer.header()).setDestination(USER).setChatId(chatId).setTransactionId(1000)
				.setMessageType(ChatMessageType.E_IMAGE).setContent(key)));
	}

	private static File received(String key) {
		// A received file lands under PHOTO_DIR in external storage, named by its key.
		return new File(Environment.getExternalStorageDirectory(), AppConstants.PHOTO_DIR + File.separator + key);
	}

	private static byte[] content(File file) {
		try {
			// null when the file is absent or unreadable, so await conditions keep polling instead
			// of throwing.
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} catch (IOException e) {
			return null;
		}
	}

	@Test
	public void sendDownloadPauseResumeAndCancelChatFiles() throws Exception {
		loggedIn();
		File photo = file("photo.jpg", PHOTO);

		// storage permission is needed; a missing file is not sent
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission the send returns false and a permission-needed event names
		// WRITE_EXTERNAL_STORAGE; a path to no file is refused too.
		assertFalse(chat.sendPhoto(FRIEND, photo.getAbsolutePath(), false));
		idle();
		assertEquals("WRITE_EXTERNAL_STORAGE", permissionEvents.get(0).getStringExtra("neededpermission"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertFalse(chat.sendPhoto(FRIEND, photo.getAbsolutePath() + ".missing", false));

		// a photo held in its upload: paused, resumed, then sent with its key once in S3
		s3.gate = new CountDownLatch(1);
		assertTrue(chat.sendPhoto(FRIEND, photo.getAbsolutePath(), false));
		String photoChat = sentChat(photo);
		await(() -> s3.held.get() == 1);
		assertTrue(chat.pauseTransfer(photoChat));
		assertStateEvent(photoChat, CSConstants.CSCHAT_FT_TX_STATE.PAUSE, true);
		// The pause may not have completed yet, so either the pending or the final paused state is
		// accepted.
		assertTrue(Arrays.asList(TransferState.PENDING_PAUSE, TransferState.PAUSED).contains(transferState(photoChat)));
		assertTrue(chat.resumeTransfer(photoChat));
		assertStateEvent(photoChat, CSConstants.CSCHAT_FT_TX_STATE.RESUME, true);
		// Releasing the gate finishes the upload. Only then is the chat message sent, carrying the
		// S3 key as content and the file size.
		s3.gate.countDown();
		MessagingProto.ChatRequest sent = peer.next(MessageType.E_CHAT_RQT).getChatRequest();
		String key = sent.getContent();
		assertEquals(photoChat, sent.getChatId());
		assertEquals(ChatMessageType.E_IMAGE, sent.getMessageType());
		assertEquals(PHOTO.length, sent.getFileSize());
		assertArrayEquals(PHOTO, s3.uploaded.get(key));
		assertEquals(key, column("chat_id", photoChat, "message"));
		// A finished transfer can no longer be paused.
		assertFalse(chat.pauseTransfer(photoChat));

		// a document canceled in its upload: no message goes out
		int photoPuts = s3.held.get();
		File document = file("notes.txt", "notes".getBytes(StandardCharsets.UTF_8));
		s3.gate = new CountDownLatch(1);
		assertTrue(chat.sendDocument(FRIEND, document.getAbsolutePath(), false));
		String documentChat = sentChat(document);
		await(() -> s3.held.get() > photoPuts);
		// Cancelling sets the row's transfer id to "0". After the gate opens the second key still
		// lands in S3, but the next message the peer receives is the later text, not a file
		// message.
		assertTrue(chat.cancelTransfer(documentChat));
		assertStateEvent(documentChat, CSConstants.CSCHAT_FT_TX_STATE.CANCEL, true);
		assertEquals("0", column("chat_id", documentChat, "chatfiletransferid"));
		s3.gate.countDown();
		await(() -> s3.uploaded.size() == 2);
		assertTrue(chat.sendMessage(FRIEND, "after", false));
		assertEquals("after", peer.next(MessageType.E_CHAT_RQT).getChatRequest().getContent());
		// A cancelled transfer cannot be resumed.
		assertFalse(chat.resumeTransfer(documentChat));

		// a received photo: downloadFile puts it on disk and records where
		byte[] theirs = "their photo".getBytes(StandardCharsets.UTF_8);
		fileFromPeer("f-1", "their.jpg", theirs);
		await(() -> column("chat_id", "f-1", "message") != null);
		chat.downloadFile("f-1");
		// The download path stays empty until the file is written, then holds the full path under
		// PHOTO_DIR.
		await(() -> !column("chat_id", "f-1", "download_file_path").equals(""));
		assertEquals(received("their.jpg").getAbsolutePath(), column("chat_id", "f-1", "download_file_path"));
		assertArrayEquals(theirs, content(received("their.jpg")));
		assertFalse(AppConstants.downloadInProgress);

		// the auto-download and network settings
		assertTrue(chat.enableAutoDownloadOfFilesInChat(true));
		assertTrue(chat.isAutoDownloadOfFilesInChatEnabled());
		assertTrue(chat.enableAutoDownloadOfFilesInChat(false));
		assertFalse(chat.isAutoDownloadOfFilesInChatEnabled());
		// With nothing stored, the preferred download network is ANY.
		assertEquals(CSConstants.CHATFTDOWNLOADPREFNW.ANY, chat.getPreferredNWToDownloadFilesInChat());
		assertTrue(chat.setPreferredNWToDownloadFilesInChat(CSConstants.CHATFTDOWNLOADPREFNW.WIFI));
		assertEquals(CSConstants.CHATFTDOWNLOADPREFNW.WIFI, chat.getPreferredNWToDownloadFilesInChat());
	}

	/** One download at a time: a running one holds the guard, a paused or ended one does not. */
	@Test
	public void downloadsOneAtATime() throws Exception {
		loggedIn();
		fileFromPeer("f-2", "two.jpg", PHOTO);
		fileFromPeer("f-3", "three.jpg", PHOTO);
		await(() -> column("chat_id", "f-3", "message") != null);

		// f-2's download is held at S3Server, so downloadInProgress stays set while it runs.
		s3.gate = new CountDownLatch(1);
		chat.downloadFile("f-2");
		await(() -> s3.held.get() == 1);
		assertTrue(AppConstants.downloadInProgress);
		// A second download while the guard is set is refused. The failure event names the chat
		// and the path it would have used, and its transfer id stays "0".
		chat.downloadFile("f-3");
		idle();
		assertEquals("f-3", failedEvents.get(0).getStringExtra("chatid"));
		assertEquals(received("three.jpg").getAbsolutePath(), failedEvents.get(0).getStringExtra("filepath"));
		assertEquals("0", column("chat_id", "f-3", "chatfiletransferid"));

		// pausing the running download frees the guard
		assertTrue(chat.pauseTransfer("f-2"));
		chat.downloadFile("f-3");
		idle();
		assertEquals(1, failedEvents.size());
		await(() -> s3.held.get() == 2);
		s3.gate.countDown();
		await(() -> PHOTO.length == (content(received("three.jpg")) == null ? -1 : content(received("three.jpg")).length));
		await(() -> !AppConstants.downloadInProgress);

		// a guard left set with no download running is cleared
		AppConstants.downloadInProgress = true;
		fileFromPeer("f-4", "four.jpg", PHOTO);
		await(() -> column("chat_id", "f-4", "message") != null);
		chat.downloadFile("f-4");
		await(() -> content(received("four.jpg")) != null);
		assertEquals(1, failedEvents.size());

		// a file missing from S3 fails and is reported
		peer.send(MessageType.E_CHAT_RQT, MessagingProto.Envelope.newBuilder().setChatRequest(MessagingProto.ChatRequest.newBuilder()
				.setHeader(peer.header()).setDestination(USER).setChatId("f-5").setTransactionId(1001)
				.setMessageType(ChatMessageType.E_IMAGE).setContent("gone.jpg")));
		await(() -> column("chat_id", "f-5", "message") != null);
		chat.downloadFile("f-5");
		await(() -> failedEvents.size() == 2);
		assertEquals("f-5", failedEvents.get(1).getStringExtra("chatid"));
		assertEquals("gone.jpg", failedEvents.get(1).getStringExtra("filekey"));
		assertFalse(received("gone.jpg").exists());
		assertEquals("", column("chat_id", "f-5", "download_file_path"));
		assertFalse(AppConstants.downloadInProgress);
	}

	/** Automatic download on fetches an incoming file by itself; off leaves it pending. */
	@Test
	public void autoDownloadFetchesIncomingFiles() throws Exception {
		loggedIn();
		fileFromPeer("f-6", "six.jpg", PHOTO);
		// The delivery receipt shows f-6 was handled while auto-download was off, so it stays
		// pending with transfer id "0".
		peer.next(MessageType.E_CHAT_DELIVERY_RQT);
		assertTrue(chat.enableAutoDownloadOfFilesInChat(true));
		fileFromPeer("f-7", "seven.jpg", PHOTO);
		await(() -> received("seven.jpg").getAbsolutePath().equals(column("chat_id", "f-7", "download_file_path")));
		assertArrayEquals(PHOTO, content(received("seven.jpg")));
		// After f-7 is fetched automatically, f-6 is the one pending download left.
		assertEquals(1, count(CSDataProvider.getChatCursorForPendingDownloads()));
		assertEquals("0", column("chat_id", "f-6", "chatfiletransferid"));
	}

	/** A preferred network other than the current one leaves an incoming file pending. */
	@Test
	public void autoDownloadWaitsForThePreferredNetwork() throws Exception {
		loggedIn();
		// The active network is made mobile; with WIFI preferred, the incoming file is not fetched
		// and stays pending.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(chat.enableAutoDownloadOfFilesInChat(true));
		assertTrue(chat.setPreferredNWToDownloadFilesInChat(CSConstants.CHATFTDOWNLOADPREFNW.WIFI));
		fileFromPeer("f-8", "eight.jpg", PHOTO);
		peer.next(MessageType.E_CHAT_DELIVERY_RQT);
		assertEquals("0", column("chat_id", "f-8", "chatfiletransferid"));
		assertEquals(1, count(CSDataProvider.getChatCursorForPendingDownloads()));
	}

	/** A resume asked for while the pause is still pending ends with the whole file. */
	@Test
	public void resumeRightAfterPauseEndsWithTheWholeFile() throws Exception {
		loggedIn();
		fileFromPeer("f-9", "nine.jpg", PHOTO);
		await(() -> column("chat_id", "f-9", "message") != null);
		s3.gate = new CountDownLatch(1);
		chat.downloadFile("f-9");
		await(() -> s3.held.get() == 1);
		// Resume is asked for while the paused request is still held at the gate. After release
		// the whole file is written and no failure is broadcast.
		assertTrue(chat.pauseTransfer("f-9"));
		assertTrue(chat.resumeTransfer("f-9"));
		s3.gate.countDown();
		await(() -> received("nine.jpg").getAbsolutePath().equals(column("chat_id", "f-9", "download_file_path")));
		assertArrayEquals(PHOTO, content(received("nine.jpg")));
		assertTrue(failedEvents.isEmpty());
	}

	/** Pause, resume and cancel need a recorded transfer; resume needs storage permission. */
	@Test
	public void transferChangesNeedARecordedTransfer() throws Exception {
		loggedIn();
		assertTrue(chat.sendMessage(FRIEND, "text", false));
		String textChat = peer.next(MessageType.E_CHAT_RQT).getChatRequest().getChatId();

		// A text message has no recorded transfer, so pause, resume and cancel each fail and send
		// one failure state event.
		assertFalse(chat.pauseTransfer(textChat));
		assertStateEvent(textChat, CSConstants.CSCHAT_FT_TX_STATE.PAUSE, false);
		assertFalse(chat.resumeTransfer(textChat));
		assertStateEvent(textChat, CSConstants.CSCHAT_FT_TX_STATE.RESUME, false);
		assertFalse(chat.cancelTransfer(textChat));
		assertStateEvent(textChat, CSConstants.CSCHAT_FT_TX_STATE.CANCEL, false);
		assertEquals(3, stateEvents.size());

		// an unknown chat: no event
		assertFalse(chat.pauseTransfer("no-such-chat"));
		idle();
		assertEquals(3, stateEvents.size());

		// resume without storage permission
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission, resume asks for the permission and sends no state event.
		assertFalse(chat.resumeTransfer(textChat));
		idle();
		assertEquals(1, permissionEvents.size());
		assertEquals(3, stateEvents.size());
	}
}
