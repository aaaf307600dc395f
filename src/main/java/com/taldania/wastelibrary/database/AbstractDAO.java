/*
 * Generic SQLite access to one table per subclass, through the shared DatabaseHelper. Subclasses
 * map items to and from columns and name the table; this class adds key-based insert, update,
 * delete and lookup and a small query builder. where, orderBy and limit keep their values in
 * fields of the instance that getAll, get() and deleteAll read, so a clause stays in force for
 * later calls on the same object.
 */
package com.taldania.wastelibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldania.wastelibrary.model.AbstractDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AbstractDAO<T> {
    private String order = null;
    private String limit = null;
    private String whereClause = null;
    private String[] whereparams = null;


    public abstract ContentValues getColumnValues(T item);

    public abstract ContentValues getColumnValues(T item, ContentValues values);

    public abstract T setColumnValues(Cursor cursor);

    public abstract String[] getColumnDefinition();

    public abstract String getTableName();

    public UUID newUUID() {
        return UUID.randomUUID();
    }

    public UUID update(T item) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // update returns the number of changed rows; zero, when no row has this pk, gives null.
        // The values omit PK, so the key column is never changed.
        long result = db.update(getTableName(), getColumnValues(item), "PK=?", new String[]{((AbstractDTO) item).pk.toString()});
        if (result > 0) {
            return ((AbstractDTO) item).pk;
        } else
            return null;

    }

    public UUID updateQll() {
        DatabaseHelper.getInstance().getReadableDatabase();

        return null;
    }

    public UUID save(T item) {
        // A null pk means the item was never stored, so it is inserted under a new key.
        if (((AbstractDTO) item).pk != null) {
            return update(item);
        } else
            return insert(item);
    }

    public UUID insert(T item) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

        // The key is written into the item before the insert, so it stays there even if the insert
        // fails.
        UUID pk = newUUID();
        ((AbstractDTO) item).pk = pk;
        long result = db.insert(getTableName(), null, getColumnValues(item, pk));
        if (result > 0) {
            return pk;
        } else
            return null;
    }

    public boolean insertAll(List<T> items) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // Rows are inserted one by one without a transaction; the first failure returns false and
        // earlier rows stay stored.
        for (T item : items) {
            UUID pk = newUUID();
            ((AbstractDTO) item).pk = pk;
            long result = db.insert(getTableName(), null, getColumnValues(item, pk));
            if (result == -1) {
                return false;
            }
        }

        return true;
    }

    public boolean delete(T item) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        return db.delete(getTableName(), "PK=?", new String[]{((AbstractDTO) item).pk.toString()}) > 0;
    }

    public int deleteAll() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // With no where clause set, every row of the table is deleted.
        return db.delete(getTableName(), whereClause, whereparams);
    }

    public ContentValues getColumnValues(T item, UUID pk) {
        ContentValues values = new ContentValues();
        values.put("PK", pk.toString());
        return getColumnValues(item, values);
    }

    public T get(UUID pk) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query(getTableName(), getColumnDefinition(), "PK=?", new String[]{pk.toString()}, null, null, null);
        cursor.moveToFirst();
        // An empty result leaves the cursor past the end, which is the not-found case.
        if (!cursor.isAfterLast()) {
            T item = setColumnValues(cursor);
            cursor.close();
            return item;
        }
        cursor.close();
        return null;
    }

    public T get() {
        // Sets this instance's limit to "0,1", one row at offset 0, and it stays set for later
        // getAll calls.
        List<T> list = limit(1, 0).getAll();
        return list.size() == 0 ? null : list.get(0);
    }

    public List<T> getAll() {
        List<T> list = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();


        Cursor cursor = db.query(getTableName(), getColumnDefinition(), whereClause, whereparams, null, null, order, limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(setColumnValues(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    public AbstractDAO orderByDesc(String columnName) {
        order = columnName + " DESC";
        return this;
    }

    public AbstractDAO orderByAsc(String columnName) {
        order = columnName + " ASC";
        return this;
    }

    public AbstractDAO limit(int rows, int offset) {
        // Offset comes first, as SQLite's LIMIT accepts it: limit(10, 20) gives "20,10", rows 21
        // to 30.
        limit = offset + "," + rows;
        return this;
    }

    public AbstractDAO where(String whereClause, String[] whereparams) {
        this.whereClause = whereClause;
        this.whereparams = whereparams;
        return this;
    }
}
