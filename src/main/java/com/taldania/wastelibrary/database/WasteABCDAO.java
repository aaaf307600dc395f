/*
 * Maps WasteABCItem entries to the WASTEABC table for the shared DAO base; it has no batch insert
 * of its own, so lists go through the base's row-by-row insertAll without a transaction.
 */
package com.taldania.wastelibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldania.wastelibrary.model.WasteABCItem;

import java.util.UUID;

public class WasteABCDAO extends AbstractDAO<WasteABCItem> {

    @Override
    public ContentValues getColumnValues(WasteABCItem item, ContentValues values) {
        // Id is the item's own number, separate from the PK text key that the base adds on insert.
        values.put("Id", item.id);
        values.put("Name", item.name);
        values.put("Description", item.description);
        values.put("WasteType", item.wasteType);

        return values;
    }

    @Override
    public ContentValues getColumnValues(WasteABCItem item) {
        return getColumnValues(item, new ContentValues());
    }

    @Override
    public WasteABCItem setColumnValues(Cursor cursor) {
        WasteABCItem item = new WasteABCItem();
        // Columns are read by position, in the order of getColumnDefinition: PK, Id, Name,
        // Description, WasteType.
        item.pk = UUID.fromString(cursor.getString(0));
        item.id = cursor.getInt(1);
        item.name = cursor.getString(2);
        item.description = cursor.getString(3);
        item.wasteType = cursor.getString(4);

        return item;
    }

    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void createTable(SQLiteDatabase db) {
        // PK is a plain TEXT column with no key constraint, so uniqueness rests on the random
        // UUIDs the base generates.
        db.execSQL("CREATE TABLE WASTEABC (" +
                "PK TEXT, " +
                "Id INTEGER, " +
                "Name TEXT, " +
                "Description TEXT, " +
                "WasteType TEXT" +
                ");");
    }

    @Override
    public String[] getColumnDefinition() {
        return new String[]{"PK", "Id", "Name", "Description", "WasteType"};
    }

    @Override
    public String getTableName() {
        return "WASTEABC";
    }
}
