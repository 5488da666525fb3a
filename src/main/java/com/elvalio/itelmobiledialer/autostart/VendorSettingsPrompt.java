/*
 * Shows an alert that cannot be dismissed, asking the user to enable the app in a vendor settings
 * screen, then opens that screen. showAutoStartPrompt goes on only when
 * VendorBrands.hasAutoStartSettings confirms the screen resolves. showPromptDialog then takes the
 * entry for the same upper-cased brand. Tapping the single button writes a preference flag and
 * then launches the explicit intent.
 */
package com.elvalio.itelmobiledialer.autostart;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.airtel.airteltalk.R;

import app.logging.AppLogger;

public final class VendorSettingsPrompt {
    public final void showAutoStartPrompt(final Context context) {
        String model = Build.MODEL;
        String brand = Build.BRAND.toUpperCase();
        AppLogger.error("device name: " + model + " brand" + brand);
        // For an unsupported brand, or a screen that does not resolve, nothing is shown and the
        // method simply returns.
        if (VendorBrands.hasAutoStartSettings(context)) {
            this.showPromptDialog(context, brand);
            return;
        }

    }

    private void showPromptDialog(final Context context, final String brand) {
        final VendorSettingsEntry entry = VendorBrands.VENDOR_SETTINGS.get(brand);
        AppLogger.error(" mobile type: ".concat(String.valueOf(brand)));
        (new AlertDialog.Builder(context)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(entry.getBrandName()).setMessage(String.format(entry.getMessageFormat(), new Object[]{context.getString(R.string.app_name)})).setPositiveButton(entry.getButtonLabel(), new DialogInterface.OnClickListener () {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // commit() writes synchronously, so the flag is stored before the settings
                // activity takes over.
                editor.putBoolean("key_is_first_run_protected", false);
                editor.commit();
                VendorSettingsPrompt.openVendorSettings(context, entry);
            }
        }).setCancelable(false).show();
    }

    /**
     * Uses the same package and activity pair that hasAutoStartSettings resolved. If the activity
     * still is not found, the exception is logged and the method returns.
     */
    private static void openVendorSettings(Context context, VendorSettingsEntry entry) {
        String device = Build.MODEL;
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(entry.getPackageName(), entry.getActivityName()));
            context.startActivity(intent);
            return;
        } catch (ActivityNotFoundException exception) {
            AppLogger.logException(exception);
            return;
        }
    }
}
