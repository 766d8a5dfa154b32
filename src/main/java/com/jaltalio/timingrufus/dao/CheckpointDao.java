/*
 * Stores checkpoint rows in the checkpoints table and reads them back as Checkpoint models. A
 * single lazily built instance holds a DbHelper and a writable and a readable handle, both opened
 * in the constructor, and every method runs one statement through them. Rows are grouped by their
 * event_id column: insert and update write it from the model, and getAll and deleteAllFromEvent
 * filter on it. update and delete match one row by the _ID taken from the model.
 */
package com.jaltalio.timingrufus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.jaltalio.timingrufus.TimingRufusApp;
import com.jaltalio.timingrufus.common.Log;
import com.jaltalio.timingrufus.model.Checkpoint;

import java.util.ArrayList;
import java.util.List;

public class CheckpointDao {

    private static final Class<?> TAG = CheckpointDao.class;

    /**
     * Built on the first getInstance call from the application context and returned on every later
     * call.
     */
    private static CheckpointDao instance = null;

    private SQLiteDatabase databaseWrite;
    private SQLiteDatabase databaseRead;
    private DbHelper dbHelper;
    /**
     * Projection for getAll; values are fetched by column name, so the order here does not matter.
     */
    private String[] COLUMNS = {BaseColumns._ID,
            DbHelper.COLUMN_CHECKPOINT_REMOTE_ID, DbHelper.COLUMN_CHECKPOINT_NAME, DbHelper.COLUMN_CHECKPOINT_EVENT};

    /**
     * Opening both handles here means DbHelper creates or upgrades the database file when the
     * first instance is built.
     */
    private CheckpointDao(Context context) {
        dbHelper = new DbHelper(context);
        databaseWrite = dbHelper.getWritableDatabase();
        databaseRead = dbHelper.getReadableDatabase();
    }

    public static CheckpointDao getInstance() {
        if(instance == null) {
            instance = new CheckpointDao(TimingRufusApp.getContext());
        }
        return instance;
    }

    /**
     * The row keeps the model's event_id, so getAll and deleteAllFromEvent find it under its event.
     * Returns the new row id, or -1 when SQLite rejects the insert; the model's id is set to the
     * same value.
     */
    public long insert(Checkpoint model) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_CHECKPOINT_REMOTE_ID, model.getRemoteId());
        values.put(DbHelper.COLUMN_CHECKPOINT_NAME, model.getName());
        values.put(DbHelper.COLUMN_CHECKPOINT_EVENT, model.getEventId());
        long insertId = databaseWrite.insert(DbHelper.TABLE_CHECKPOINT, null, values);
        model.setId(insertId);
        Log.d(TAG, "inserting finisher " + model.toString());
        return model.getId();
    }

    /**
     * Rewrites remote id, name and event id of the row whose _ID equals the model's id and returns
     * the row count. The count is 0 when no row has that id, for example a model whose insert
     * returned -1.
     */
    public int update(Checkpoint model) {
        Log.d(TAG, "updating finisher " + model.toString());
        ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_CHECKPOINT_REMOTE_ID, model.getRemoteId());
        values.put(DbHelper.COLUMN_CHECKPOINT_NAME, model.getName());
        values.put(DbHelper.COLUMN_CHECKPOINT_EVENT, model.getEventId());
        int affectedRows = databaseWrite.update(DbHelper.TABLE_CHECKPOINT, values, BaseColumns._ID + "=" + model.getId(), null);
        return affectedRows;
    }

    /**
     * _ID is the primary key, so at most one row goes and the result is 1 or 0.
     */
    public int delete(Checkpoint model) {
        Log.d(TAG, "deleting finisher " + model.toString());
        int affectedRows = databaseWrite.delete(DbHelper.TABLE_CHECKPOINT, BaseColumns._ID + "=" + model.getId(), null);
        return affectedRows;
    }

    /**
     * Removes every checkpoint whose event_id equals eventId and returns how many went, which is 0
     * for an event with none.
     */
    public int deleteAllFromEvent(long eventId) {
        Log.d(TAG, "deleting all finishers of event " + eventId);
        int affectedRows = databaseWrite.delete(DbHelper.TABLE_CHECKPOINT, DbHelper.COLUMN_CHECKPOINT_EVENT + "=?", new String[]{String.valueOf(eventId)});
        Log.d(TAG, "Total deleted " + affectedRows);
        return affectedRows;
    }

    public int deleteAll() {
        Log.d(TAG, "deleting all finishers");
        // A null where clause makes SQLite delete every row of the table.
        int affectedRows = databaseWrite.delete(DbHelper.TABLE_CHECKPOINT, null, null);
        return affectedRows;
    }

    /**
     * Builds one Checkpoint per row of the given event in whatever order SQLite returns them,
     * because no ORDER BY is passed. An event with no rows yields an empty list, not null.
     */
    public List<Checkpoint> getAll(long eventId) {
        Log.d(TAG, "reading all finishers");
        Cursor cursor = databaseRead.query(DbHelper.TABLE_CHECKPOINT, COLUMNS, DbHelper.COLUMN_CHECKPOINT_EVENT + "=?", new String[]{String.valueOf(eventId)}, null, null, null, null);
        List<Checkpoint> checkpoints = new ArrayList<>();
        Log.d(TAG, "Total records " + cursor.getCount());
        while (cursor.moveToNext()) {
            Checkpoint model = new Checkpoint();
            int idx = cursor.getColumnIndex(BaseColumns._ID);
            model.setId(cursor.getLong(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_CHECKPOINT_REMOTE_ID);
            model.setRemoteId(cursor.getLong(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_CHECKPOINT_NAME);
            model.setName(cursor.getString(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_CHECKPOINT_EVENT);
            model.setEventId(cursor.getLong(idx));
            checkpoints.add(model);
        }
        // Closed only after every row has been copied into a model, so the returned list does not
        // depend on the cursor.
        cursor.close();
        return checkpoints;
    }
}
