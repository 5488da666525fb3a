/*
 * A fake contacts provider for Robolectric tests. Contacts live in an in-memory map keyed by
 * lookup key, and query builds MatrixCursor rows from Contact.column for three URI shapes: phone
 * data rows (optionally narrowed by contact id or name filter), phone-number lookup, and
 * lookup-key URIs. Tests call install first, then add contacts, then hand phones() to the app's
 * mirror. update and delete change the map and notify the contacts URI so observers re-read, while
 * changed() notifies the phone URI on request.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.databaseentry.DatabaseAccess;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's contacts provider for the tests: contacts with numbers, looked up, starred and
 * deleted the way the app asks the real one.
 */
public class FakeContactsProvider extends ContentProvider {

    /**
     * One contact; column maps a projection column name to its value, so every query shape builds
     * its rows from the same source.
     */
    public static final class Contact {
        public final long id;
        public final String lookupKey;
        public final String name;
        public final String[] numbers;
        public int starred;

        Contact(long id, String name, int starred, String... numbers) {
            this.id = id;
            // The lookup key is derived from the id, e.g. id 1 gives "key-1", and is also the map
            // key, so adding a second contact with the same id replaces the first.
            this.lookupKey = "key-" + id;
            this.name = name;
            this.starred = starred;
            this.numbers = numbers;
        }

        Object column(String column, String number) {
            switch (column) {
                // Phone rows get a per-number id: contact id times 100 plus the number's index, so
                // the second number of contact 1 is 101. Contact-level rows pass a null number and
                // use the plain id.
                case "_id": return number == null ? id : id * 100 + java.util.Arrays.asList(numbers).indexOf(number);
                case "contact_id": return id;
                case "lookup": return lookupKey;
                case "display_name": case "display_name_alt": return name;
                case "starred": return starred;
                case "has_phone_number": return numbers.length > 0 ? 1 : 0;
                case "data1": return number;
                case "data2": return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                // Columns with no case, such as photo_uri in phones(), come back null rather than
                // failing.
                default: return null;
            }
        }
    }

    /**
     * Insertion-ordered, so rows come back in the order contacts were added; re-adding an existing
     * key keeps its old position.
     */
    public final Map<String, Contact> contacts = new LinkedHashMap<>();

    /**
     * Registers a new provider and gives the test a fresh app database.
     */
    public static FakeContactsProvider install() {
        DialerDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        DatabaseAccess.init(RuntimeEnvironment.getApplication());
        // Both contacts permissions are granted so the app's permission checks pass before it
        // reaches the provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS");
        // Registering under the real contacts authority makes ContentResolver calls on
        // ContactsContract URIs reach this instance.
        return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    public Contact add(long id, String name, int starred, String... numbers) {
        Contact contact = new Contact(id, name, starred, numbers);
        contacts.put(contact.lookupKey, contact);
        return contact;
    }

    /**
     * The rows the app mirrors: one per number, as the phone-numbers table gives them.
     */
    public Cursor phones() {
        return query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"_id", "contact_id", "data1",
                "starred", "lookup", "display_name", "photo_uri"}, null, null, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor = new MatrixCursor(projection);
        // Iterates a snapshot of the values. sortOrder and the selection string are ignored, and a
        // URI that matches no branch yields an empty cursor.
        for (Contact contact : new ArrayList<>(contacts.values())) {
            if (path.get(0).equals("data")) {
                // && binds tighter than ||, so a contact is skipped when a selection argument
                // names another contact id, or when a filter URI's last segment is not a
                // case-insensitive substring of the name.
                if (selectionArgs != null && !selectionArgs[0].equals(String.valueOf(contact.id))
                        || path.contains("filter") && !contact.name.toLowerCase().contains(uri.getLastPathSegment().toLowerCase())) {
                    continue;
                }
                for (String number : contact.numbers) {
                    addRow(cursor, projection, contact, number);
                }
            } else if (path.get(0).equals("phone_lookup")) {
                for (String number : contact.numbers) {
                    // Numbers compare on digits only, so a stored "+44 7700 900001" matches a
                    // lookup of "447700900001". Each contact gives at most one row, with a null
                    // number so _id is the contact id.
                    if (number.replaceAll("\\D", "").equals(path.get(1).replaceAll("\\D", ""))) {
                        addRow(cursor, projection, contact, null);
                        break;
                    }
                }
            } else if (path.size() > 2 && path.get(1).equals("lookup") && path.get(2).equals(contact.lookupKey)) {
                addRow(cursor, projection, contact, null);
            }
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String[] projection, Contact contact, String number) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = contact.column(projection[i], number);
        }
        cursor.addRow(row);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The first selection argument is taken as the lookup key; the URI and selection string
        // are not consulted.
        Contact contact = contacts.get(selectionArgs[0]);
        if (contact == null) {
            return 0;
        }
        contact.starred = values.getAsInteger(ContactsContract.Contacts.STARRED);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The URI's last segment is the lookup key. The change is notified even when nothing was
        // removed.
        int deleted = contacts.remove(uri.getLastPathSegment()) == null ? 0 : 1;
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return deleted;
    }

    /**
     * Tells the app's observers that the phone's contacts changed.
     */
    public void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
}
