/*
 * Keys for TimerTracker's timers: each constant maps to at most one ElapsedTimer at a time, and
 * its name is printed in the logs.
 */
package com.elvalio.itelmobiledialer.testunit;

public enum TimerType {
    DASHBOARD,
    SPLASH_TO_DASHBOARD,
    SPLASH,
    DASHBOARD_VIEW_PAGER,
    DASHBOARD_TAB_LAYOUT,
    DASHBOARD_FRAGMENTS,
    RECENT_CALLS,
    FAVORITE,
    CONTACTS,
    MESSAGE,
    AIRTEL_CONTACT,
    STARTING_OF_DASHBOARD_TO_SET_CONTENT_OF_DASHBOARD,
	SIGN_UP_TO_DASHBOARD_ON_CREATE,
}
