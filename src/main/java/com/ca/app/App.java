/*
 * Application subclass that loads a native library, registers a connectivity receiver, and then
 * tracks whether the app is in the foreground or background through activity lifecycle callbacks.
 * A static counter rises in onActivityStarted and falls in onActivityStopped, and reaching zero
 * marks a move to the background. The first start after that re-checks contacts permission: it
 * either syncs contacts and re-registers the contacts observer, or broadcasts a permission
 * request. Every resume reconnects the session through SessionSetup and resumes any flagged call,
 * and the last stop disconnects it unless calls or counted chats remain. State shared with other
 * code lives in static fields of AppConstants and CACommonService and in the setting
 * setings_appforgroundstatus.
 */
package com.ca.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.ca.Utils.CSEvents;
import com.ca.wrapper.CSClient;
import com.calbelia.core.CallHelper;
import com.calbelia.session.SessionSetup;
import com.calbelia.db.CallDatabase;
import com.calbelia.common.AppConstants;
import com.calbelia.receivers.ContactsListener;
import com.calbelia.receivers.NWMonitor;
import com.calbelia.services.CACommonService;

public class App extends MultiDexApplication {
    /**
     * One session object per Application, so the connect on resume and the disconnect on stop act
     * on the same instance.
     */
    private SessionSetup ClientServerObj = new SessionSetup();
    /**
     * Count of started minus stopped activities, static so getActivityStackCount can read it
     * without an App instance. A new activity starts before the old one stops, so switching from
     * activity A to B moves the count 1, 2, 1 and never reaches zero.
     */
    private static int numofrunningactivities = 0;
    /**
     * Starts true so the very first activity start runs the contacts check, and is set back to
     * true only when the count drops to zero.
     */
    private  static boolean frombackground = true;
    /**
     * Holds the READ_CONTACTS result of the latest check: true when granted, false when denied.
     */
    private static boolean previouscontactspermission = false;
    /**
     * Matches the system connectivity-change broadcast that NWMonitorObj is registered for in
     * onCreate.
     */
    private IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private NWMonitor NWMonitorObj = new NWMonitor();

    /**
     * Returns the started-minus-stopped count, so zero means no activity is visible, not that no
     * activity exists.
     */
    public static int getActivityStackCount(){
        return numofrunningactivities;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per process and captured by the lifecycle callbacks below, so every return
        // from the background reuses this listener and its observer.
        ContactsListener contactsListener = new ContactsListener(getApplicationContext());
        try {
            // Set first so that code reading CACommonService.appContext, such as the permission
            // broadcast in onActivityStarted, has a context.
            CACommonService.appContext = getApplicationContext();

            AppConstants.log.info("APP: APP onCreate called");
            // Loaded once at process start, ahead of the CSClient call logged below.
            System.loadLibrary("jingle_peerconnection_so");
            AppConstants.log.info("APP: loadLibrary done");

            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed here, so the monitor ends up registered once.
            try {
                unregisterReceiver(NWMonitorObj);
            } catch (Exception e) {
            }
            registerReceiver(NWMonitorObj, filter);
            AppConstants.log.info("APP: NWMonitor registration done");
            AppConstants.log.info("lib version:"+ CSClient.getVersion());
        }catch (Exception e){e.printStackTrace();}
        // These callbacks run on the main thread for every activity of the app, which is where the
        // static counters below are changed.
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                                                  @Override
                                                  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                                                  }

                                                  @Override
                                                  public void onActivityStarted(Activity activity) {
                                                      numofrunningactivities ++;
                                                      AppConstants.log.info("APP: activity count onActivityStarted:" + numofrunningactivities);
                                                      if(numofrunningactivities >= 1)
                                                      {
                                                          // App enters foreground

                                                          AppConstants.log.info("APP: app is in foreground");
                                                          // Only the first start after the count reached zero
                                                          // does the contacts work; starts while another
                                                          // activity is still visible skip it.
                                                          if(frombackground)
                                                          {
                                                              AppConstants.log.info("APP: app brought foreground from background");
                                                              frombackground = false;
                                                              // Check if we have permission
                                                              try {
                                                                  if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                                                                  {
                                                                      previouscontactspermission = true;
                                                                      AppConstants.log.info("APP: contact sync check");
                                                                      contactsListener.syncContacts();
                                                                      // The observer may still be registered from an
                                                                      // earlier return from the background, so removing it
                                                                      // first keeps a single registration.
                                                                      try {
                                                                          if (contactsListener.contactsObserver != null)
                                                                              getApplicationContext().getContentResolver().unregisterContentObserver(contactsListener.contactsObserver);
                                                                      } catch (Exception e) {
                                                                          e.printStackTrace();
                                                                      }
                                                                      // notifyForDescendants is true, so changes to
                                                                      // individual rows under Contacts.CONTENT_URI also
                                                                      // fire the observer.
                                                                      getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsListener.contactsObserver);
                                                                      AppConstants.log.info("APP: ContactsListener initiated");
                                                                  }
                                                                  else{
                                                                      AppConstants.log.info("APP: ContactsListener permission denied");
                                                                      AppConstants.log.info("Permission missing: READ_CONTACTS");
                                                                      previouscontactspermission = false;
                                                                      // Asks the app's UI, through a local broadcast
                                                                      // naming READ_CONTACTS, to request the permission;
                                                                      // the check repeats on the next return from the
                                                                      // background.
                                                                      Intent CSNotificationIntent = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                                                                      CSNotificationIntent.putExtra("neededpermission", "READ_CONTACTS");
                                                                      LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(CSNotificationIntent);

                                                                  }
                                                              }catch (Exception e){e.printStackTrace();}

                                                          }

                                                      }
                                                  }

                                                  @Override
                                                  public void onActivityResumed(Activity activity) {
                                                      try
                                                      {
                                                          // App enters foreground
                                                          AppConstants.isForeground = true;
                                                          AppConstants.missedCount = 0;
                                                          AppConstants.log.info("APP: app is in foreground calls count:" + AppConstants.callsCount);
                                                          CACommonService.appContext = getApplicationContext();
                                                          // connect runs on every resume, including moves
                                                          // between the app's own activities, so it is called
                                                          // again even when the session was never dropped.
                                                          ClientServerObj.connect();
                                                          AppConstants.appForegroundStatus = true;
                                                          // The foreground flag is stored as "1" here and "0"
                                                          // in onActivityStopped, so CallDatabase holds the
                                                          // same state as appForegroundStatus.
                                                          CallDatabase.setSetting("setings_appforgroundstatus", "1");
                                                          // Calls are resumed only when AppConstants flags an
                                                          // incoming or outgoing call.
                                                          if (AppConstants.hasIncomingCall || AppConstants.hasOutgoingCall) {
                                                              CallHelper.resumeCalls();
                                                          }
                                                      }catch (Exception e){CallHelper.logException(e);}
                                                  }

                                                  // Runs on every activity pause, including when the
                                                  // app switches between its own activities, so the
                                                  // session is left as it is here. chatsCount is taken
                                                  // from records with status 0, for onActivityStopped.
                                                  @Override
                                                  public void onActivityPaused(Activity activity) {
                                                      try
                                                      {
                                                          AppConstants.isForeground = false;
                                                          Cursor cursor = CallDatabase.getChatsByIntFilter("status", 0);
                                                          AppConstants.chatsCount = cursor.getCount();
                                                          cursor.close();
                                                          AppConstants.log.info("APP: app is in background calls count:" + AppConstants.callsCount);
                                                          AppConstants.log.info("APP: app is in background chats count:" + AppConstants.chatsCount);
                                                          CACommonService.appContext = getApplicationContext();

                                                      }catch (Exception e){CallHelper.logException(e);}
                                                  }

                                                  // Only onActivityStopped marks the app as background
                                                  // and clears notificationCount. When the last activity
                                                  // stops, the session is disconnected unless callsCount
                                                  // or chatsCount is above zero.
                                                  @Override
                                                  public void onActivityStopped(Activity activity) {
                                                      // Activity stopped
                                                      numofrunningactivities--;
                                                      AppConstants.log.info("APP: activity count onActivityStopped:" + numofrunningactivities);
                                                      // Example: the count is 1 and a call is active when
                                                      // that activity stops. The count becomes 0,
                                                      // frombackground turns true and notificationCount
                                                      // resets, but a callsCount of 1 keeps the session
                                                      // connected and the stored status at "1".
                                                      if(numofrunningactivities <= 0)
                                                      {
                                                          // App enters in background - ie. all the activities are stopped.
                                                          AppConstants.log.info("APP: app is in background");
                                                          frombackground = true;
                                                          AppConstants.notificationCount = 0;
                                                          try {
                                                              if((AppConstants.callsCount > 0) || (AppConstants.chatsCount > 0)) {
                                                                  AppConstants.log.info("APP: app is in background but not disconnecting");
                                                              }
                                                              else
                                                              {
                                                                  // The disconnect and the stored "0" change together,
                                                                  // and the next resume's connect and "1" restore
                                                                  // both.
                                                                  ClientServerObj.disconnect();
                                                                  AppConstants.appForegroundStatus = false;
                                                                  CallDatabase.setSetting("setings_appforgroundstatus", "0");
                                                                  AppConstants.log.info("APP: app is in background db status:"+AppConstants.appForegroundStatus);
                                                              }
                                                          }catch (Exception e){CallHelper.logException(e);}
                                                      }
                                                  }

                                                  @Override
                                                  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                                                  }

                                                  @Override
                                                  public void onActivityDestroyed(Activity activity) {
                                                  }
                                              }
        );
    }



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files as soon as the base context exists, before onCreate
        // loads any class from them.
        MultiDex.install(this);
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only on API 26 and above, hence the version check before
        // creating the high-importance channel with id Default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, only on API 26+
            CharSequence name = "Default Channel";
            String description = "CA";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("Default", name, importance);
            channel.setDescription(description);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
