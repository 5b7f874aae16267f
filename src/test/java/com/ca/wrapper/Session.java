package com.ca.wrapper;

import static com.ca.wrapper.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSEvents;
import com.ca.dao.CSAppDetails;
import com.calbelia.common.AppConstants;
import com.calbelia.services.CACommonService;
import com.calbelia.session.SessionSetup;
import com.calbelia.stubserver.StubServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The steps the client tests share: keeping broadcasts, connecting, logging in and shutting down. */
final class Session {

	/**
	 * Only static helpers; it is never instantiated.
	 */
	private Session() {
	}

	/** Adds each local broadcast with that action to events; returns the receiver. */
	static BroadcastReceiver listen(String action, List<Intent> events) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent);
			}
		};
		// The receiver stays registered until the caller unregisters it.
		LocalBroadcastManager.getInstance(CACommonService.appContext).registerReceiver(receiver, new IntentFilter(action));
		return receiver;
	}

	/** Initializes the client for the stand-in on that port and waits for the TLS link. */
	static void connect(CSClient client, int port) throws InterruptedException {
		client.initialize("localhost", port, new CSAppDetails("demo", "demo-id"));
		// The link comes up asynchronously, and every later step needs it.
		await(() -> AppConstants.tlsConnected);
	}

	/** Logs the user in with "secret" and waits for a successful CSCLIENT_LOGIN_RESPONSE. */
	static void login(CSClient client, String user) throws InterruptedException {
		List<Intent> events = new CopyOnWriteArrayList<>();
		// Registered before login() is called, so a quick response is not missed.
		BroadcastReceiver receiver = listen(CSEvents.CSCLIENT_LOGIN_RESPONSE, events);
		try {
			assertTrue(client.login("secret", user));
			await(() -> !events.isEmpty());
			assertEquals("success", events.get(0).getStringExtra("RESULT"));
		} finally {
			// Unregistered even when an assertion fails, so no receiver outlives this login into
			// later tests.
			LocalBroadcastManager.getInstance(CACommonService.appContext).unregisterReceiver(receiver);
		}
	}

	/** Disconnects the client, waits for the link to drop and stops the stand-in. */
	static void close(StubServer server) throws InterruptedException {
		// The client disconnects before the server stops, and the wait for the link to drop keeps
		// the next test from starting on a live connection.
		new SessionSetup().disconnect();
		await(() -> !AppConstants.tlsConnected);
		server.stop();
	}
}
