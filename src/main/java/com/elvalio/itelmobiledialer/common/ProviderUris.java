/*
 * Holds the content URIs of the app's provider tables, all under one authority and told apart by
 * their last path segment.
 */
package com.elvalio.itelmobiledialer.common;

import android.net.Uri;

public final class ProviderUris {
    /**
     * Parsed once at class load and shared, since Uri objects are immutable.
     */
    public static final Uri LOG_URI = Uri.parse("content://com.airtel.airteltalk/log");
    public static final Uri SMS_LOG_URI = Uri.parse("content://com.airtel.airteltalk/sms_log");
    public static final Uri SUBSCRIBER_URI = Uri.parse("content://com.airtel.airteltalk/subscriber");
    public static final Uri MESSAGES_URI = Uri.parse("content://com.airtel.airteltalk/messages");
    public static final Uri MESSAGES_HISTORY_URI = Uri.parse("content://com.airtel.airteltalk/messages_history");
    public static final Uri TOPUP_LOG_URI = Uri.parse("content://com.airtel.airteltalk/topuplog");
    public static final Uri RECHARGE_TABLE_URI = Uri.parse("content://com.airtel.airteltalk/recharge_table");
    public static final Uri CONTACTS_URI = Uri.parse("content://com.airtel.airteltalk/contacts");
}
