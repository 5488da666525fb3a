package com.elvalio.itelmobiledialer.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app users' numbers of each phone contact, by the contact's lookup key, as the subscriber
 * lookup table holds them. The lists read it to mark app users and find their presence and photos.
 */
public final class ContactNumbersIndex {
    public static volatile Map<String, Iterable<String>> numbersByLookupKey = new HashMap<>();

    private ContactNumbersIndex() {
    }

    /**
     * Rebuilds the index from a cursor with "number" and "lookup_key" columns, and closes it.
     */
    public static void load(Cursor lookups) {
        Map<String, Iterable<String>> index = new HashMap<>();
        if (lookups != null) {
            while (lookups.moveToNext()) {
                String lookupKey = lookups.getString(lookups.getColumnIndex("lookup_key"));
                ArrayList<String> numbers = (ArrayList<String>) index.get(lookupKey);
                if (numbers == null) {
                    numbers = new ArrayList<>();
                    index.put(lookupKey, numbers);
                }
                numbers.add(lookups.getString(lookups.getColumnIndex("number")));
            }
            lookups.close();
        }
        numbersByLookupKey = index;
    }
}
