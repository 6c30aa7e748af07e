/*
 * Keeps each lesson recording's download status and local file path in a single SQLite table keyed
 * by vodId. The update method changes matching rows and never inserts, so a row must already exist
 * before its status can be written.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/** The app's database: one row per lesson recording, keyed by its vodId. */
public class DatabaseUtil extends SQLiteOpenHelper {

    public DatabaseUtil(Context context) {
        super(context, "yishi.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A row inserted with only its vodId starts with null status and localPath.
        db.execSQL("CREATE TABLE live_vod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public LiveVod queryByVodId(String vodId) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT status, localPath FROM live_vod WHERE vodId = ?", new String[]{vodId});
        try {
            // An unknown vodId gives null, so a caller that reads a field of the result straight
            // away needs the row to exist.
            if (!cursor.moveToFirst()) {
                return null;
            }
            LiveVod vod = new LiveVod();
            vod.status = cursor.getString(0);
            vod.localPath = cursor.getString(1);
            return vod;
        } finally {
            cursor.close();
        }
    }

    public void UpdateVodId(LiveVod vod, String vodId) {
        ContentValues values = new ContentValues();
        values.put("status", vod.status);
        values.put("localPath", vod.localPath);
        // Matching no row updates nothing and raises no error.
        getWritableDatabase().update("live_vod", values, "vodId = ?", new String[]{vodId});
    }
}
