package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.Set;

import app.logging.AppLogger;

/**
 * Looks numbers up in the phone's contacts provider.
 */
public final class ContactHelper {

    private ContactHelper() {
    }

    /**
     * A contacts Data row opened from the phone book: the app's call and chat rows.
     */
    public static final class ContactInfo {
        public String displayName;
        public String number;
        public String mimeType;
        public String summary;
        public String details;
    }

    /**
     * The phone book's contacts whose lookup key is one of lookupKeys (the app's subscribers).
     */
    public static Cursor queryAppContacts(Context context, Set<String> lookupKeys, String[] projection, String selection, String sortOrder) {
        return queryByLookupKeys(context, lookupKeys, projection, selection + " AND " + ContactsContract.Contacts.LOOKUP_KEY + " IN ", sortOrder);
    }

    /**
     * The phone book's contacts whose lookup key is none of lookupKeys.
     */
    public static Cursor queryAppOutContacts(Context context, Set<String> lookupKeys, String[] projection, String selection, String sortOrder) {
        return queryByLookupKeys(context, lookupKeys, projection, selection + " AND " + ContactsContract.Contacts.LOOKUP_KEY + " NOT IN ", sortOrder);
    }

    private static Cursor queryByLookupKeys(Context context, Set<String> lookupKeys, String[] projection, String selection, String sortOrder) {
        String[] keys = lookupKeys.toArray(new String[0]);
        StringBuilder marks = new StringBuilder("(");
        for (int i = 0; i < keys.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                selection + marks.append(")"), keys, sortOrder);
    }

    /**
     * The contacts matching a number, with "_id", "display_name", "lookup" and "photo_uri" columns,
     * or null when the number is empty or the lookup fails.
     */
    public static Cursor queryPhoneLookups(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            return context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LOOKUP_KEY,
                    ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        }
    }

    private static String lookupColumn(Context context, String number, String column) {
        Cursor cursor = queryPhoneLookups(context, number);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(column));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static String getContactName(Context context, String number) {
        return lookupColumn(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    public static String getLookupKey(Context context, String number) {
        return lookupColumn(context, number, ContactsContract.PhoneLookup.LOOKUP_KEY);
    }

    /**
     * The contact id of the number, or -1 when no contact has it.
     */
    public static long getContactId(Context context, String number) {
        String id = lookupColumn(context, number, ContactsContract.PhoneLookup._ID);
        return id == null ? -1 : Long.parseLong(id);
    }

    /**
     * The contact's URI when a contact has the number, else null.
     */
    public static Uri lookupContact(Context context, String number) {
        long id = getContactId(context, number);
        return id < 0 ? null : ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        Uri contactUri = lookupContact(context, number);
        if (contactUri == null) {
            return null;
        }
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        }
    }

    public static Bitmap loadPhoto(Context context, String number) {
        return getContactPhoto(context, number);
    }

    /**
     * The photo of the phone's own profile contact, or null.
     */
    public static Uri getOwnPhotoUri(Context context) {
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.PHOTO_URI}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return Uri.parse(cursor.getString(0));
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    /**
     * Reads the Data row behind uri, or null when it can't be read.
     */
    public static ContactInfo lookup(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{
                ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA2, ContactsContract.Data.DATA3}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ContactInfo info = new ContactInfo();
            info.displayName = cursor.getString(0);
            info.number = cursor.getString(1);
            info.mimeType = cursor.getString(2);
            info.summary = cursor.getString(3);
            info.details = cursor.getString(4);
            return info;
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        }
    }
}
