/*
 * Tests CSClient's account flow against a StubServer started anew for each test: connecting on
 * activity resume and in the background, sign-up and activation, login success and failure, brand
 * pin handling, a login from a second client, password change, and server detail changes. Login
 * results and network errors arrive as local broadcasts, which setUp collects into thread-safe
 * lists that the tests poll through await.
 */
package com.ca.wrapper;

import static com.ca.wrapper.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.ca.Utils.CSExplicitEvents;
import com.ca.app.App;
import com.ca.custom.CSCustomApis;
import com.ca.dao.CSAppDetails;
import com.ca.dao.CSExplicitEventReceivers;
import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;
import com.calbelia.services.CACommonService;
import com.calbelia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** App starts, CSClient connects over TLS to the server stand-in, and the account round trip. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final String USER = "+15550001";

	private StubServer server;
	private int port;
	private final CSClient client = new CSClient();
	/**
	 * CopyOnWriteArrayList, because broadcast receivers add to these lists while the test thread
	 * polls them and removes from them.
	 */
	private final List<Intent> events = new CopyOnWriteArrayList<>();
	/**
	 * The error extras of CSCLIENT_NETWORKERROR, which NWMonitor sends with the text it was given,
	 * e.g. ConnectFailed.
	 */
	private final List<String> networkErrors = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new StubServer(0);
		port = server.start();
		Session.listen(CSEvents.CSCLIENT_LOGIN_RESPONSE, events);
		LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				networkErrors.add(intent.getStringExtra("error"));
			}
		}, new IntentFilter(CSEvents.CSCLIENT_NETWORKERROR));
	}

	@After
	public void tearDown() throws Exception {
		Session.close(server);
	}

	private String awaitLoginResult() throws InterruptedException {
		await(() -> !events.isEmpty());
		// Takes the oldest response, so that consecutive logins are matched with their results in
		// order.
		return events.remove(0).getStringExtra("RESULT");
	}

	/**
	 * Each step waits for the server's state before the next one: activate needs the code the
	 * server recorded, and a later login needs the account activated and the sign-up status stored
	 * locally.
	 */
	private void connectAndSignUp() throws Exception {
		Session.connect(client, port);
		assertTrue(client.signUp("secret", USER, false));
		await(() -> server.activationCode(USER) != null);
		assertTrue(client.activate("secret", server.activationCode(USER)));
		await(() -> server.accounts().get(USER).isActivated());
		await(CSDataProvider::getSignUpstatus);
	}

	@Test
	public void appStartsAndConnectsOnResume() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		assertNotNull(CACommonService.appContext);
		// The stored server details point at StubServer before any activity starts, since the
		// session connects to the stored server.
		CallDatabase.setSetting("setings_server", "localhost");
		CallDatabase.setSetting("setings_serverport", "" + port);

		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		await(() -> AppConstants.tlsConnected);
		// another of the app's activities comes to the front: the session stays
		activity.pause();
		assertTrue(AppConstants.stayConnected);
		ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
		activity.stop();
		assertTrue(AppConstants.stayConnected);
		// the app goes to the background, then comes back
		next.pause().stop();
		// With every activity stopped and nothing pending, the link closes; the new activity below
		// opens it again.
		await(() -> !AppConstants.tlsConnected);
		activity = Robolectric.buildActivity(Activity.class).setup();
		await(() -> AppConstants.tlsConnected);

		// a chat still waiting to be sent keeps the connection in the background
		CallDatabase.insertChatMessage("m1", "hi", 1L, 0, 1, 0, "+15550002", "", 1, "", "", "", "", 0L, false);
		activity.pause().stop();
		// Unlike the earlier stop, stayConnected stays true, and the link must still be up
		// afterwards.
		assertTrue(AppConstants.stayConnected);
		await(() -> AppConstants.tlsConnected);
	}

	@Test
	public void signUpActivateAndLogin() throws Exception {
		connectAndSignUp();
		assertEquals("demo", server.accounts().get(USER).appDetails().getAppName());

		// login returns true once the request is sent; the wrong password shows only in the
		// broadcast result.
		assertTrue(client.login("wrong", USER));
		assertEquals("failure", awaitLoginResult());
		assertFalse(CSClient.getLoginstatus());

		assertTrue(client.login("secret", USER));
		assertEquals("success", awaitLoginResult());
		assertTrue(CSClient.getLoginstatus());

		// while a server change reconnects, the user reads as logged out
		AppConstants.reconnecting = true;
		assertFalse(CSClient.getLoginstatus());
		AppConstants.reconnecting = false;
	}

	@Test
	public void signUpFollowsTheBrandPinAndResendMakesANewCode() throws Exception {
		Session.connect(client, port);
		// the default brand pin 99999 means no DoUri
		client.signUp("secret", USER, false);
		await(() -> server.activationCode(USER) != null);
		assertFalse(server.accounts().get(USER).isMobile());
		CallDatabase.setSetting("setings_brandpin", "12345");
		// Copied to a local because the lambda below needs an effectively final value; a changed
		// code shows that the second sign-up reached the server.
		String old = server.activationCode(USER);
		client.signUp("secret", USER, false);
		await(() -> !old.equals(server.activationCode(USER)));
		assertTrue(server.accounts().get(USER).isMobile());

		String first = server.activationCode(USER);
		// The server must issue a new code, and activation must work with that newest code.
		assertTrue(client.reSendActivationCode(true));
		await(() -> !first.equals(server.activationCode(USER)));
		assertTrue(client.activate("secret", server.activationCode(USER)));
		await(() -> server.accounts().get(USER).isActivated());
	}

	@Test
	public void loginFetchesTheBrandPinUrls() throws Exception {
		CallDatabase.setSetting("setings_brandpin", "12345");
		Map<String, String> urls = new LinkedHashMap<>();
		urls.put("help", "https://help.example");
		urls.put("terms", "https://terms.example");
		server.brandPinUrls().put("12345", urls);
		server.accounts().addActivated(USER, "secret");
		Session.connect(client, port);
		Session.login(client, USER);
		// Waits for both URLs to be stored; the login fetches them for the stored brand pin.
		await(() -> Helpers.count(CSCustomApis.getallurls()) == 2);
		Cursor c = CSCustomApis.getallurls();
		// LinkedHashMap keeps help before terms, so terms is expected in the last row.
		c.moveToLast();
		assertEquals("terms", c.getString(c.getColumnIndexOrThrow("url_name")));
		assertEquals("https://terms.example", c.getString(c.getColumnIndexOrThrow("url")));
		c.close();
	}

	@Test
	public void aLoginElsewhereLogsThisClientOut() throws Exception {
		// received is static and shared with PushTest, so it is emptied before counting.
		PushTest.AppReceiver.received.clear();
		RuntimeEnvironment.getApplication().registerReceiver(new PushTest.AppReceiver(),
				new IntentFilter(CSExplicitEvents.CSLoginElseWhereNotification));
		// Only the last receiver class name is set; AppReceiver gets CSLoginElseWhereNotification.
		client.registerExplicitEventReceivers(new CSExplicitEventReceivers("", "", "", "", "", "",
				PushTest.AppReceiver.class.getName()));
		server.accounts().addActivated(USER, "secret");
		Session.connect(client, port);
		Session.login(client, USER);
		assertTrue(CSDataProvider.getLoginstatus());
		// A second client logs in as the same user; closing it at the end of the block does not
		// restore this client's login.
		try (Peer elsewhere = new Peer(server, USER, "secret")) {
			elsewhere.login();
			await(() -> PushTest.AppReceiver.received.size() == 1);
			assertFalse(CSDataProvider.getLoginstatus());
		}
		// until the app logs in again
		Session.login(client, USER);
		assertTrue(CSDataProvider.getLoginstatus());
	}

	@Test
	public void updatePasswordThenLoginWithTheNewOne() throws Exception {
		connectAndSignUp();
		client.login("secret", USER);
		assertEquals("success", awaitLoginResult());
		// A null confirmation is refused without a request; matching passwords are sent.
		assertFalse(client.updatePassword("newsecret", null));
		assertTrue(client.updatePassword("newsecret", "newsecret"));
		await(() -> server.accounts().get(USER).passwordMatches("newsecret"));
		client.login("newsecret", USER);
		assertEquals("success", awaitLoginResult());
	}

	@Test
	public void serverDetailsResetAndAppDetails() throws Exception {
		// An empty host and port 0 store AppConstants' default server and port.
		assertTrue(client.updateServerDetails("", 0));
		assertEquals(AppConstants.defaultServer, CallDatabase.getSetting("setings_server"));
		assertEquals("" + AppConstants.defaultPort, CallDatabase.getSetting("setings_serverport"));
		// nothing listens on the default port here
		await(() -> networkErrors.contains("ConnectFailed"));
		// the stand-in's certificate names localhost, not 127.0.0.1
		networkErrors.clear();
		// The loopback address is reached, but the host name check fails, so NWMonitor gets
		// ConnectFailed and schedules an alarm instead of reconnecting at once.
		assertTrue(client.updateServerDetails("127.0.0.1", port));
		await(() -> networkErrors.contains("ConnectFailed"));
		assertFalse(AppConstants.tlsConnected);

		assertTrue(client.updateServerDetails("localhost", port));
		// Both conditions are needed: SessionSetup.connect clears reconnecting only after a
		// connect that leaves the link up.
		await(() -> AppConstants.tlsConnected && !AppConstants.reconnecting);
		assertEquals("" + port, CallDatabase.getSetting("setings_serverport"));

		assertTrue(client.updateAppDetails(new CSAppDetails("other", "other-id")));
		// reset clears the stored server port to an empty string.
		assertTrue(client.reset());
		assertEquals("", CallDatabase.getSetting("setings_serverport"));
	}
}
