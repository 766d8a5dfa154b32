/*
 * Stores finishing results in the finisher table and reads them back as Finisher models. As in the
 * other DAOs, a single lazily built instance opens its own DbHelper and keeps a writable and a
 * readable handle for its whole life. Each row carries number, time, position, category, name, a
 * synced flag and the event_id that ties it to an event. getAll and deleteAllFromEvent work
 * through that column, and TimeEventDao.updateId rewrites it. getLastPosition is the one query
 * that spans every event.
 */
package com.jaltalio.timingrufus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.jaltalio.timingrufus.TimingRufusApp;
import com.jaltalio.timingrufus.common.Log;
import com.jaltalio.timingrufus.model.Finisher;

import java.util.ArrayList;
import java.util.List;

public class FinisherDao {
    private static final Class<?> TAG = FinisherDao.class;

    /**
     * Built on the first getInstance call from the application context and reused afterwards.
     */
    private static FinisherDao instance = null;

    private SQLiteDatabase databaseWrite;
    private SQLiteDatabase databaseRead;
    private DbHelper dbHelper;
    /**
     * Projection for getAll; each value is fetched by column name, so the order here does not
     * matter.
     */
    private String[] COLUMNS = {BaseColumns._ID,
            DbHelper.COLUMN_FINISHER_NUMBER, DbHelper.COLUMN_FINISHER_POSITION,
            DbHelper.COLUMN_FINISHER_TIME, DbHelper.COLUMN_FINISHER_CATEGORY,
            DbHelper.COLUMN_FINISHER_NAME, DbHelper.COLUMN_FINISHER_EVENT,
            DbHelper.COLUMN_FINISHER_SYNCED};

    private FinisherDao(Context context) {
        dbHelper = new DbHelper(context);
        databaseWrite = dbHelper.getWritableDatabase();
        databaseRead = dbHelper.getReadableDatabase();
    }

    public static FinisherDao getInstance() {
        if(instance == null) {
            instance = new FinisherDao(TimingRufusApp.getContext());
        }
        return instance;
    }

    /**
     * The row keeps the model's event_id, so getAll and deleteAllFromEvent find it under its event.
     * Returns the new row id, or -1 when SQLite rejects the row; the model's id is set to the same
     * value.
     */
    public long insert(Finisher model) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_FINISHER_NUMBER, model.getNumber());
        values.put(DbHelper.COLUMN_FINISHER_POSITION, model.getPosition());
        values.put(DbHelper.COLUMN_FINISHER_TIME, model.getTime());
        values.put(DbHelper.COLUMN_FINISHER_CATEGORY, model.getCategory());
        values.put(DbHelper.COLUMN_FINISHER_NAME, model.getName());
        values.put(DbHelper.COLUMN_FINISHER_SYNCED, model.getSynced());
        values.put(DbHelper.COLUMN_FINISHER_EVENT, model.getEventId());
        long insertId = databaseWrite.insert(DbHelper.TABLE_FINISHER, null, values);
        model.setId(insertId);
        Log.d(TAG, "inserting finisher " + model.toString());
        return model.getId();
    }

    /**
     * Writes every column, synced included, to the row whose _ID equals the model's id. The model
     * must therefore carry an id from insert or getAll; an id that matches no row returns 0 and
     * changes nothing.
     */
    public int update(Finisher model) {
        Log.d(TAG, "updating finisher " + model.toString());
        ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_FINISHER_NUMBER, model.getNumber());
        values.put(DbHelper.COLUMN_FINISHER_POSITION, model.getPosition());
        values.put(DbHelper.COLUMN_FINISHER_TIME, model.getTime());
        values.put(DbHelper.COLUMN_FINISHER_CATEGORY, model.getCategory());
        values.put(DbHelper.COLUMN_FINISHER_NAME, model.getName());
        values.put(DbHelper.COLUMN_FINISHER_EVENT, model.getEventId());
        values.put(DbHelper.COLUMN_FINISHER_SYNCED, model.getSynced());
        int affectedRows = databaseWrite.update(DbHelper.TABLE_FINISHER, values, BaseColumns._ID + "=" + model.getId(), null);
        return affectedRows;
    }

    /**
     * _ID is the primary key, so at most one row is removed and the result is 1 or 0.
     */
    public int delete(Finisher model) {
        Log.d(TAG, "deleting finisher " + model.toString());
        int affectedRows = databaseWrite.delete(DbHelper.TABLE_FINISHER, BaseColumns._ID + "=" + model.getId(), null);
        return affectedRows;
    }

    /**
     * Removes every finisher whose event_id equals eventId and returns the count, which is 0 for
     * an event without finishers.
     */
    public int deleteAllFromEvent(long eventId) {
        Log.d(TAG, "deleting all finishers of event " + eventId);
        int affectedRows = databaseWrite.delete(DbHelper.TABLE_FINISHER, DbHelper.COLUMN_FINISHER_EVENT + "=?", new String[]{String.valueOf(eventId)});
        Log.d(TAG, "Total deleted " + affectedRows);
        return affectedRows;
    }

    public int deleteAll() {
        Log.d(TAG, "deleting all finishers");
        // A null where clause deletes every finisher of every event.
        int affectedRows = databaseWrite.delete(DbHelper.TABLE_FINISHER, null, null);
        return affectedRows;
    }

    /**
     * Takes the maximum over the whole table, not over one event. For example, positions 1 and 2
     * in one event and 5 in another give 5.
     */
    public int getLastPosition() {
        Cursor cursor = databaseRead.rawQuery("Select max(position) from finsher", null);
        int res = 0;
        if(cursor.moveToFirst()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        return res;
    }

    public List<Finisher> getAll(long eventId) {
        Log.d(TAG, "reading all finishers");
        // Sorted by the time column in ascending order, so the smallest stored time comes first;
        // for example, times 30500 and 29000 come back as 29000, then 30500. An event with no rows
        // gives an empty list.
        Cursor cursor = databaseRead.query(DbHelper.TABLE_FINISHER, COLUMNS, DbHelper.COLUMN_FINISHER_EVENT + "=?", new String[]{String.valueOf(eventId)}, null, null, DbHelper.COLUMN_FINISHER_TIME, null);
        List<Finisher> finishers = new ArrayList<>();
        Log.d(TAG, "Total records " + cursor.getCount());
        while (cursor.moveToNext()) {
            Finisher model = new Finisher();
            int idx = cursor.getColumnIndex(BaseColumns._ID);
            model.setId(cursor.getLong(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_FINISHER_NUMBER);
            model.setNumber(cursor.getInt(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_FINISHER_POSITION);
            model.setPosition(cursor.getInt(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_FINISHER_TIME);
            model.setTime(cursor.getLong(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_FINISHER_CATEGORY);
            model.setCategory(cursor.getString(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_FINISHER_NAME);
            model.setName(cursor.getString(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_FINISHER_SYNCED);
            // Any stored value other than 1 maps to false.
            model.setSynced(cursor.getInt(idx) == 1);
            idx = cursor.getColumnIndex(DbHelper.COLUMN_FINISHER_EVENT);
            model.setEventId(cursor.getLong(idx));
            finishers.add(model);
        }
        // Closed after the loop, once every row has been copied into a model.
        cursor.close();
        return finishers;
    }
}
