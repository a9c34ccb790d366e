/*
 * One SQLite database behind a SQLiteOpenHelper whose schema is made by its observer (onCreate,
 * onUpgrade), with the few row operations the SDK tables use. Failures of a row operation are
 * logged and answered as nothing done (null cursor, no row).
 */
package com.bd.android.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class DBGenericAdapter extends SQLiteOpenHelper {

    public interface DBObserver {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private static final String TAG = "DBGenericAdapter";

    private final DBObserver observer;

    public DBGenericAdapter(Context context, String name, int version, DBObserver observer) {
        super(context, name, null, version);
        this.observer = observer;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        observer.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        observer.onUpgrade(db, oldVersion, newVersion);
    }

    public Cursor execRawQuery(String query, String[] selectionArgs) {
        try {
            return getReadableDatabase().rawQuery(query, selectionArgs);
        } catch (SQLException e) {
            BDUtils.logDebugError(TAG, "query failed: " + e.getMessage());
            return null;
        }
    }

    public long insertRow(String table, ContentValues values) {
        try {
            return getWritableDatabase().insert(table, null, values);
        } catch (SQLException e) {
            BDUtils.logDebugError(TAG, "insert failed: " + e.getMessage());
            return -1;
        }
    }

    public void insertRows(String table, List<ContentValues> rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues values : rows) {
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            BDUtils.logDebugError(TAG, "insert failed: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public int deleteRows(String table, String whereClause) {
        try {
            return getWritableDatabase().delete(table, whereClause, null);
        } catch (SQLException e) {
            BDUtils.logDebugError(TAG, "delete failed: " + e.getMessage());
            return 0;
        }
    }

    public int deleteTable(String table) {
        return deleteRows(table, null);
    }
}
