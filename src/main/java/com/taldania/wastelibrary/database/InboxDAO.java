/*
 * Maps InboxDTO items to the INBOX table for the shared DAO base and adds a batched insert that
 * writes a whole list in one transaction.
 */
package com.taldania.wastelibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.taldania.wastelibrary.model.InboxDTO;

import java.util.List;
import java.util.UUID;

public class InboxDAO extends AbstractDAO<InboxDTO> {

    @Override
    public ContentValues getColumnValues(InboxDTO item, ContentValues values) {
        // PK is not set here; the base adds it for inserts and leaves it out for updates.
        values.put("Message", item.message);
        values.put("MessageId", item.messageId);
        values.put("IsReaded", item.isRead);
        values.put("Date", item.date);

        return values;
    }

    @Override
    public ContentValues getColumnValues(InboxDTO item) {
        return getColumnValues(item, new ContentValues());
    }

    @Override
    public InboxDTO setColumnValues(Cursor cursor) {
        InboxDTO item = new InboxDTO();
        // Indexes follow getColumnDefinition: PK, Message, IsReaded, MessageId, Date.
        item.pk = UUID.fromString(cursor.getString(0));
        item.message = cursor.getString(1);
        item.isRead = cursor.getInt(2);
        item.messageId = cursor.getString(3);
        item.date = cursor.getString(4);

        return item;
    }

    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE INBOX (" +
                "PK TEXT, " +
                "Message TEXT, " +
                "IsReaded INTEGER, " +
                "MessageId TEXT, " +
                "Date DATETIME" +
                ");");
    }

    @Override
    public String[] getColumnDefinition() {
        return new String[]{"PK", "Message", "IsReaded", "MessageId", "Date"};
    }

    @Override
    public String getTableName() {
        return "INBOX";
    }

    @Override
    public boolean insertAll(List<InboxDTO> items) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // Either all rows are committed or, on an SQLException, none are, since endTransaction
        // without setTransactionSuccessful rolls back.
        db.beginTransaction();
        try {
            String sql = "INSERT INTO " + getTableName() + " (PK, Message, MessageId, IsReaded, Date ) values (? ,?, ?, ?, ?)";
            // One statement is compiled and rebound for each row; bind indexes follow the column
            // list in the SQL, not the table order.
            SQLiteStatement insert = db.compileStatement(sql);
            for (int i = 0; i < items.size(); i++) {
                InboxDTO dto = items.get(i);
                // The new key goes only into the row; unlike the base insertAll, it is not written
                // back to the DTO.
                UUID pk = newUUID();
                insert.bindString(1, pk.toString());
                // A null message is stored as an empty string; messageId and date must be
                // non-null, as bindString rejects null.
                insert.bindString(2, dto.message == null ? "" : dto.message);
                insert.bindString(3, dto.messageId);
                insert.bindLong(4, dto.isRead);
                insert.bindString(5, dto.date);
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
            // Closes the shared connection; later calls through the helper open it again. True
            // comes back only if both the commit and the close succeed.
            db.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
