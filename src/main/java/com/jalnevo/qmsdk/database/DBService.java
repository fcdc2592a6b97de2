/*
 * One SQLite file of the SDK (e.g. <identity>.db) with the tables DBOperate reads and writes:
 * contactinfo (portrait per contact), history (calls and messages) and remind (timers, read by
 * column position, so the column order is fixed).
 */
package com.jalnevo.qmsdk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBService extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    public DBService(Context context, String dbName) {
        super(context, dbName, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists contactinfo(contactid text, portraitfile text)");
        db.execSQL("create table if not exists history(contactid text, time text, duration integer,"
                + " videomessagefile text, msg_type integer, msg_content text,"
                + " isownerfirst integer, isvideomessage integer, readflag integer)");
        db.execSQL("create table if not exists remind(type integer, mms text, period integer, delay integer,"
                + " weeks text, enable text, name text, extra text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The caller owns the cursor; closing it also closes the database.
     */
    public Cursor query(String sql, String[] args) {
        return new CursorWrapper(getReadableDatabase().rawQuery(sql, args)) {
            @Override
            public void close() {
                super.close();
                DBService.this.close();
            }
        };
    }

    public void execSQL(String sql, Object[] args) {
        try {
            getWritableDatabase().execSQL(sql, args);
        } finally {
            close();
        }
    }
}
