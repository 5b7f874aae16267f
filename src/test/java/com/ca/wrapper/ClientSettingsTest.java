/*
 * Checks CSClient's local settings without a server. Toggles and receiver names are written and
 * read back, file logging is pointed at a temporary folder, and the shared clock is swapped to pin
 * the time.
 */
package com.ca.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.dao.CSExplicitEventReceivers;
import com.calbelia.common.AppConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Client settings, explicit event receivers, file logging, time and version. */
@RunWith(RobolectricTestRunner.class)
public class ClientSettingsTest {

	/**
	 * Gives each test a fresh directory that is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final CSClient client = new CSClient();

	@Test
	public void togglesAreStoredAndReadBack() {
		// Off before any enable call.
		assertFalse(client.isGroupActivityinChatEnabled());
		client.enableGroupActivityinChat(true);
		client.enablecallLogActivityinChat(true);
		client.enableUserActivityinChat(true);
		client.enablePublicReadOfProfileandChatFiles(true);
		assertTrue(client.isGroupActivityinChatEnabled());
		assertTrue(client.iscallLogActivityinChatEnabled());
		assertTrue(client.isUserActivityinChatEnabled());
		assertTrue(client.getPublicReadOfProfileandChatFilesStatus());
		// Turning one toggle off leaves the others on, so each is stored on its own.
		client.enableUserActivityinChat(false);
		assertFalse(client.isUserActivityinChatEnabled());
		assertTrue(client.isGroupActivityinChatEnabled());
	}

	@Test
	public void explicitEventReceiversAreRegisteredAndReturned() {
		// Null is refused.
		assertFalse(client.registerExplicitEventReceivers(null));
		// Eight different names, one per slot, so a swapped getter would fail.
		CSExplicitEventReceivers receivers = new CSExplicitEventReceivers("app.Joined", "app.Call", "app.Chat",
				"app.Group", "app.Missed", "app.Promo", "app.Elsewhere", "app.Sms");
		assertTrue(client.registerExplicitEventReceivers(receivers));
		CSExplicitEventReceivers stored = client.getRegisteredExplicitEventReceivers();
		assertEquals("app.Joined", stored.getCSUserJoinedReceiver());
		assertEquals("app.Call", stored.getCSCallReceiverReceiver());
		assertEquals("app.Chat", stored.getCSChatReceiverReceiver());
		assertEquals("app.Group", stored.getCSGroupNotificationReceiverReceiver());
		assertEquals("app.Missed", stored.getCSCallMissedReceiver());
		assertEquals("app.Promo", stored.getCSPromotionalMessage());
		assertEquals("app.Elsewhere", stored.getCSLoginElseWhereNotification());
		assertEquals("app.Sms", stored.getCSSmsReceiver());
	}

	@Test
	public void fileLoggingWritesTheLogFile() throws Exception {
		String dir = folder.getRoot().getAbsolutePath();
		assertTrue(client.startFileLogging(dir, "client.log", true));
		// Goes through the shared AppConstants.logger, which startFileLogging pointed at the file;
		// the file is read only after stopFileLogging succeeds.
		AppConstants.logger.info("logged to file");
		assertTrue(client.stopFileLogging());
		assertTrue(new String(Files.readAllBytes(new File(dir, "client.log").toPath())).contains("logged to file"));
	}

	@Test
	public void timeAndVersion() {
		AppConstants.Clock clock = AppConstants.clock;
		// The clock is a static shared with every other test, so it is restored in finally;
		// getTime returns its value unchanged.
		AppConstants.clock = () -> 1234L;
		try {
			assertEquals(1234L, client.getTime());
		} finally {
			AppConstants.clock = clock;
		}
		assertEquals("1.4.2.6", CSClient.getVersion());
	}
}
