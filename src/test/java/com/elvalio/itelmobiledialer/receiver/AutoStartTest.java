/*
 * Writes the "autostart" preference, sends a boot-completed broadcast and checks that
 * SplashScreenActivity is started when the preference is on and nothing is started when it is off.
 */
package com.elvalio.itelmobiledialer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * commit writes the preference before the broadcast goes out, and idling lets the receiver
     * run. getNextStartedActivity removes the intent it returns, so the second boot sees only what
     * it started itself, or null.
     */
    private Intent boot(boolean autostart) {
        app.getSharedPreferences("MobileDialer", 0).edit().putBoolean("autostart", autostart).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootOpensTheSplashScreenOnlyWithAutoStartOn() {
        assertEquals(SplashScreenActivity.class.getName(), boot(true).getComponent().getClassName());
        assertNull(boot(false));
    }
}
