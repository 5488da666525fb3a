/*
 * Static data-access helpers for the dialer's SQLite database: they delete messages and group
 * messages by caller id, read lookup keys and contacts, and set or clear the contact favourite
 * flag. init must run first, because it stores the DatabaseHelper and ContentResolver that the
 * nested classes share. Writers notify content URIs after changing rows so observers can requery.
 * Readers return an open cursor already on its first row, or null. Database errors are logged and
 * turned into a -1 or null result instead of being thrown.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import app.logging.AppLogger;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public final class DatabaseAccess {
    /**
     * Set only by init; until then each operation's null dereference happens inside its try block,
     * so it is logged and the call returns -1 or null.
     */
    private static DatabaseHelper databaseHelper;
    private static ContentResolver contentResolver;

    public final static void init(Context context) {
        databaseHelper = DialerDatabase.getInstance(context).getDbHelper();
        contentResolver = context.getContentResolver();
    }

    public static final class GroupMessageDao {
        /**
         * Builds a quoted IN list and deletes the matching group_messages rows. For ids a and b'c
         * the where clause becomes " callerid  IN ('a','b''c') ". A null element becomes the text
         * 'null'. An empty list makes deleteCharAt remove the "(" instead of a comma, so the
         * statement fails, is logged, and -1 is returned. A null list throws before the try block.
         */
        public static long deleteGroupMessages(ArrayList<String> callerIDList) {
            String deleteCommand = " IN (";
            StringBuilder builder = new StringBuilder(deleteCommand);
            for (String CallerID : callerIDList) {
                builder.append("'");
                // quotes are doubled so the id stays inside the SQL string literal
                builder.append(String.valueOf(CallerID).replace("'", "''"));
                builder.append("',");
            }
            // Drops the comma left after the last quoted id.
            builder.deleteCharAt(builder.length() - 1);
            builder.append(") ");
            // Stays -1 on failure; otherwise it holds the number of rows SQLite reports as
            // deleted.
            long val = -1;
            try {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                String sql = " callerid " + builder.toString();
                val = db.delete("group_messages", sql, null);
                // Both URIs are notified even when no row matched, so observers of either list
                // requery.
                contentResolver.notifyChange(DialerDatabase.messageLogUri, null);
                contentResolver.notifyChange(DialerDatabase.groupMessagesUri, null);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
            return val;
        }
    }

    public static final class MessageDao {
        /**
         * Same IN-list construction as deleteGroupMessages, but it targets the messages table; the
         * same edge cases apply to empty and null input, and it notifies the same two URIs.
         */
        public static long deleteMessages(ArrayList<String> callerIDList) {
            String deleteCommand = " IN (";
            StringBuilder builder = new StringBuilder(deleteCommand);
            for (String CallerID : callerIDList) {
                builder.append("'");
                // quotes are doubled so the id stays inside the SQL string literal
                builder.append(String.valueOf(CallerID).replace("'", "''"));
                builder.append("',");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append(") ");
            long val = -1;
            try {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                String sql = " callerid " + builder.toString();
                val = db.delete("messages", sql, null);
                contentResolver.notifyChange(DialerDatabase.messageLogUri, null);
                contentResolver.notifyChange(DialerDatabase.groupMessagesUri, null);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
            return val;
        }

    }

    public static final class LookupTableDao {

        /**
         * Returns a cursor over every lookup_key and number pair, already moved to the first row.
         * It returns null when the table is empty or the query fails, so callers must null-check
         * it and close any cursor they receive.
         */
        public static Cursor getLookupKeys() {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                cursor = db.rawQuery("SELECT lookup_key,number FROM subscriber_lookup_table", null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor;
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            // Closes a cursor that came back with no rows so it is not leaked when null is
            // returned.
            if (cursor != null) cursor.close();
            return null;
        }


    }

    public static final class ContactDao {

        /**
         * Only a positive row count triggers a notification, so a failure (-1) or a no-op (0)
         * wakes no observers.
         */
        private static void notifyIfChanged(int affectedRows) {
            if (affectedRows > 0) {
                contentResolver.notifyChange(DialerDatabase.subscriberPresenceUri, null);
            }

        }

        /**
         * Returns the number of contacts rows removed for the key, 0 if none matched, or -1 if the
         * delete threw.
         */
        public static int deleteContact(String lookup_key) {
            int val = -1;
            try {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                String whereClause = "lookup_key = ?";
                String[] whereArgs = {lookup_key};
                val = db.delete("contacts", whereClause, whereArgs);
                notifyIfChanged(val);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            return val;
        }

        /**
         * The argument is bound to lookup_key rather than to a number column. The method sets
         * is_favourite to 0 and returns the updated row count, or -1 on failure.
         */
        public static int removeFavourite(String number) {
            int val = -1;
            try {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("is_favourite", 0);
                String whereClause = "lookup_key=?";
                String[] allArgs = {number};
                val = db.update("contacts", cv, whereClause, allArgs);
                notifyIfChanged(val);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            return val;
        }

        /**
         * Follows the same contract as getLookupKeys: a cursor on its first row over all contacts
         * columns, or null when the table is empty or the query fails.
         */
        public static Cursor getContacts() {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                cursor = db.rawQuery("SELECT * FROM contacts", null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor;
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            if (cursor != null) cursor.close();
            return null;
        }

        /**
         * Sets is_favourite to 1 on rows with the given lookup key, notifies only if a row
         * changed, and returns the count, or -1 on failure.
         */
        public static int addFavourite(String lookupKey) {
            int val = -1;
            try {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("is_favourite", 1);

                String whereClause = "lookup_key=?";
                String[] allArgs = {lookupKey};
                val = db.update("contacts", cv, whereClause, allArgs);
                notifyIfChanged(val);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            return val;
        }

    }
}
