/*
 * Creates and versions the SQLite file behind CacheDao, which holds one cache table whose columns
 * match the fields of CacheEntry.
 */
package app.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.AppContext;

public class CacheDbHelper extends SQLiteOpenHelper {

    /**
     * Any change to this number, up or down, runs onUpgrade, which drops the table and loses every
     * cached row.
     */
    private static final int dbVersion = 2;

    public CacheDbHelper(AppContext context) {
        super(context, "lambada_cache.db", null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cache ("
                + "_id INTEGER PRIMARY KEY,"
                + "pkg TEXT UNIQUE,"
                + "md5 TEXT UNIQUE,"
                + "dexMd5 TEXT UNIQUE,"
                + "certs TEXT,"
                + "s INTEGER,"
                + "t INTEGER, "
                + "ttl INTEGER"
                + ")"
        );
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
        onUpgrade(db, oldV, newV);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // No migration: the table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS cache");
        onCreate(db);
    }
}
