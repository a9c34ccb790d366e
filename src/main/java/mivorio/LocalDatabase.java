/*
 * The detection's queue of events waiting to be sent: each event's JSON, in arrival order, in the
 * pending_events table of its own SQLite database.
 */
package mivorio;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class LocalDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "lambada_pending.db";
    private static final String TABLE = "pending_events";

    private static LocalDatabase instance;

    public LocalDatabase(@NonNull Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized LocalDatabase getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new LocalDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insert(@NonNull JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("json", json.toString());
        getWritableDatabase().insert(TABLE, null, values);
    }
}
