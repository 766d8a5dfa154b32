/*
 * Keeps key/value string pairs in the property table, one row per key, and returns them as
 * Property models. The single instance opens one writable handle and uses it for reads too.
 * Lookups go by key through getProperty, but update and delete match the row by id. A model must
 * therefore get its id from insert or getProperty before it is changed or removed.
 */
package com.jaltalio.timingrufus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.jaltalio.timingrufus.TimingRufusApp;
import com.jaltalio.timingrufus.common.Log;
import com.jaltalio.timingrufus.model.Property;

public class PropertyDao {
    private static final Class<?> TAG = PropertyDao.class;

    private static PropertyDao instance = null;

    private SQLiteDatabase dataBase;
    private DbHelper dbHelper;

    private String[] COLUMNS = {
            BaseColumns._ID,
            DbHelper.COLUMN_PROPERTY_KEY,
            DbHelper.COLUMN_PROPERTY_VALUE
    };

    private PropertyDao(Context applicationContext) {
        dbHelper = new DbHelper(applicationContext);
        dataBase = dbHelper.getWritableDatabase();
    }

    public static PropertyDao getInstance() {
        if(instance == null) {
            instance = new PropertyDao(TimingRufusApp.getContext());
        }
        return instance;
    }

    /**
     * Returns the new row id, or -1 when the row is refused, for example because the key already
     * exists in the unique key column. The model's id is set to that same value.
     */
    public long insert(Property model) {
        Log.d(TAG, "inserting property " + model.toString());
        ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_PROPERTY_KEY, model.getKey());
        values.put(DbHelper.COLUMN_PROPERTY_VALUE, model.getValue());
        long insertId = dataBase.insert(DbHelper.TABLE_PROPERTY, null, values);
        model.setId(insertId);
        return model.getId();
    }

    /**
     * The key is rewritten too, so giving the model a key that another row holds runs into the
     * unique constraint. Returns 0 when no row has the model's id.
     */
    public int update(Property model) {
        Log.d(TAG, "updating property " + model.toString());
        ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_PROPERTY_KEY, model.getKey());
        values.put(DbHelper.COLUMN_PROPERTY_VALUE, model.getValue());
        int affectedRows =  dataBase.update(DbHelper.TABLE_PROPERTY, values, BaseColumns._ID + "=" + model.getId(), null);
        return affectedRows;
    }

    public int delete(Property model) {
        Log.d(TAG, "deleting property " + model.toString());
        int affectedRows = dataBase.delete(DbHelper.TABLE_PROPERTY, BaseColumns._ID + "=" + model.getId(), null);
        return affectedRows;
    }

    /**
     * Returns null when no row has the key. Keys are unique, so at most one row matches, and
     * moveToFirst reads it.
     */
    public Property getProperty(String key) {
        Cursor cursor = dataBase.query(DbHelper.TABLE_PROPERTY, COLUMNS, DbHelper.COLUMN_PROPERTY_KEY + "=?", new String[]{key}, null, null, null);
        Property model = null;
        if(cursor.moveToFirst()) {
            model = new Property();

            int idx = cursor.getColumnIndex(BaseColumns._ID);
            model.setId(cursor.getLong(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_PROPERTY_KEY);
            model.setKey(cursor.getString(idx));
            idx = cursor.getColumnIndex(DbHelper.COLUMN_PROPERTY_VALUE);
            model.setValue(cursor.getString(idx));
        }
        cursor.close();
        return model;
    }
}
