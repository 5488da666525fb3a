/*
 * Maps device brands to an explicit vendor settings screen and tells whether that screen exists on
 * this device. A static initializer fills VENDOR_SETTINGS with one VendorSettingsEntry per brand
 * key and lists the same keys in SUPPORTED_BRANDS. hasAutoStartSettings reads both, so a caller
 * should look up an entry only after it returns true. All collections are public, mutable and
 * shared by the whole process.
 */
package com.elvalio.itelmobiledialer.autostart;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

import app.logging.AppLogger;

public final class VendorBrands {
    public static String SYMPHONY_BRAND = "SYMPHONY";
    public static String HUAWEI_BRAND = "HUAWEI";
    public static String XIAOMI_BRAND = "XIAOMI";
    /**
     * Keyed by the upper-case brand constants. Every key in SUPPORTED_BRANDS needs an entry here,
     * because hasAutoStartSettings uses the looked-up entry without a null check.
     */
    public static HashMap<String, VendorSettingsEntry> VENDOR_SETTINGS = new HashMap();
    public static ArrayList<String> SUPPORTED_BRANDS = new ArrayList();
    public static ArrayList<String> WHITELISTED_MODELS = new ArrayList();

    /**
     * Returns true only when the upper-cased Build.BRAND is a supported key and its package and
     * activity pair resolves to an installed activity. Any other brand returns false without
     * querying PackageManager.
     */
    public static boolean hasAutoStartSettings(Context context) {
        String brand = Build.BRAND.toUpperCase();
        AppLogger.error(" brand".concat(String.valueOf(brand)));
        if (SUPPORTED_BRANDS.contains(brand)) {
            VendorSettingsEntry entry = VENDOR_SETTINGS.get(brand);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(entry.getPackageName(), entry.getActivityName()));
            boolean resolvable = isIntentResolvable(context, intent);
            AppLogger.error(" ".concat(String.valueOf(resolvable)));
            return resolvable;
        } else {
            return false;
        }
    }

    /**
     * The intent names an explicit component, so the result is true only when PackageManager
     * returns at least one activity under MATCH_DEFAULT_ONLY. An empty list gives false.
     */
    private static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    static {
        // Static initializers run in source order, so the collections created on the field lines
        // above already exist when this block fills them. Each message format has one %s for the
        // app name and ends with %n.
        VendorSettingsEntry entry = new VendorSettingsEntry();
        entry.setBrandName(SYMPHONY_BRAND);
        entry.setMessageFormat("%s requires to be enabled in 'Smart Clean up' to function properly.%n");
        entry.setButtonLabel("Smart Clean");
        entry.setPackageName("com.android.settings");
        entry.setActivityName("com.android.settings.fuelgauge.PowerUsageSummary");
        VENDOR_SETTINGS.put(SYMPHONY_BRAND, entry);
        entry = new VendorSettingsEntry();
        entry.setBrandName(HUAWEI_BRAND);
        entry.setMessageFormat("%s requires to be enabled in 'Protected App' to function properly.%n");
        entry.setButtonLabel("Protected App");
        entry.setPackageName("com.huawei.systemmanager");
        entry.setActivityName("com.huawei.systemmanager.optimize.process.ProtectActivity");
        VENDOR_SETTINGS.put(HUAWEI_BRAND, entry);
        entry = new VendorSettingsEntry();
        entry.setBrandName(XIAOMI_BRAND);
        entry.setMessageFormat("%s requires to be enabled in 'Auto Start' to function properly.%n");
        entry.setButtonLabel( "Auto Start");
        entry.setPackageName("com.miui.securitycenter");
        entry.setActivityName( "com.miui.permcenter.autostart.AutoStartManagementActivity");
        VENDOR_SETTINGS.put(XIAOMI_BRAND, entry);
        // hasAutoStartSettings checks membership in this list first. Its three keys match the
        // three map entries above.
        SUPPORTED_BRANDS.add(HUAWEI_BRAND);
        SUPPORTED_BRANDS.add(XIAOMI_BRAND);
        SUPPORTED_BRANDS.add(SYMPHONY_BRAND);
        WHITELISTED_MODELS.add("Redmi 3S");
        WHITELISTED_MODELS.add("Redmi Note 3");
    }
}
