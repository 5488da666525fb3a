package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.ArrayList;

import app.logging.AppLogger;

/**
 * Owns the SIPProvider, registers the stored user with the switch, carries out the commands that
 * the screens send on dialerguiintent and broadcasts the state back to them.
 */
public class DialerService extends Service {
    public enum BuildType { PRODUCTION, STAGING }

    public enum DialerBrand { AIRTELTALK, TOLKFREE, MAXCALL, SAIF2GLOBAL, PIDIPOMPI, TIKTALK, CEBUFONE }

    public static final String GUI_INTENT = "com.elvalio.itelmobiledialer.dialerguiintent";

    public static boolean firstLaunch = true;
    public static boolean loggingEnabled = true;
    public static boolean outgoingCallAllowed = true;
    public static ArrayList<String> recentMessages = null;
    /** The app's HTTP server, from the setting "base_url". */
    public static String baseUrl = AppPreferences.getString("base_url", "http://127.0.0.1:8080");

    private final IBinder binder = new LocalBinder();
    private SIPProvider sipProvider;

    final Handler serviceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                AppLogger.info("service message: " + msg.obj);
            } else if (msg.what == 7) {
                AppLogger.info("dashboard closed");
            }
        }
    };

    private final BroadcastReceiver guiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleGuiIntent(intent);
        }
    };

    public final class LocalBinder extends Binder {
        public DialerService getService() {
            return DialerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        baseUrl = AppPreferences.getString("base_url", baseUrl);
        sipProvider = new SIPProvider(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver, new IntentFilter(GUI_INTENT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("got_push")) {
            AppLogger.info("started by push");
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
        super.onDestroy();
    }

    public Handler getServiceHandler() {
        return serviceHandler;
    }

    public SIPProvider getSipProvider() {
        return sipProvider;
    }

    void handleGuiIntent(Intent intent) {
        AppLogger.debug("gui intent: " + intent.getExtras());
    }
}
