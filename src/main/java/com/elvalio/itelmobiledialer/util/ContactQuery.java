/*
 * Looks up one contact through the phone's contacts provider. queryContact finds the contact by
 * lookup key and returns an open cursor, which the caller reads and closes. queryPhoneNumbers
 * reads every phone row whose contact id matches into PhoneNumber objects.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.elvalio.itelmobiledialer.model.PhoneNumber;

import java.util.ArrayList;

/**
 * Reads one contact and its numbers from the phone's contacts provider.
 */
public final class ContactQuery {

    private ContactQuery() {
    }

    /**
     * The contact with the lookup key: a Contacts cursor with its id, name, number flag, star and photo.
     */
    public static Cursor queryContact(Context context, String lookupKey) {
        // The lookup URI points at the contact that owns the key, and the query has no selection.
        // The cursor therefore holds that contact only, or is empty or null when the provider
        // finds nothing.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        return context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.PHOTO_URI}, null, null, null);
    }

    public static ArrayList<PhoneNumber> queryPhoneNumbers(Context context, String contactId) {
        ArrayList<PhoneNumber> numbers = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.TYPE},
                Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        // query can return null; the method then returns an empty list rather than failing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is NUMBER and column 1 is TYPE, in the projection's order.
                numbers.add(new PhoneNumber(cursor.getString(0), cursor.getInt(1)));
            }
            cursor.close();
        }
        return numbers;
    }
}
