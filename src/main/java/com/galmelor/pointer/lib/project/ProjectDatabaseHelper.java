package com.galmelor.pointer.lib.project;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a project's SQLite file at the given path. The file comes with the project at version 1,
 * so nothing is created or upgraded here.
 */
public class ProjectDatabaseHelper extends SQLiteOpenHelper {

    public ProjectDatabaseHelper(Context context, String path) {
        super(context, path, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
