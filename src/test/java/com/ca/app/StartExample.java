/*
 * Runs the whole account flow once against a StubServer and prints each step instead of asserting.
 * The login response receiver is registered first. Then CSClient connects to localhost, signs up,
 * activates with the code StubServer recorded, and logs in, each step waiting for the state the
 * next one needs.
 */
package com.ca.app;

import static com.ca.wrapper.Await.poll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.ca.dao.CSAppDetails;
import com.ca.wrapper.CSClient;
import com.ca.wrapper.CSDataProvider;
import com.calbelia.common.AppConstants;
import com.calbelia.services.CACommonService;
import com.calbelia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The README's start command: starts the server stand-in, boots App from the manifest in
 * Robolectric, and signs up, activates and logs in through CSClient, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		// start returns the port that the client is given below.
		StubServer server = new StubServer(0);
		int port = server.start();
		// A one-element array, because the receiver's callback cannot assign a local variable; it
		// stays null until the login response arrives.
		String[] login = {null};
		// Registered before the login is sent so that the CSCLIENT_LOGIN_RESPONSE broadcast is not
		// missed.
		LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				login[0] = intent.getStringExtra("RESULT");
			}
		}, new IntentFilter(CSEvents.CSCLIENT_LOGIN_RESPONSE));

		System.out.println("example: application " + RuntimeEnvironment.getApplication().getClass().getName()
				+ ", library " + CSClient.getVersion());
		CSClient client = new CSClient();
		client.initialize("localhost", port, new CSAppDetails("example", "example-id"));
		System.out.println("example: connected " + poll(() -> AppConstants.tlsConnected));
		System.out.println("example: signUp sent " + client.signUp("secret", "+15550123", false));
		poll(() -> server.activationCode("+15550123") != null);
		System.out.println("example: activate sent " + client.activate("secret", server.activationCode("+15550123")));
		System.out.println("example: signed up " + poll(CSDataProvider::getSignUpstatus));
		System.out.println("example: login sent " + client.login("secret", "+15550123"));
		poll(() -> login[0] != null);
		System.out.println("example: login " + login[0] + ", logged in " + CSClient.getLoginstatus());
		server.stop();
	}
}
