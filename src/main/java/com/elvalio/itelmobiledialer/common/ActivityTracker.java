/*
 * Keeps the build type and brand in static fields, answers the feature checks, and counts the
 * screens marked active. Every is...Enabled check returns true through isEnabled. The contact tab
 * depends on the IM flag of SIPProvider's STUN info. Each track variant calls track, which only
 * writes the brand, build type and active count to the debug log.
 */
package com.elvalio.itelmobiledialer.common;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.logging.AppLogger;

/**
 * The build's brand and type, the feature switches the screens ask for, and a usage log of the
 * screens that are shown.
 */
public final class ActivityTracker {
    public static DialerService.BuildType buildType = DialerService.BuildType.PRODUCTION;
    public static DialerService.DialerBrand brand = DialerService.DialerBrand.AIRTELTALK;
    /**
     * Copied from brand once, when the class initialises. Assigning brand later leaves dialerBrand
     * unchanged.
     */
    public static DialerService.DialerBrand dialerBrand = brand;

    private static final ActivityTracker instance = new ActivityTracker();
    private static int activeScreens;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    public static boolean isAppContactTabAvailable() {
        return SIPProvider.getStunInfo().IM;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isBalanceEnabled() {
        return isEnabled();
    }

    public static boolean isPurchaseEnabled() {
        return isEnabled();
    }

    public static boolean isShareCreditEnabled() {
        return isEnabled();
    }

    /**
     * The synchronized pair keeps increments and decrements made on different threads from being
     * lost.
     */
    public static synchronized void markActive() {
        activeScreens++;
    }

    public static synchronized void markInactive() {
        // An extra markInactive leaves the count at 0 instead of letting it go negative.
        if (activeScreens > 0) {
            activeScreens--;
        }
    }

    public static void track() {
        AppLogger.debug("track: " + brand + " " + buildType + " active screens " + activeScreens);
    }

    public static void trackView() {
        track();
    }

    public static void trackScreen() {
        track();
    }

    public static void trackBalanceView() {
        track();
    }

    public static void trackPackageView() {
        track();
    }

    public static void trackPackageClick() {
        track();
    }

    public static void trackTabSetup() {
        track();
    }

    public static void trackMessageMenu() {
        track();
    }

    public static void trackNavSetup() {
        track();
    }
}
