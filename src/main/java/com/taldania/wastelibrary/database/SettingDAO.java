/*
 * Stores key-value settings in the SETTING table and looks one up by key, giving a new unsaved
 * setting when the key is absent.
 */
package com.taldania.wastelibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldania.wastelibrary.model.Setting;

import java.util.UUID;

public class SettingDAO extends AbstractDAO<Setting> {
    public Setting getItemOrNew(String key) {
        // where and get leave the Key filter and a one-row limit on this instance, so later getAll
        // or deleteAll calls on it use them too. The cast is needed because the builder returns
        // the raw base type.
        Setting setting = (Setting) where("Key=?", new String[]{key}).get();
        if (setting == null) {
            // Its pk stays null, so a later save inserts it.
            setting = new Setting();
            setting.key = key;
        }

        return setting;
    }

    @Override
    public ContentValues getColumnValues(Setting item, ContentValues values) {
        values.put("Key", item.key);
        values.put("Value", item.value);

        return values;
    }

    @Override
    public ContentValues getColumnValues(Setting item) {
        return getColumnValues(item, new ContentValues());
    }

    @Override
    public Setting setColumnValues(Cursor cursor) {
        Setting setting = new Setting();
        // Indexes follow getColumnDefinition: PK, Key, Value.
        setting.pk = UUID.fromString(cursor.getString(0));
        setting.key = cursor.getString(1);
        setting.value = cursor.getString(2);

        return setting;
    }

    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE SETTING (" +
                "PK TEXT, " +
                "Key TEXT, " +
                "Value TEXT" +
                ");");
    }

    @Override
    public String[] getColumnDefinition() {
        return new String[]{"PK", "Key", "Value"};
    }

    @Override
    public String getTableName() {
        return "SETTING";
    }
}
