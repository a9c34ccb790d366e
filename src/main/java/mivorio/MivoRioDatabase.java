/*
 * Stores per-package foreground statistics in SQLite, using two tables with the same layout (short
 * term and long term) keyed by package name, plus a third table that holds one pending JSON
 * payload per stats type. Every use of the writable database and of its cursors happens inside the
 * single static lock. The save methods are upserts: hasRows or hasUnsentStats checks whether a row
 * exists, and the code then runs an update or an insert. loadStats walks a cursor and builds a map
 * keyed by package name, handing each row to FgStats.fromCursor through the MivoRioCursor wrapper.
 * Any change of schema version, up or down, drops and recreates all three tables.
 */
package mivorio;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import common.StatsType;

import app.AppContext;

import errors.ErrorReporter;

import usage.FgStats;

import logging.TaggedLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MivoRioDatabase extends SQLiteOpenHelper {

    public static final ErrorReporter logger = ErrorReporter.getInstance();
    public static final TaggedLogger logTagFactory = TaggedLogger.getInstance();
    public static final String tag = logTagFactory.getTag(MivoRioDatabase.class);
    /**
     * Static, so it is shared by every instance; all reads, writes and cursor moves below
     * synchronize on it.
     */
    public static final Object lock = new Object();
    public static MivoRioDatabase instance = null;
    public final SQLiteDatabase database;

    public MivoRioDatabase(@NonNull AppContext context) {
        // The schema version is fixed at 1, so a database stored on the device under any other
        // version goes through onUpgrade or onDowngrade.
        super(context, "Stats.Fg.db", null, 1);
        // Opening the database here makes onCreate, or the upgrade path, run during the first
        // construction rather than on first use.
        database = getWritableDatabase();
    }

    public static ErrorReporter getLogger() {
        return logger;
    }

    @NonNull
    public static MivoRioDatabase getInstance(@NonNull AppContext context) {
        // Only the first call builds the helper; later calls return that same object and their
        // context argument is not used.
        if (instance == null) {
            instance = new MivoRioDatabase(context);
        }
        return instance;
    }

    /**
     * A null where clause makes SQLite delete every row; the table name is passed through
     * unchanged.
     */
    public final void deleteFromTable(String tableName) {
        synchronized (lock) {
            database.delete(tableName, null, null);
        }
    }

    public void deleteLongTermStats() {
        deleteFromTable("long_term_fg_stats");
    }

    public void deleteShortTermStats() {
        deleteFromTable("short_term_fg_stats");
    }

    public void deleteUnsentStats() {
        deleteFromTable("unsent_fg_stats");
    }

    /**
     * Matches on the type's id, and since stats_type is the primary key this removes at most one
     * row.
     */
    public void deleteUnsentStatsOfType(StatsType statsType) {
        synchronized (lock) {
            database.delete("unsent_fg_stats", "stats_type = ?",
                    new String[]{String.valueOf(statsType.getId())});
        }
    }

    /**
     * Because pkn is the primary key in both stats tables, the count here is always 0 or 1.
     */
    public final boolean hasRows(@NonNull String pkn, @NonNull String tableName) {
        boolean rez;
        synchronized (lock) {
            Cursor cursor = database.query(tableName, new String[]{"pkn"}, "pkn = ?", new String[]{pkn}, null, null, null);
            rez = cursor.getCount() > 0;
            cursor.close();
        }
        return rez;
    }

    public final boolean hasUnsentStats(int statsType) {
        boolean rez;

        synchronized (lock) {
            // Same existence check as hasRows, but against the unsent table and keyed by the
            // numeric stats type.
            Cursor cursor = database.query("unsent_fg_stats", new String[]{"stats_type"}, "stats_type = ?", new String[]{String.valueOf(statsType)}, null, null, null);
            rez = cursor.getCount() > 0;
            cursor.close();
        }
        return rez;
    }

    /**
     * Returns an empty map for an empty table; otherwise every row becomes one entry keyed by
     * getPackageName. For example, rows for "a" and "b" give a two-entry map. A repeated package
     * name would overwrite the earlier entry, but the pkn primary key rules that out in the stats
     * tables.
     */
    @NonNull
    public final HashMap<String, FgStats> loadStats(String tableName) {
        HashMap<String, FgStats> ret = new HashMap<>();
        MivoRioDatabase.MivoRioCursor cursor;
        synchronized (lock) {
            Cursor temp = database.query(tableName, null, null, null, null, null, null, null);
            // When moveToFirst fails the table has no rows, so the cursor is closed and the empty
            // map returned; this guarantees that the do-while below always starts on a valid row.
            if (!temp.moveToFirst()) {
                temp.close();
                return ret;
            }
            cursor = new MivoRioCursor(temp);
        }
        // Reads from the cursor and advancing it happen under the lock.
        boolean hasNext;
        do {
            FgStats stats;
            synchronized (lock) {
                // fromCursor reads the current row through the wrapper's column getters.
                stats = FgStats.fromCursor(cursor);
            }
            ret.put(stats.getPackageName(), stats);
            synchronized (lock) {
                hasNext = cursor.cursor.moveToNext();
            }
        } while (hasNext);

        cursor.cursor.close();

        return ret;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // pkn is the primary key, so each package has at most one row per table; the four counters
        // are plain integers.
        db.execSQL("CREATE TABLE short_term_fg_stats (pkn TEXT PRIMARY KEY,fg_cnt INTEGER,fg_max INTEGER,fg_sum INTEGER,cnt_n INTEGER)");
        db.execSQL("CREATE TABLE long_term_fg_stats (pkn TEXT PRIMARY KEY,fg_cnt INTEGER,fg_max INTEGER,fg_sum INTEGER,cnt_n INTEGER)");
        // One row per stats type, with the whole payload stored as JSON text.
        db.execSQL("CREATE TABLE unsent_fg_stats (stats_type INTEGER PRIMARY KEY,json_stats TEXT)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled in the same way as an upgrade: drop and recreate.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int ignoredOldVersion, int ignoredNewVersion) {
        // All stored statistics and pending payloads are discarded on any version change; the
        // version numbers are ignored.
        db.execSQL("DROP TABLE IF EXISTS short_term_fg_stats");
        db.execSQL("DROP TABLE IF EXISTS long_term_fg_stats");
        db.execSQL("DROP TABLE IF EXISTS unsent_fg_stats");

        onCreate(db);
    }

    @NonNull
    public HashMap<String, FgStats> getLongTermStats() {
        return loadStats("long_term_fg_stats");
    }

    @NonNull
    public HashMap<String, FgStats> getShortTermStats() {
        return loadStats("short_term_fg_stats");
    }

    /**
     * Returns the stored payload for the type parsed as JSON, or null when there is no row, when
     * the column is null, or when parsing fails.
     */
    @SuppressLint("Range")
    public JSONObject getUnsentStats(StatsType statsType) {
        int type = statsType.getId();
        synchronized (lock) {
            Cursor cursor = database.query("unsent_fg_stats", new String[]{"json_stats"}, "stats_type = ?", new String[]{String.valueOf(type)}, null, null, null, null);
            if (cursor.moveToFirst()) {
                String rawJSON = cursor.getString(cursor.getColumnIndex("json_stats"));
                if (rawJSON == null) {
                    return null;
                }

                JSONObject ret = null;

                try {
                    ret = new JSONObject(rawJSON);
                } catch (JSONException e) {
                    // A parse failure is reported, and because ret stays null the method returns
                    // null after closing the cursor.
                    logger.report(e);
                }

                cursor.close();
                return ret;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Upserts one package's four counters into the given table and then calls markSaved on the
     * stats object, whichever branch ran.
     */
    public final void saveStats(@NonNull FgStats stats, String tableName) {
        String pkn = stats.getPackageName();
        ContentValues values = new ContentValues();
        values.put("fg_cnt", stats.getFgCnt());
        values.put("fg_max", stats.getFgMax());
        values.put("fg_sum", stats.getFgSum());
        values.put("cnt_n", stats.getCntN());

        // hasRows takes the lock on its own, so the existence check and the following write happen
        // in two separate synchronized blocks.
        if (hasRows(pkn, tableName)) {
            synchronized (lock) {
                database.update(tableName, values, "pkn = ?", new String[]{pkn});
            }
        } else {
            // pkn is added only for the insert, because the update already selects its row by pkn.
            values.put("pkn", pkn);
            synchronized (lock) {
                database.insert(tableName, null, values);
            }
        }

        stats.markSaved();
    }

    public void saveLongTermStats(@NonNull FgStats stats) {
        saveStats(stats, "long_term_fg_stats");
    }

    public void saveShortTermStats(@NonNull FgStats stats) {
        saveStats(stats, "short_term_fg_stats");
    }

    /**
     * Validates the payload's "type" field and then stores the whole JSON string as the single
     * pending row for that type.
     */
    public void saveUnsentStats(@NonNull JSONObject stats) {
        // If the "type" key is missing, type stays 0, and the range check below then accepts it
        // only if 0 matches one of the allowed ids.
        int type = 0;
        if (stats.has("type")) {
            try {
                type = stats.getInt("type");
            } catch (JSONException e) {
                // A "type" value that is not an integer makes the method return without storing
                // anything or reporting.
                return;
            }
        }
        // Only the short-term and long-term ids are accepted; any other value is reported as an
        // IllegalStateException and dropped.
        if (type != StatsType.SHORT_TERM.getId() && type != StatsType.LONG_TERM.getId()) {
            logger.report(new IllegalStateException("Faulty fg stats type: " + type));
            return;
        }

        ContentValues values = new ContentValues();
        values.put("json_stats", stats.toString());

        if (hasUnsentStats(type)) {
            synchronized (lock) {
                database.update("unsent_fg_stats", values, "stats_type = ?", new String[]{String.valueOf(type)});
            }
        } else {
            // stats_type is needed only when inserting; the update matches on it instead.
            values.put("stats_type", type);
            synchronized (lock) {
                database.insert("unsent_fg_stats", null, values);
            }
        }
    }

    /**
     * Wraps a cursor positioned on a row so FgStats can read columns by name; each getter reports
     * any exception and returns 0, or null for the package name, instead of throwing.
     */
    public static class MivoRioCursor {
        public final Cursor cursor;

        public MivoRioCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        @SuppressLint("Range")
        public int getFgCnt() {
            try {
                return cursor.getInt(cursor.getColumnIndex("fg_cnt"));
            } catch (Exception e) {
                MivoRioDatabase.getLogger().report(e);
                return 0;
            }
        }

        @SuppressLint("Range")
        public int getFgMax() {
            try {
                return cursor.getInt(cursor.getColumnIndex("fg_max"));
            } catch (Exception e) {
                MivoRioDatabase.getLogger().report(e);
                return 0;
            }
        }

        @SuppressLint("Range")
        public int getFgSum() {
            try {
                return cursor.getInt(cursor.getColumnIndex("fg_sum"));
            } catch (Exception e) {
                MivoRioDatabase.getLogger().report(e);
                return 0;
            }
        }

        @SuppressLint("Range")
        public int getCntN() {
            try {
                return cursor.getInt(cursor.getColumnIndex("cnt_n"));
            } catch (Exception e) {
                MivoRioDatabase.getLogger().report(e);
                return 0;
            }
        }

        @SuppressLint("Range")
        public String getPkn() {
            try {
                return cursor.getString(cursor.getColumnIndex("pkn"));
            } catch (Exception e) {
                MivoRioDatabase.getLogger().report(e);
                return null;
            }
        }
    }
}
