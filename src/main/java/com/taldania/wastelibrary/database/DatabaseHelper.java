/*
 * Opens the app's SQLite database, builds its tables and upgrades older schemas; one instance
 * registered with initialize() serves every DAO through getInstance().
 */
package com.taldania.wastelibrary.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldania.wastelibrary.AbstractConfigurator;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Name and version come from the configurator when this class is first loaded, so it must be
     * ready by then.
     */
    private static final int DATABASE_VERSION = AbstractConfigurator.getInstance().DATABASE_VERSION_NUMBER;
    private static final String DATABASE_NAME = AbstractConfigurator.getInstance().DATABASE_NAME;

    private static DatabaseHelper instance;
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Делает этот экземпляр общим, доступным через getInstance()
     */
    public void initialize(){
        instance = this;
    }

    /**
     * Returns null until initialize() has run on some instance.
     */
    public static DatabaseHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SettingDAO.createTable(db);
        InboxDAO.createTable(db);
        WasteABCDAO.createTable(db);
        NewsDAO.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SettingDAO.updateTable(db, oldVersion, newVersion);

        // The checks add up: from version 1 all three tables are created, from version 2 only
        // NEWS, from 3 or later none.
        if(oldVersion < 3){
            NewsDAO.createTable(db);
        }

        if(oldVersion < 2){
            InboxDAO.createTable(db);
            WasteABCDAO.createTable(db);
        }
    }
}
