/*
 * Opens the dialer's SQLite database and builds its schema by applying numbered migrations in
 * order. A fresh install and an upgrade take the same path: onCreate and onUpgrade both run
 * runMigration once per version step, so a version-N database is exactly the result of migrations
 * 1 to N. clearAllTables empties the data tables and leaves the schema in place. The schema
 * version is written as the literal 7 in the constructor and again in DATABASE_VERSION, and the
 * two must match.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import app.logging.AppLogger;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public final class DatabaseHelper extends SQLiteOpenHelper {
    private String TAG = "DataBaseOpenHelper";
    /**
     * Used for logging and as the upgrade target in onCreate; it must equal the 7 passed to super
     * in the constructor.
     */
    private int DATABASE_VERSION = 7;
    private String databaseName;

    /**
     * The version passed to SQLiteOpenHelper decides whether onCreate or onUpgrade runs when the
     * database is first opened.
     */
    public DatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, 7);
        this.databaseName = dbName;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        AppLogger.log("onCreate: newVersion: " + DATABASE_VERSION);
        if (db.getVersion() == 0) {
            AppLogger.log("onCreate user is using a very old version... he needs to upgrade to the latest version");
            onUpgrade(db, 0, DATABASE_VERSION);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.log("onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);

        if (newVersion > oldVersion) {
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                DatabaseHelper.runMigration(db, version);
            }
        } else {
            return;
        }
    }

    /**
     * Versions outside 1 to 7 match no case and do nothing. A new schema version needs a case
     * here, a migrate method and a raised version number in both places.
     */
    private static void runMigration(SQLiteDatabase db, int version) {
        switch (version) {
            case 1:
                DatabaseHelper.migrateToV1(db);
                break;
            case 2:
                DatabaseHelper.migrateToV2(db);
                break;
            case 3:
                DatabaseHelper.migrateToV3(db);
                break;
            case 4:
                DatabaseHelper.migrateToV4(db);
                break;
            case 5:
                DatabaseHelper.migrateToV5(db);
                break;
            case 6:
                DatabaseHelper.migrateToV6(db);
                break;
            case 7:
                DatabaseHelper.migrateToV7(db);
                break;
        }
    }

    /**
     * Creates the base tables: call log, messages, group table, group messages, recharge, SMS log,
     * subscriber, subscriber lookup and top-up log. The IF NOT EXISTS guards let these statements
     * meet existing tables without failing.
     */
    private static void migrateToV1(SQLiteDatabase db) {
        AppLogger.log("migrating to version 1");
        String DATABASE_CREATE_LOG = "CREATE TABLE if not exists log (_id integer primary key autoincrement,"
                + "number text not null," + "type integer not null," + "call_type integer default 0,"
                + "call_rate real default 0.0," + "is_video_call integer default 0," + "date integer not null,"
                + "duration integer not null)";
        db.execSQL(DATABASE_CREATE_LOG);

        String DATABASE_CREATE_MESSAGES = "CREATE TABLE if not exists messages(callerid text primary key, "
                + "_id integer default 100, " + "filepath text default null, number text not null, messagetype"
                + " integer not null default 2, deliverystatus integer not null default 1, date integer" + " not null, messagecontent text not null, " + "notification integer, received integer not null, editcount"
                + " integer default 0, futuresendtime integer default 0," + " seentime integer default 0)";
        db.execSQL(DATABASE_CREATE_MESSAGES);

        String DATABASE_CREATE_GROUP_TABLE = "CREATE TABLE if not exists group_table(groupid text primary key, "
                + "groupname " + "text, number text not null, creator integer default 0, member integer default 1," +
                " creator_number text default '', group_type integer default 1)";
        db.execSQL(DATABASE_CREATE_GROUP_TABLE);

        String DATABASE_CREATE_CHAT_TABLE = "CREATE TABLE if not exists group_messages (callerid text primary key, "
                + "_id integer default 100, " + "filepath text default null, groupid text not null, number text" +
                " not null,"
                + " " + "messagetype integer not null default 2, deliverystatus integer not null default 1, date " +
                "integer" + " not null, messagecontent text not null, " + "notification integer, received integer not" +
                " null, editcount" + " integer default 0, futuresendtime integer default 0," +
                " seentime integer default" + " 0)";

        db.execSQL(DATABASE_CREATE_CHAT_TABLE);
        String DATABASE_CREATE_RECHARGE_TABLE = "CREATE TABLE if not exists recharge_table( "
                + "_id integer primary key autoincrement, amount text not null, currency_code text not null, "
                + "transaction_id " + "text not null, payment_method text not null, status integer not null, " +
                "refund_text text )";
        db.execSQL(DATABASE_CREATE_RECHARGE_TABLE);
        String DATABASE_CREATE_SMS_TABLE = "CREATE TABLE if not exists sms_log (_id integer primary key " +
                "autoincrement," + "number text not null," + "date integer not null,"
                + "content text not null," + "type integer not null)";
        db.execSQL(DATABASE_CREATE_SMS_TABLE);


        String DATABASE_CREATE_SUBSCRIBERS = "CREATE TABLE if not exists subscriber(_id integer, number text"
                + " primary key not null, name text, " + "lookup_key text not null, presencestate integer not null "
                + "default" + " 4, presencenote text, subscriberimagehash text, last_online_time integer" + " default" +
                " 0," + " isfavourite integer not null default 0)";
        db.execSQL(DATABASE_CREATE_SUBSCRIBERS);
        String DATABASE_CREATE_LOOKUP = "CREATE TABLE if not exists subscriber_lookup_table( "
                + "_id integer primary key autoincrement, number text not " + "null," + " lookup_key text unique"
                + " )";
        db.execSQL(DATABASE_CREATE_LOOKUP);

        String DATABASE_CREATE_TOPUPLOG = "CREATE TABLE if not exists topuplog (_id integer primary key " +
                "autoincrement,"
                + "topupid integer not null," + "number text not null," + "amount text not null default 0,"
                + "status integer not null," + "date integer not null" + ")";
        db.execSQL(DATABASE_CREATE_TOPUPLOG);
    }

    /**
     * Adds the contacts table used by the contact helpers and a processed_number column on log.
     * ALTER TABLE ADD COLUMN fails if the column already exists, so this step must run exactly
     * once, which the version loop ensures.
     */
    private static void migrateToV2(SQLiteDatabase db) {
        AppLogger.log("migrating to version 2");
        // adding contact synchronization table and column
        String DATABASE_CREATE_CONTACT = "create table if not exists contacts(_id integer primary key autoincrement,"
                + " number text not null, name text, lookup_key text not null, contact_id text not null, " +
                "photo_uri text"
                + " default null, processed_number text ," + " is_favourite integer)";
        db.execSQL(DATABASE_CREATE_CONTACT);
        String DATABASE_ALTER_CALL_LOG = "ALTER TABLE log ADD COLUMN processed_number text" + " default '';";
        db.execSQL(DATABASE_ALTER_CALL_LOG);

    }

    /**
     * Adds query_id to both message tables, which must already exist from migration 1.
     */
    private static void migrateToV3(SQLiteDatabase db) {
        AppLogger.log("migrating to version 3");
        String ALTER_MESSAGE_TABLE = "ALTER TABLE messages ADD COLUMN query_id text default null;";
        db.execSQL(ALTER_MESSAGE_TABLE);

        String ALTER_GROUP_MESSAGE_TABLE = "ALTER TABLE " + "group_messages ADD COLUMN query_id text default null;";
        db.execSQL(ALTER_GROUP_MESSAGE_TABLE);

    }

    /**
     * Creates subscribed_packages; all its package columns are stored as text.
     */
    private static void migrateToV4(SQLiteDatabase db) {
        AppLogger.log("migrating to version 4");

        String PACKAGE_TABLE = "create table if not exists subscribed_packages(_id integer primary key autoincrement,"
                + " package_id text , package_name text , package_value text, package_activation_time text, " +
                "package_deactivation_time text,"
                + " group_id text, thumbnail text, valid_till text, subtitle text , unused_balance text , " +
                "available_minutes text)";

        db.execSQL(PACKAGE_TABLE);
    }

    /**
     * Depends on migration 4 having created subscribed_packages; it adds package_type and
     * unused_minutes.
     */
    private static void migrateToV5(SQLiteDatabase db) {
        AppLogger.log("migrating to version 5");

        String PACKAGE_TABLE_ALTER = "ALTER TABLE subscribed_packages ADD COLUMN package_type text;";

        db.execSQL(PACKAGE_TABLE_ALTER);

        String UNUSED_MINUTES_ALTER = "ALTER TABLE subscribed_packages ADD COLUMN unused_minutes text;";

        db.execSQL(UNUSED_MINUTES_ALTER);
    }

    /**
     * Existing message rows get is_deletable 1 from the column default.
     */
    private static void migrateToV6(SQLiteDatabase db) {
        AppLogger.log("migrating to version 6");

        String PACKAGE_TABLE_ALTER = "ALTER TABLE messages ADD COLUMN is_deletable integer default 1;";

        db.execSQL(PACKAGE_TABLE_ALTER);

        String group_messages_ALTER = "ALTER TABLE group_messages ADD COLUMN is_deletable integer default 1;";

        db.execSQL(group_messages_ALTER);
    }

    /**
     * Existing rows in both message tables get broadcast_id 0 from the default.
     */
    private static void migrateToV7(SQLiteDatabase db) {
        AppLogger.log("migrating to version 7");

        String PACKAGE_TABLE_ALTER = "ALTER TABLE messages ADD COLUMN broadcast_id integer default 0;";

        db.execSQL(PACKAGE_TABLE_ALTER);

        String group_messages_ALTER = "ALTER TABLE group_messages ADD COLUMN broadcast_id integer default 0;";

        db.execSQL(group_messages_ALTER);
    }


    /**
     * Deletes every row from the listed tables and keeps the schema; contacts is not in the list,
     * so its rows survive. The statements run one by one without a transaction, so if one throws,
     * the earlier deletes stay, the later tables are left untouched, and the error is only logged.
     */
    public static void clearAllTables(SQLiteDatabase db) {
        try {
            db.execSQL("DELETE FROM log where 1=1;");
            db.execSQL("DELETE FROM sms_log where 1=1;");
            db.execSQL("DELETE FROM subscriber where 1=1;");
            db.execSQL("DELETE FROM messages where 1=1;");

            db.execSQL("DELETE FROM group_messages where 1=1;");
            db.execSQL("DELETE FROM subscriber_lookup_table where 1=1;");
            db.execSQL("DELETE FROM group_table where 1=1;");
            db.execSQL("DELETE FROM topuplog where 1=1;");
            db.execSQL("DELETE FROM recharge_table where 1=1;");
            db.execSQL("DELETE FROM subscribed_packages where 1=1;");

        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    @Override
    public final String getDatabaseName() {
        if (Build.VERSION.SDK_INT >= 14) {
            return super.getDatabaseName();
        } else {
            return databaseName;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
