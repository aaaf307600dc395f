/*
 * Maps NewsDTO items to the NEWS table for the shared DAO base and adds a batched insert that
 * writes a list inside one transaction.
 */
package com.taldania.wastelibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.taldania.wastelibrary.model.NewsDTO;

import java.util.List;
import java.util.UUID;

public class NewsDAO extends AbstractDAO<NewsDTO> {

    @Override
    public ContentValues getColumnValues(NewsDTO item, ContentValues values) {
        // The PK column is left to the base, which adds it only when inserting.
        values.put("ID", item.ID);
        // The item's photoFilePaths field fills the single PhotoFilePath column.
        values.put("PhotoFilePath", item.photoFilePaths);
        values.put("Header", item.header);
        values.put("Body", item.body);
        values.put("Preview", item.preview);

        return values;
    }

    @Override
    public ContentValues getColumnValues(NewsDTO item) {
        return getColumnValues(item, new ContentValues());
    }

    @Override
    public NewsDTO setColumnValues(Cursor cursor) {
        NewsDTO item = new NewsDTO();
        // Indexes follow getColumnDefinition: PK, ID, PhotoFilePath, Header, Body, Preview.
        item.pk = UUID.fromString(cursor.getString(0));
        item.ID = cursor.getInt(1);
        item.photoFilePaths = cursor.getString(2);
        item.header = cursor.getString(3);
        item.body = cursor.getString(4);
        item.preview = cursor.getString(5);

        return item;
    }

    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE NEWS (" +
                "PK TEXT, " +
                "ID INTEGER, " +
                "PhotoFilePath TEXT, " +
                "Header TEXT, " +
                "Body TEXT, " +
                "Preview TEXT"+
                ");");
    }

    @Override
    public String[] getColumnDefinition() {
        return new String[]{"PK", "ID", "PhotoFilePath", "Header", "Body", "Preview"};
    }

    @Override
    public String getTableName() {
        return "NEWS";
    }

    @Override
    public boolean insertAll(List<NewsDTO> items) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // On an SQLException the transaction ends without being marked successful, so no row of
        // the list is kept and false is returned after the finally block.
        db.beginTransaction();
        try {
            String sql = "INSERT INTO " + getTableName() + " (PK, ID, PhotoFilePath, Header, Body, Preview ) values (?, ? ,?, ?, ?, ?)";
            // The compiled statement is reused for each row; bind indexes 1 to 6 follow the column
            // list in the SQL.
            SQLiteStatement insert = db.compileStatement(sql);
            for (int i = 0; i < items.size(); i++) {
                NewsDTO dto = items.get(i);
                // The generated key is only bound, not stored in the DTO.
                UUID pk = newUUID();
                insert.bindString(1, pk.toString());
                insert.bindLong(2, dto.ID);
                // bindString rejects null, so photoFilePaths, header, body and preview must all be
                // set.
                insert.bindString(3, dto.photoFilePaths);
                insert.bindString(4, dto.header);
                insert.bindString(5, dto.body);
                insert.bindString(6, dto.preview);
                insert.executeInsert();
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }

        try {
            // Closes the shared connection, which the helper reopens on the next request; a failed
            // close also yields false.
            db.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
