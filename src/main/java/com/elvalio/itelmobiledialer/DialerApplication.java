/*
 * onCreate hands the application context to each static init the app relies on. This runs once per
 * process, before any activity starts, so that state exists whenever a screen calls it.
 */
package com.elvalio.itelmobiledialer;

import android.app.Application;
import android.content.Context;

import com.elvalio.api.fileApi.FileApiManager;

import com.elvalio.itelmobiledialer.codec.CodecProbe;
import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.MissedCallCounter;
import com.elvalio.itelmobiledialer.data.UnseenImsCounter;
import com.elvalio.itelmobiledialer.databaseentry.DatabaseAccess;
import com.elvalio.itelmobiledialer.testunit.TestRunTracker;
import com.elvalio.itelmobiledialer.util.AppAccess;
import com.elvalio.itelmobiledialer.util.FontManager;
import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * Runs the static inits that the screens expect before they open.
 */
public class DialerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // AppPreferences comes first because UserSession reads every stored value through it.
        AppPreferences.init(this);
        MissedCallCounter.init(this);
        UnseenImsCounter.init(this);
        FontManager.loadFonts(this);
        IntentUtil.IntentSender.init(this);
        TestRunTracker.initCounters();
        AppAccess.init(this);
        DatabaseAccess.init(this);
        FileApiManager.initialize(this);
        // CodecProbe gets the same private "MobileDialer" preferences file that holds the stored
        // user.
        CodecProbe.startProbe(getSharedPreferences("MobileDialer", Context.MODE_PRIVATE));
    }
}
