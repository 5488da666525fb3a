/*
 * Checks that the auto-start prompt depends on the device brand. showFor fakes the brand,
 * registers a settings component with the package manager, runs the prompt and drains the main
 * looper. Each test then looks for the latest dialog.
 */
package com.elvalio.itelmobiledialer.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class VendorSettingsPromptTest {

    private Activity showFor(String brand, ComponentName installed) {
        ShadowBuild.setBrand(brand);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (installed != null) {
            // Registers the component so that an intent naming it resolves on the shadow package
            // manager.
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installed);
        }
        new VendorSettingsPrompt().showAutoStartPrompt(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void listedBrandIsPromptedAndSentToItsSettings() {
        ComponentName protect = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        Activity activity = showFor("huawei", protect);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Accepting must start exactly the registered component and write false to the first-run
        // key. The read defaults to true, so a key that was never written also fails the check.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(protect, started.getComponent());
        assertEquals(false, activity.getSharedPreferences("MobileDialer", 0)
                .getBoolean("key_is_first_run_protected", true));
    }

    @Test
    public void symphonyHasItsEntryPrompted() {
        showFor("Symphony", new ComponentName("com.android.settings",
                "com.android.settings.fuelgauge.PowerUsageSummary"));
        assertNotNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void unlistedBrandGetsNoPrompt() {
        // The vendor component is installed here too, so only the unlisted brand keeps the dialog
        // away.
        showFor("acme", new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
