/*
 * Defines the schema of the app's local SQLite database, a file of the given name at schema
 * version 7, with tables for events, properties, finishers and checkpoints. SQLiteOpenHelper calls
 * onCreate when the file does not exist yet and onUpgrade when the stored version is lower than
 * DATABASE_VERSION; both end by running the same four create statements. The table and column
 * constants are public so the DAO classes build their queries from them. Finisher and checkpoint
 * rows point at an event through a plain integer event_id column with default 0, not a declared
 * foreign key.
 */
package com.jaltalio.timingrufus.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.jaltalio.timingrufus.common.Log;

public class DbHelper extends SQLiteOpenHelper {

    private static final Class<?> TAG = DbHelper.class;

    private static final String DATABASE_NAME = "competition.db";
    /**
     * Raising this number makes the next open run onUpgrade, which drops and recreates every
     * table.
     */
    private static final int DATABASE_VERSION = 7;

    // Database table names
    public static final String TABLE_FINISHER = "finsher";
    public static final String TABLE_EVENT = "events";
    public static final String TABLE_PROPERTY = "property";
    public static final String TABLE_CHECKPOINT = "checkpoints";

    // Finisher columns
    public static final String COLUMN_FINISHER_NUMBER = "number";
    public static final String COLUMN_FINISHER_TIME = "time";
    public static final String COLUMN_FINISHER_POSITION = "position";
    public static final String COLUMN_FINISHER_CATEGORY = "category";
    public static final String COLUMN_FINISHER_NAME = "name";
    public static final String COLUMN_FINISHER_SYNCED = "synced";
    /**
     * Holds the _ID of an events row. FinisherDao filters on it, and TimeEventDao.updateId
     * rewrites it when an event's id changes.
     */
    public static final String COLUMN_FINISHER_EVENT = "event_id";

    // Event columns
    public static final String COLUMN_EVENT_TYPE = "event_type";
    public static final String COLUMN_EVENT_NAME = "event_event_name";
    public static final String COLUMN_EVENT_CHECKPOINT_NAME = "event_checkpoint_name";
    public static final String COLUMN_EVENT_START_TIME = "event_start_time";
    public static final String COLUMN_EVENT_END_TIME = "event_end_time";
    public static final String COLUMN_EVENT_REMOTE_ID = "remote_id";

    // Property columns
    public static final String COLUMN_PROPERTY_KEY = "key";
    public static final String COLUMN_PROPERTY_VALUE = "value";

    // Checkpoint columns
    public static final String COLUMN_CHECKPOINT_NAME = "name";
    public static final String COLUMN_CHECKPOINT_EVENT = "event_id";
    /**
     * NOT NULL with no default, so every checkpoint insert has to carry a value here.
     */
    public static final String COLUMN_CHECKPOINT_REMOTE_ID = "remote_id";

    /**
     * SQLite stores the BOOLEAN synced column as a number, and FinisherDao reads it back as true
     * only when the stored value is 1.
     */
    private static final String CREATE_TABLE_FINISHER = "create table "
            + TABLE_FINISHER + "(" + BaseColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_FINISHER_NUMBER + " INTEGER NOT NULL, "
            + COLUMN_FINISHER_TIME + " INTEGER NOT NULL, "
            + COLUMN_FINISHER_POSITION + " INTEGER NOT NULL, "
            + COLUMN_FINISHER_CATEGORY + " TEXT, "
            + COLUMN_FINISHER_NAME + " TEXT, "
            + COLUMN_FINISHER_SYNCED + " BOOLEAN DEFAULT FALSE, "
            + COLUMN_FINISHER_EVENT + " INTEGER NOT NULL DEFAULT 0);";

    private static final String CREATE_TABLE_CHECKPOINT = "create table "
            + TABLE_CHECKPOINT + "(" + BaseColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_CHECKPOINT_REMOTE_ID + " INTEGER NOT NULL, "
            + COLUMN_CHECKPOINT_NAME + " TEXT, "
            + COLUMN_CHECKPOINT_EVENT + " INTEGER NOT NULL DEFAULT 0);";

    /**
     * AUTOINCREMENT picks an _ID only when the insert gives none; TimeEventDao.insert writes a
     * positive model id here explicitly.
     */
    private static final String CREATE_TABLE_EVENTS = "create table "
            + TABLE_EVENT + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_EVENT_TYPE + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_EVENT_NAME + " TEXT NOT NULL, "
            + COLUMN_EVENT_CHECKPOINT_NAME + " TEXT, "
            + COLUMN_EVENT_START_TIME + " INTEGER NOT NULL DEFAULT 0,"
            + COLUMN_EVENT_END_TIME + " INTEGER NOT NULL DEFAULT 0);";

    /**
     * The key is unique with ON CONFLICT FAIL, so adding a second row with an existing key is
     * refused, and SQLiteDatabase.insert then returns -1.
     */
    private static final String CREATE_TABLE_PROPERTY = "create table "
            + TABLE_PROPERTY + "(" + BaseColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_PROPERTY_KEY + " TEXT NOT NULL UNIQUE on conflict FAIL, "
            + COLUMN_PROPERTY_VALUE + " TEXT);";


    public DbHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only on a database file that has no schema yet, and builds all four tables there.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_EVENTS);
        database.execSQL(CREATE_TABLE_PROPERTY);
        database.execSQL(CREATE_TABLE_FINISHER);
        database.execSQL(CREATE_TABLE_CHECKPOINT);
    }

    /**
     * Ignores oldVersion: any version step drops the four tables, losing every row, and recreates
     * them from the current statements. IF EXISTS keeps the drops from failing when a table was
     * never created under the older schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKPOINT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FINISHER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROPERTY);

        db.execSQL(CREATE_TABLE_EVENTS);
        db.execSQL(CREATE_TABLE_PROPERTY);
        db.execSQL(CREATE_TABLE_FINISHER);
        db.execSQL(CREATE_TABLE_CHECKPOINT);
        Log.w(TAG,
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
    }
}
