/*
 * Keeps a single static TLS socket to the server named in the settings, writes encoded requests to
 * it in order and reads its incoming data on a dedicated thread. connect decides whether to open a
 * new socket or keep the current one, verifies the server during the handshake, starts a reader
 * for each new socket and then logs in again when the app is signed up. Connect, send and receive
 * failures each drop the shared socket and broadcast a network error to NWMonitor, labelled
 * ConnectFailed, SendFailed or ReceiveFailed. The socket and the writer thread are static, so the
 * short-lived instances other code creates to send one request all share them; scheduleAlarm and
 * cancelAlarm manage a one-minute wake-up for MyReceiver.
 */
package com.calbelia.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calbelia.core.CallHelper;
import com.calbelia.core.CallSignaling;
import com.calbelia.core.ContactSession;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.RequestEncoder;
import com.calbelia.common.AppConstants;
import com.calbelia.receivers.MyReceiver;
import com.calbelia.receivers.NWMonitor;
import com.calbelia.services.CACommonService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class ServerConnection {
    public static String serverHost = "";
    public static int serverPort = 0;
    /**
     * Shared by every instance. connect assigns it, and a failed send, receive or connect sets it
     * to null, so the next connect opens a fresh socket.
     */
    static SSLSocket socket;
    /** Writes the requests one at a time, in the order they are sent (a call's candidates after its start). */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * The reader thread started by an instance passes all incoming bytes to this instance's
     * session, so that instance's session holds the state parsed from the socket.
     */
    ContactSession incomingSession = new ContactSession();
    RequestEncoder messageBuilder = new RequestEncoder();

    Intent alarmIntent;

    /**
     * Marks the link down before closing. With no socket the close throws, the exception is
     * logged, and false comes back while tlsConnected is still false.
     */
    public boolean stopListening() {
        try {
            AppConstants.tlsConnected = false;
            socket.close();
            socket = null;
            return true;
        } catch (Exception ex) {
            AppConstants.logger.info("exception in tlsStopListening");
        }
        return false;
    }

    /**
     * Always returns true, including when the host is empty or the connection fails; callers learn
     * about failures only through the network error broadcast.
     */
    public synchronized boolean connect() {
        try {
            String previousHost = serverHost;
            int previousPort = serverPort;

            serverHost = CallDatabase.getSetting("setings_server");
            try {
                // A missing or non-numeric port setting falls back to AppConstants.defaultPort.
                serverPort = Integer.parseInt(CallDatabase.getSetting("setings_serverport"));
            } catch (Exception ex) {
                System.out.print("PUSH TEST1");

                CallHelper.logException(ex);
                serverPort = AppConstants.defaultPort;
            }

            // With no server configured nothing is opened and no login is attempted.
            if (serverHost.equals("")) {

                return true;
            } else {
                AppConstants.logger.info("tlsconnecting to:" + serverHost + ":" + serverPort);

                //close previous socket
                if (socket != null && (previousPort != serverPort || !previousHost.equals(serverHost))) {
                    AppConstants.logger.info("TEST PLACE1");
                    // The old socket is closed first, which makes its reader thread fail its read
                    // and end; that thread leaves the new socket alone because it only clears the
                    // socket it owns.
                    this.stopListening();
                    SSLContext sslcontext = SSLContext.getInstance("TLS");
                    sslcontext.init(null, new TrustManager[]{new CertTrustManager()}, new SecureRandom());
                    socket = (SSLSocket) sslcontext.getSocketFactory().createSocket(serverHost, serverPort);
                    verifyServer(socket);
                    // tlsConnected is set and the reader started only after verifyServer returns,
                    // so an unverified socket is never read.
                    AppConstants.tlsConnected = true;
                    startReceiving();
                }
                else if (socket == null) {
                    AppConstants.logger.info("TEST PLACE2");
                    SSLContext sslcontext = SSLContext.getInstance("TLS");
                    sslcontext.init(null, new TrustManager[]{new CertTrustManager()}, new SecureRandom());
                    socket = (SSLSocket) sslcontext.getSocketFactory().createSocket(serverHost, serverPort);
                    verifyServer(socket);
                    AppConstants.tlsConnected = true;
                    startReceiving();
                } else {
                    //use existing socket
                    AppConstants.logger.info("TEST PLACE3");
                    // Reusing a live socket starts no new reader, so the
                    // "initialinitilizationdone" broadcast is sent here once when no reader has
                    // sent it yet.
                    AppConstants.tlsConnected = true;
                    if (!AppConstants.initialCallbacksSent) {
                        AppConstants.logger.info("sending callbacks");
                        AppConstants.initialCallbacksSent = true;

                        Intent local = new Intent("initialinitilizationdone");
                        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(local);

                    }
                }

                // The signed-up flag changes only when the settings table has rows; an empty table
                // leaves the previous value.
                Cursor cr = CallDatabase.getSettings();
                if (cr.getCount() > 0) {
                    if (CallDatabase.getSetting("setings_isalreadysignedup").equals("1")) {
                        AppConstants.signedUp = true;
                        AppConstants.phoneNumber = CallDatabase.getSetting("setings_phoneNumber");
                    } else {
                        AppConstants.signedUp = false;
                    }
                }
                cr.close();

                // after a login elsewhere, only the app's own login logs in again
                if (AppConstants.signedUp && !AppConstants.forceLogout) {


                    // A login is attempted only when both the random id and the phone number are
                    // stored; brandpin may be empty.
                    String brandpin = CallDatabase.getSetting("setings_brandpin");
                    String randomid = CallDatabase.getSetting("setings_randomid");
                    String phone = CallDatabase.getSetting("setings_phoneNumber");
                    CallDatabase.getSetting("setings_fcmid");

                    if (!randomid.equals("") && !phone.equals("")) {
                        new CallSignaling().login(phone, randomid, brandpin);
                    }

                }


            }

        } catch (Exception ex) {
            // Dropping the socket makes the next connect take the open-a-new-socket branch.
            socket = null;

            Intent in = new Intent(CACommonService.appContext, NWMonitor.class).setAction("com.ca.iamlivenetworkerror");
            in.putExtra("error", "ConnectFailed");
            CACommonService.appContext.sendBroadcast(in);

            CallHelper.logException(ex);
        }
        return true;

    }

    /** Checks the server's certificate, and that it names serverHost, before the socket is used. */
    private static void verifyServer(SSLSocket socket) throws IOException {
        SSLParameters parameters = socket.getSSLParameters();
        // Setting the HTTPS identification algorithm makes the handshake check that the
        // certificate names serverHost; startHandshake throws on any mismatch or trust failure, so
        // connect falls into its catch.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(parameters);
        socket.startHandshake();
    }

    public boolean sendRequest(final ByteArrayOutputStream request) {
        // Returns true at once; the write happens later on the single sender thread. That thread
        // reads the socket field at write time, so a request queued before a reconnect goes to the
        // newer socket.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // The executor reuses one thread, so the Looper is prepared on the first request
                // only.
                if (Looper.myLooper() == null)
                    Looper.prepare();

                try {
                    // With no socket the request is dropped without any broadcast.
                    if (socket != null) {
                        int sizeofmessage = request.size();
                        // Requests above 16383 bytes are logged and dropped: 16383 bytes are sent,
                        // 16384 are not.
                        if (sizeofmessage <= 16383) {
                            AppConstants.logger.info("sendRequest:" + sizeofmessage);
                            // The request stream is written whole and then closed; callers should
                            // not reuse it after sendRequest.
                            request.writeTo(socket.getOutputStream());
                            request.flush();
                            request.close();
                            AppConstants.logger.info("sendRequest completed");
                        } else {
                            AppConstants.logger.info("IGNORED SENDING MESSAGE");
                        }
                    }
                } catch (Exception ex) {
                    socket = null;
                    CallHelper.logException(ex);

                    Intent in = new Intent(CACommonService.appContext, NWMonitor.class).setAction("com.ca.iamlivenetworkerror");
                    in.putExtra("error", "SendFailed");
                    CACommonService.appContext.sendBroadcast(in);


                }


            }
        });
        return true;
    }

    public void startReceiving() {
        // this thread reads the socket just opened; a later connect's socket is not its own
        final SSLSocket own = socket;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    while (true) {
                        // A fresh 16384-byte buffer for each read means the session never sees
                        // bytes from an earlier read in the same array.
                        byte[] inputBuffer = new byte[16384];
                        // The first reader to get here sends "initialinitilizationdone" once per
                        // app run, unless connect has already sent it.
                        if (!AppConstants.initialCallbacksSent) {
                            AppConstants.logger.info("sending callbacks");
                            AppConstants.initialCallbacksSent = true;

                            Intent local = new Intent("initialinitilizationdone");
                            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(local);
                        }
                        AppConstants.logger.info("waiting for incoming data:" + Thread.currentThread().getId());
                        // Blocks until data arrives; one read may return any count from 1 to
                        // 16384, and only that count is handed to the session.
                        int bytesRead = own.getInputStream().read(inputBuffer);
                        AppConstants.logger.info("hae6:" + bytesRead);
                        // End of stream is turned into an exception so that the catch below
                        // handles it the same way as a read error.
                        if (bytesRead == -1) {
                            throw new IllegalStateException("socket closed");
                        } else {
                            // a read never exceeds the buffer, and a full one is data like any other
                            incomingSession.handleIncomingData(inputBuffer, bytesRead);
                        }
                    }

                } catch (Exception ex) {
                    // The reader of a socket that a reconnect has replaced does not wipe the new
                    // socket, but it still sends the ReceiveFailed broadcast below.
                    if (socket == own)
                        socket = null;

                    Intent in = new Intent(CACommonService.appContext, NWMonitor.class).setAction("com.ca.iamlivenetworkerror");
                    in.putExtra("error", "ReceiveFailed");
                    CACommonService.appContext.sendBroadcast(in);

                    CallHelper.logException(ex);
                }
            }
        });
        t.start();
    }

    public void scheduleAlarm() {
        try {
            AppConstants.logger.info("schudulealarm is called");
            alarmIntent = new Intent(CACommonService.appContext, MyReceiver.class);
            // The PendingIntent is built from the same receiver, request code 0 and flags 0 as in
            // cancelAlarm, so the two match and cancelAlarm can remove this alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(CACommonService.appContext, 0, alarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) CACommonService.appContext.getSystemService(Context.ALARM_SERVICE);
            // A one-shot RTC_WAKEUP alarm 60000 ms, one minute, from now; setting it again
            // replaces any pending one with the same PendingIntent rather than adding a second.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pendingIntent);
        } catch (Exception ex) {
            CallHelper.logException(ex);
        }
    }

    public void cancelAlarm() {
        try {
            AppConstants.logger.info("cancelalarm is called");
            alarmIntent = new Intent(CACommonService.appContext, MyReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(CACommonService.appContext, 0, alarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) CACommonService.appContext.getSystemService(Context.ALARM_SERVICE);
            // Cancels the alarm scheduleAlarm set, if one is pending; with none pending, nothing
            // happens.
            alarmManager.cancel(pendingIntent);


        } catch (Exception ex) {
            CallHelper.logException(ex);
        }
    }
}
