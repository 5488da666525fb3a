/*
 * Mirrors phone-number rows from the system contacts provider into the app's DialerDatabase and
 * sends a subscribe request for each number newly added to its unsubscribed set. A reload is
 * triggered on create, by a start intent carrying a "reload_contacts" extra, and by a
 * ContentObserver on the phone and contact URIs. The observer is registered only when both read
 * and write contacts permissions are held at creation. loadContactsInBackground uses the
 * syncInProgress flag so only one load is queued or running at a time; the work runs on a
 * four-thread executor. Both onDestroy and onTaskRemoved set an alarm that restarts the service
 * shortly after.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import app.logging.AppLogger;

import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactManagerService
  extends Service
{
  /**
   * Built with a null Handler, so onChange runs on a binder thread; changes arriving while a sync
   * is in progress are ignored.
   */
  private final ContentObserver contactObserver = new ContentObserver(null)
  {
    @Override
    public final boolean deliverSelfNotifications()
    {
      // Returning true lets changes made by this app's own process trigger a reload too.
      return true;
    }
    
    @Override
    public final void onChange(boolean selfChange)
    {
      AppLogger.info("in on change");
      super.onChange(selfChange);
      if (!ContactManagerService.this.syncInProgress)
      {
        ContactManagerService.this.lastChangeTime = System.currentTimeMillis();
        ContactManagerService.this.loadContactsInBackground();
      }
    }
  };
  private ExecutorService executor;
  /**
   * Holds the wall-clock time of the last change accepted by the observer; Long.MIN_VALUE until
   * the first one.
   */
  private long lastChangeTime = Long.MIN_VALUE;
  /**
   * Volatile because it is read from the observer, main and executor threads and cleared on an
   * executor thread.
   */
  private volatile boolean syncInProgress = false;
  
  /**
   * Both permissions are required; if either is missing, no observer is registered and a load does
   * nothing but clear the flag.
   */
  private boolean hasContactPermissions()
  {
    return (ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_CONTACTS") == PackageManager.PERMISSION_GRANTED);
  }
  
  /**
   * Synchronized, so the test and set of the flag are atomic across callers and only one load task
   * is submitted until the running task clears the flag.
   */
  private synchronized void loadContactsInBackground()
  {
    if (!this.syncInProgress) {
      this.syncInProgress = true;
      this.executor.execute(new Runnable()
      {
        private void loadContactDataInLocalDB()
        {
          ContactManagerService.this.syncInProgress = true;
          AppLogger.debug("loadContactDataInLocalDB()");
          if (ContactManagerService.this.hasContactPermissions())
          {
            try
            {
              long startTime = System.currentTimeMillis();
              String[] projection;
              // SDK levels above 10 read the photo_uri column; older ones read photo_id instead.
              if (Build.VERSION.SDK_INT > 10) {
                projection = new String[] { "_id", "contact_id", "data1", "starred", "lookup", "display_name", "photo_uri" };
              } else {
                projection = new String[] { "_id", "contact_id", "data1", "starred", "lookup", "display_name", "photo_id" };
              }
              AppLogger.debug("Data load started");
              Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
              ContentResolver resolver = ContactManagerService.this.getContentResolver();
              // Only rows whose contact has a phone number are read; a null cursor skips the whole
              // save.
              Cursor cursor = resolver.query(uri, projection, "has_phone_number=1", null, null);
              if (cursor != null)
              {
                long endTime = System.currentTimeMillis();
                AppLogger.verbose("Contact loading time: " + (endTime - startTime) + " readCount: " + cursor.getCount());
                startTime = System.currentTimeMillis();
                DialerDatabase database = DialerDatabase.getInstance(ContactManagerService.this);
                // A snapshot taken before the reload, so numbers present afterwards but not here
                // are the new ones.
                Set<String> known = database.getContactNumbersNotSubscribed();
                int rows = database.reloadContacts(cursor);
                // Each number new to the mirror is subscribed to, so the switch tells whether it is an app user.
                for (String number : database.getContactNumbersNotSubscribed()) {
                  // E.g. before {A}, after {A, B}: only B gets a subscribe request.
                  if (!known.contains(number)) {
                    IntentUtil.sendSubscribeRequest(ContactManagerService.this, number);
                  }
                }
                AppLogger.debug("Data load finished");
                endTime = System.currentTimeMillis();
                AppLogger.verbose("Contact saving time: " + (endTime - startTime) + " inserted: " + rows);
              }
            }
            catch (Exception e)
            {
              AppLogger.logException(e);
            }
          }
          // Cleared after success, after a caught failure and when permissions are missing, so a
          // later change or start can trigger another load.
          ContactManagerService.this.syncInProgress = false;
        }
        
        @Override
        public final void run()
        {
          loadContactDataInLocalDB();
        }
      });
    }
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    AppLogger.debug("onCreate()");
    // Loads run one at a time because of the flag; the extra threads let the dispatching tasks
    // below run alongside a load.
    this.executor = Executors.newFixedThreadPool(4);
    // Permission is checked only here, so permissions granted later take effect only after the
    // service is created again.
    if (hasContactPermissions())
    {
      getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, this.contactObserver);
      getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this.contactObserver);
    }
    // Dispatching to the executor keeps onCreate from blocking on the synchronized method.
    this.executor.execute(new Runnable()
    {
      @Override
      public final void run()
      {
        ContactManagerService.this.loadContactsInBackground();
      }
    });
  }
  
  @Override
  public void onDestroy()
  {
    AppLogger.debug("onDestroy()");
    // Unregistering uses the same permission test as registration.
    if (hasContactPermissions()) {
      getContentResolver().unregisterContentObserver(this.contactObserver);
    }
    Intent intent = new Intent(getApplicationContext(), getClass());
    intent.setPackage(getPackageName());
    // The restart uses request code 1 and FLAG_ONE_SHOT; ELAPSED_REALTIME does not wake the
    // device, so a sleeping device restarts the service only when it next wakes.
    AppLogger.debug("onDestroy() restarting service");
    // The alarm fires the restart about 100 ms later.
    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    ((AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, 100L + SystemClock.elapsedRealtime(), pendingIntent);
    // shutdown lets queued tasks finish but rejects new ones.
    this.executor.shutdown();
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    AppLogger.debug("onStartCommand()");
    // Only the presence of the "reload_contacts" key matters, not its value, and the request is
    // dropped while a sync is running.
    if ((intent != null) && (intent.getExtras() != null) && (intent.getExtras().containsKey("reload_contacts")) && (!this.syncInProgress))
    {
      AppLogger.debug("loading data from onStartCommand()");
      this.executor.execute(new Runnable()
      {
        @Override
        public final void run()
        {
          ContactManagerService.this.loadContactsInBackground();
        }
      });
    }
    // The system recreates the service with a null intent, which the null check above tolerates.
    return START_STICKY;
  }
  
  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    // Removing the app's task schedules the same restart as onDestroy, with the same intent and
    // request code, so both refer to one PendingIntent.
    AppLogger.debug("onTaskRemoved()");
    Intent intent = new Intent(getApplicationContext(), getClass());
    intent.setPackage(getPackageName());
    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    ((AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, 100L + SystemClock.elapsedRealtime(), pendingIntent);
    super.onTaskRemoved(rootIntent);
  }
}
