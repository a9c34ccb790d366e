/*
 * The events the dispatcher keeps to recognise repeats (sanitized JSON, with the event's numeric
 * type id and package name pulled out for lookups), in the stored_events table of the detection's
 * SQLite database.
 */
package mivorio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.event.EventField;

public class EventStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "lambada_events.db";
    private static final String TABLE = "stored_events";

    private static EventStore instance;

    public EventStore(@NonNull Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized EventStore getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new EventStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, pkn TEXT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String packageName(JSONObject json) {
        String pkn = json.optString(EventField.STRING_PACKAGE_NAME.getExtraName(), "");
        return pkn.isEmpty() ? null : pkn;
    }

    public synchronized void add(@NonNull JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("event_id", json.optInt(EventField.INTEGER_ID.getExtraName()));
        values.put("pkn", packageName(json));
        values.put("json", json.toString());
        getWritableDatabase().insert(TABLE, null, values);
    }

    public synchronized boolean contains(@NonNull JSONObject json) {
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"id"}, "json = ?",
                new String[]{json.toString()}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    public synchronized ArrayList<StoredEvent> findByEventId(int eventId) {
        ArrayList<StoredEvent> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"id", "json"}, "event_id = ?",
                new String[]{String.valueOf(eventId)}, null, null, "id")) {
            while (c.moveToNext()) {
                try {
                    out.add(new StoredEvent(c.getLong(0), new JSONObject(c.getString(1))));
                } catch (JSONException e) {
                    out.add(new StoredEvent(c.getLong(0), null));
                }
            }
        }
        return out;
    }

    public synchronized void delete(@NonNull List<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        for (Long id : ids) {
            db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
        }
    }

    /** Drops the stored events of the package. */
    public synchronized void deleteEvents(@NonNull String packageName) {
        getWritableDatabase().delete(TABLE, "pkn = ?", new String[]{packageName});
    }

    /**
     * Drops the stored events of the type whose package is not among the present ones (all of them
     * when present is null) and answers the packages they were about.
     */
    public synchronized Set<String> removeStaleEvents(int eventId, Set<String> present) {
        Set<String> stale = new LinkedHashSet<>();
        List<Long> ids = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"id", "pkn"}, "event_id = ?",
                new String[]{String.valueOf(eventId)}, null, null, "id")) {
            while (c.moveToNext()) {
                String pkn = c.getString(1);
                if (present == null || pkn == null || !present.contains(pkn)) {
                    ids.add(c.getLong(0));
                    if (pkn != null) {
                        stale.add(pkn);
                    }
                }
            }
        }
        delete(ids);
        return stale;
    }
}
