/*
 * Creates and opens the app's SQLite database with one route table, whose rows hold route text
 * keyed by a unique time string.
 */
package com.cn.dormeza.cleanship.component;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "cleanship";
    private static final int DB_VER = 3;

    public MyDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table route(route varchar(255) not null, time varchar(255) not null primary key);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change drops the table and creates it again, so stored routes are lost.
        database.execSQL("drop table if exists route");
        onCreate(database);
    }
}
