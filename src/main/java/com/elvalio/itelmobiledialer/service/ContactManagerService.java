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

/**
 * Mirrors the device's contacts that have phone numbers into DialerDatabase. It reloads when those
 * contacts change, and asks AlarmManager to restart the service when it is destroyed or its task
 * is removed.
 */
public class ContactManagerService
  extends Service
{
  /**
   * With a null handler, onChange runs on a binder thread. A change that arrives while a sync is
   * running is dropped, not queued.
   */
  private final ContentObserver contactObserver = new ContentObserver(null)
  {
    @Override
    public final boolean deliverSelfNotifications()
    {
      return true;
    }
    
    @Override
    public final void onChange(boolean paramAnonymousBoolean)
    {
      AppLogger.info("in on change");
      super.onChange(paramAnonymousBoolean);
      if (!ContactManagerService.this.syncInProgress)
      {
        ContactManagerService.this.lastChangeTime = System.currentTimeMillis();
        ContactManagerService.this.loadContactsInBackground();
      }
    }
  };
  private ExecutorService executor;
  private long lastChangeTime = Long.MIN_VALUE;
  /**
   * Volatile because it is set on executor threads and read from observer and main threads.
   */
  private volatile boolean syncInProgress = false;
  
  private boolean hasContactPermissions()
  {
    // Both read and write permission are required. Without them no observers are registered and a
    // reload does nothing.
    return (ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_CONTACTS") == PackageManager.PERMISSION_GRANTED);
  }
  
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
              long l1 = System.currentTimeMillis();
              String[] arrayOfString;
              // API levels above 10 project photo_uri; older ones project photo_id.
              if (Build.VERSION.SDK_INT > 10) {
                arrayOfString = new String[] { "_id", "contact_id", "data1", "starred", "lookup", "display_name", "photo_uri" };
              } else {
                arrayOfString = new String[] { "_id", "contact_id", "data1", "starred", "lookup", "display_name", "photo_id" };
              }
              AppLogger.debug("Data load started");
              Uri localUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
              ContentResolver localContentResolver = ContactManagerService.this.getContentResolver();
              // Only rows with has_phone_number=1 are read. A null cursor skips the reload
              // entirely.
              Cursor localCursor = localContentResolver.query(localUri, arrayOfString, "has_phone_number=1", null, null);
              if (localCursor != null)
              {
                long l2 = System.currentTimeMillis();
                AppLogger.verbose("Contact loading time: " + (l2 - l1) + " readCount: " + localCursor.getCount());
                l1 = System.currentTimeMillis();
                DialerDatabase database = DialerDatabase.getInstance(ContactManagerService.this);
                Set<String> known = database.getContactNumbersNotSubscribed();
                int i = database.reloadContacts(localCursor);
                // Each number new to the mirror is subscribed to, so the switch tells whether it is an app user.
                for (String number : database.getContactNumbersNotSubscribed()) {
                  if (!known.contains(number)) {
                    IntentUtil.sendSubscribeRequest(ContactManagerService.this, number);
                  }
                }
                AppLogger.debug("Data load finished");
                l2 = System.currentTimeMillis();
                AppLogger.verbose("Contact saving time: " + (l2 - l1) + " inserted: " + i);
              }
            }
            catch (Exception e)
            {
              AppLogger.logException(e);
            }
          }
          // Cleared even after a failure or a missing permission, so later changes can start a new
          // load.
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
  public IBinder onBind(Intent paramIntent)
  {
    return null;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    AppLogger.debug("onCreate()");
    // Callers submit a task that itself calls loadContactsInBackground, which then submits the
    // actual load on another pool thread.
    this.executor = Executors.newFixedThreadPool(4);
    if (hasContactPermissions())
    {
      getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, this.contactObserver);
      getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this.contactObserver);
    }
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
    // Unregisters under the same permission condition that registered the observers.
    if (hasContactPermissions()) {
      getContentResolver().unregisterContentObserver(this.contactObserver);
    }
    Intent localIntent = new Intent(getApplicationContext(), getClass());
    localIntent.setPackage(getPackageName());
    AppLogger.debug("onDestroy() restarting service");
    // The alarm fires the restart about 100 ms later.
    PendingIntent localPendingIntent = PendingIntent.getService(getApplicationContext(), 1, localIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    ((AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, 100L + SystemClock.elapsedRealtime(), localPendingIntent);
    this.executor.shutdown();
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    AppLogger.debug("onStartCommand()");
    if ((paramIntent != null) && (paramIntent.getExtras() != null) && (paramIntent.getExtras().containsKey("reload_contacts")) && (!this.syncInProgress))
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
  public void onTaskRemoved(Intent paramIntent)
  {
    AppLogger.debug("onTaskRemoved()");
    Intent localIntent = new Intent(getApplicationContext(), getClass());
    localIntent.setPackage(getPackageName());
    PendingIntent localPendingIntent = PendingIntent.getService(getApplicationContext(), 1, localIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    ((AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, 100L + SystemClock.elapsedRealtime(), localPendingIntent);
    super.onTaskRemoved(paramIntent);
  }
}
