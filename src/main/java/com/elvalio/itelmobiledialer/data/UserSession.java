package com.elvalio.itelmobiledialer.data;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * The stored user: the account that sign-up saves in the "MobileDialer" preferences. Each value
 * is one preference; the several spellings of a getter read the same one.
 */
public final class UserSession {
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String PHONE = "phone";
    private static final String PRESENCE_STATUS = "presence_status";
    private static final String DIGIT_PRECISION = "digit_precision";
    private static final String SIM_SLOT = "sim_slot";
    private static final String PARTNER_USER = "partner_user";
    private static final String DEMO_USER = "demo_user";
    private static final String TRACKING_DISABLED = "tracking_disabled";
    private static final String GET_STARTED_LOGGED = "get_started_logged";

    private UserSession() {
    }

    /**
     * The values live in AppPreferences, which the Application initialises; nothing is cached here.
     */
    public static void init() {
    }

    public static String getUsername() {
        return AppPreferences.getString(USERNAME, "");
    }

    public static void setUsername(String username) {
        AppPreferences.putString(USERNAME, username);
    }

    public static String getUserName() {
        return getUsername();
    }

    public static String getUserId() {
        return getUsername();
    }

    public static String getUserNumber() {
        return getUsername();
    }

    public static String getAccountId() {
        return getUsername();
    }

    public static String getUserKey() {
        return getUsername();
    }

    public static String getPassword() {
        return AppPreferences.getString(PASSWORD, "");
    }

    public static void setPassword(String password) {
        AppPreferences.putString(PASSWORD, password);
    }

    public static String getUserPin() {
        return getPassword();
    }

    public static String getUserToken() {
        return getPassword();
    }

    public static String getAuthToken() {
        return getPassword();
    }

    public static String getAccountToken() {
        return getPassword();
    }

    public static String getSecretKey() {
        return getPassword();
    }

    /**
     * The user's own number; sign-up stores the username when no phone is given.
     */
    public static String getPhone() {
        return AppPreferences.getString(PHONE, getUsername());
    }

    public static String getOwnNumber() {
        return getPhone();
    }

    /**
     * The calling code of the own number, read in international form; 0 when it has none.
     */
    public static int getCountryCode() {
        String digits = getPhone().replaceAll("\\D", "");
        try {
            return PhoneNumberUtil.getInstance().parse("+" + digits, null).getCountryCode();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getCountryPrefix() {
        return String.valueOf(getCountryCode());
    }

    /**
     * How many trailing digits number matching compares; 0 compares all digits.
     */
    public static int getDigitPrecision() {
        return AppPreferences.getInt(DIGIT_PRECISION);
    }

    public static int getSimSlot() {
        return AppPreferences.getInt(SIM_SLOT);
    }

    /**
     * The presence the user chose in the account screen.
     */
    public static boolean isOffline() {
        return "offline".equals(AppPreferences.getString(PRESENCE_STATUS, "available"));
    }

    public static String getSessionState() {
        return getUsername().length() != 0 && getPassword().length() != 0 ? "signed in" : "signed out";
    }

    public static boolean isPartnerUser() {
        return AppPreferences.getBoolean(PARTNER_USER);
    }

    public static boolean isDemoUser() {
        return AppPreferences.getBoolean(DEMO_USER);
    }

    public static boolean isTrackingDisabled() {
        return AppPreferences.getBoolean(TRACKING_DISABLED);
    }

    public static boolean isAnalyticsDisabled() {
        return isTrackingDisabled();
    }

    public static boolean isGetStartedLogged() {
        return AppPreferences.getBoolean(GET_STARTED_LOGGED);
    }
}
