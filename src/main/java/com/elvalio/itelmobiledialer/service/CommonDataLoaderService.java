package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.data.ContactNumbersIndex;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;

/**
 * Loads the data that the contact lists share after the contacts or subscribers change: with
 * RELOAD_COMMON_DATA the subscriber rows first take their names from the phone's contacts again;
 * then the index of app users' numbers by contact is rebuilt and the dashboard's pages are told.
 */
public class CommonDataLoaderService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DialerDatabase database = DialerDatabase.getInstance(CommonDataLoaderService.this);
                if (intent != null && intent.getBooleanExtra("RELOAD_COMMON_DATA", false)) {
                    database.refreshSubscriberNames();
                }
                ContactNumbersIndex.load(database.getSubscriberLookups());
                Intent loaded = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                loaded.putExtra("TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL", true);
                LocalBroadcastManager.getInstance(CommonDataLoaderService.this).sendBroadcast(loaded);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
