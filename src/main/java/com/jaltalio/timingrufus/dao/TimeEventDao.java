/*
 * Stores events in the events table and reads them back as TimeEvent models, each with name,
 * checkpoint name, type and start and end times. A single lazily built instance holds a DbHelper
 * and one writable handle that it also uses for reads. insert can keep an id the model already
 * has, and updateId can later move an event to a new id together with its finisher rows, which
 * keeps them linked through event_id. exists, getEventById and getAll read rows back by id or in
 * full.
 */
package com.jaltalio.timingrufus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.jaltalio.timingrufus.TimingRufusApp;
import com.jaltalio.timingrufus.common.Log;
import com.jaltalio.timingrufus.model.TimeEvent;

import java.util.ArrayList;
import java.util.List;

public class TimeEventDao {

    private static final Class<?> TAG = TimeEventDao.class;

    /**
     * Built on the first getInstance call from the application context and reused afterwards.
     */
    private static TimeEventDao instance = null;

    private DbHelper dbHelper;
    private SQLiteDatabase dataBase;
    /**
     * Projection shared by exists, getAll and getEventById; each value is fetched by column name.
     */
    private String[] COLUMNS = {
            BaseColumns._ID,
            DbHelper.COLUMN_EVENT_NAME,
            DbHelper.COLUMN_EVENT_CHECKPOINT_NAME,
            DbHelper.COLUMN_EVENT_TYPE,
            DbHelper.COLUMN_EVENT_START_TIME,
            DbHelper.COLUMN_EVENT_END_TIME };

    public static TimeEventDao getInstance() {
        if(instance == null) {
            instance = new TimeEventDao(TimingRufusApp.getContext());
        }
        return instance;
    }

    /**
     * Opens the writable handle at once, so the first getInstance call also creates or upgrades
     * the database.
     */
    private TimeEventDao(Context context) {
        dbHelper = new DbHelper(context);
        dataBase = dbHelper.getWritableDatabase();
    }

    /**
     * A positive model id is written as the row's _ID, so an event keeps an id assigned elsewhere,
     * while 0 or less lets SQLite assign one. If that id is already taken the insert returns -1,
     * and the model's id becomes -1.
     */
    public long insert(TimeEvent event) {
        ContentValues values = new ContentValues();
        if(event.getId() > 0) {
            values.put(BaseColumns._ID, event.getId());
        }
        values.put(DbHelper.COLUMN_EVENT_NAME, event.getName());
        values.put(DbHelper.COLUMN_EVENT_CHECKPOINT_NAME, event.getCheckpointName());
        values.put(DbHelper.COLUMN_EVENT_TYPE, event.getType());
        values.put(DbHelper.COLUMN_EVENT_START_TIME, event.getStartTime());
        values.put(DbHelper.COLUMN_EVENT_END_TIME, event.getEndTime());
        long insertId = dataBase.insert(DbHelper.TABLE_EVENT, null, values);
        event.setId(insertId);
        Log.d(TAG, "inserting event " + event.toString());
        return event.getId();
    }

    /**
     * The _ID is not rewritten here; it only selects the row, and changing an id goes through
     * updateId. Returns 0 when no row has the event's id.
     */
    public int update(TimeEvent event) {
        Log.d(TAG, "updating event " + event.toString());
        ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_EVENT_NAME, event.getName());
        values.put(DbHelper.COLUMN_EVENT_CHECKPOINT_NAME, event.getCheckpointName());
        values.put(DbHelper.COLUMN_EVENT_TYPE, event.getType());
        values.put(DbHelper.COLUMN_EVENT_START_TIME, event.getStartTime());
        values.put(DbHelper.COLUMN_EVENT_END_TIME, event.getEndTime());
        int affectedRows = dataBase.update(DbHelper.TABLE_EVENT, values, BaseColumns._ID + "=" + event.getId(), null);
        return affectedRows;
    }

    /**
     * Rewrites the primary key of one row, and moves the event's finishers from oldId to newId so
     * that they are still read and deleted with it. Returns the count of event rows, 0 when oldId
     * is absent.
     */
    public int updateId(long oldId, long newId) {
        Log.d(TAG, "updating event id from " + oldId + " to " + newId);
        ContentValues values = new ContentValues();
        values.put(BaseColumns._ID, newId);
        int affectedRows = dataBase.update(DbHelper.TABLE_EVENT, values, BaseColumns._ID + "=" + oldId, null);
        ContentValues finisherValues = new ContentValues();
        finisherValues.put(DbHelper.COLUMN_FINISHER_EVENT, newId);
        // Uses the same two ids as the event update above: for example, oldId 5 and newId 12 turn
        // every finisher with event_id 5 into event_id 12.
        dataBase.update(DbHelper.TABLE_FINISHER, finisherValues, DbHelper.COLUMN_FINISHER_EVENT + "=?", new String[]{String.valueOf(oldId)});
        return affectedRows;
    }

    /**
     * Removes only the event row. Its finishers and checkpoints stay until their own DAOs'
     * deleteAllFromEvent is called.
     */
    public int delete(TimeEvent event) {
        Log.d(TAG, "deleting event " + event.toString());
        int affectedRows = dataBase.delete(DbHelper.TABLE_EVENT, BaseColumns._ID + "=" + event.getId(), null);
        return affectedRows;
    }

    /**
     * Decides only by whether a row with the event's id is found; the other fields of the model
     * play no part.
     */
    public boolean exists(TimeEvent event) {
        Cursor cursor = dataBase.query(DbHelper.TABLE_EVENT, COLUMNS, BaseColumns._ID + "=" + event.getId(), null, null, null, null);
        // An empty result cursor reports isAfterLast() right away
        if(cursor.isAfterLast()) {
            cursor.close();
            Log.d(TAG, "Event doesn't exist: " + event.toString());
            return false;
        }
        cursor.close();
        Log.d(TAG, "Event exists: " + event.toString());
        return true;
    }

    /**
     * Returns all events in the order SQLite yields them, because no ORDER BY is given. An empty
     * table gives an empty list.
     */
    public List<TimeEvent> getAll() {
        Cursor cursor = dataBase.query(DbHelper.TABLE_EVENT, COLUMNS, null, null, null, null, null);
        List<TimeEvent> timeEvents = new ArrayList<>();
        while (cursor.moveToNext()) {
            TimeEvent event = new TimeEvent();
            int idx = cursor.getColumnIndex(BaseColumns._ID);
            event.setId(cursor.getLong(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_EVENT_NAME);
            event.setName(cursor.getString(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_EVENT_CHECKPOINT_NAME);
            event.setCheckpointName(cursor.getString(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_EVENT_TYPE);
            event.setType(cursor.getInt(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_EVENT_START_TIME);
            event.setStartTime(cursor.getLong(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_EVENT_END_TIME);
            event.setEndTime(cursor.getLong(idx));
            timeEvents.add(event);
        }
        cursor.close();
        return timeEvents;
    }

    /**
     * Returns null when no row has eventId. _ID is the primary key, so at most one row can match.
     */
    public TimeEvent getEventById(long eventId) {
        Cursor cursor = dataBase.query(DbHelper.TABLE_EVENT, COLUMNS, BaseColumns._ID + "=" + eventId, null, null, null, null);
        TimeEvent event = null;
        if(cursor.moveToFirst()) {
            event = new TimeEvent();
            int idx = cursor.getColumnIndex(BaseColumns._ID);
            event.setId(cursor.getLong(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_EVENT_NAME);
            event.setName(cursor.getString(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_EVENT_CHECKPOINT_NAME);
            event.setCheckpointName(cursor.getString(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_EVENT_TYPE);
            event.setType(cursor.getInt(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_EVENT_START_TIME);
            event.setStartTime(cursor.getLong(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_EVENT_END_TIME);
            event.setEndTime(cursor.getLong(idx));
        }
        cursor.close();
        return event;
    }
}
