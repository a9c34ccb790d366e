/*
 * Keeps the SQLite table of paths and package names waiting for upload, behind a process-wide
 * instance that create must build before getInstance returns anything but null. Callers add rows
 * with addPackage or addPackages, read them back as UploadData with getAllPackages, and remove
 * them by name or all at once, while DBGenericAdapter opens the database and calls back onCreate
 * and onUpgrade. PKGNAME is unique, and a forced add of a name stored unforced updates that row in
 * place instead of inserting. Rows carried over from older schemas read as 0 for both the force
 * flag and the creation time.
 */
package com.lantavia.scanner.belrero;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import time.Clock;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DBGenericAdapter;

import java.util.ArrayList;

public class DBBelreroAdapter implements DBGenericAdapter.DBObserver {

    // name of the database holding package names that need to be uploaded
    private static final String DATABASE_NAME = "packages";

    /**
     * Raising this needs a matching step in onUpgrade.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Set once by create; later create calls keep the first instance.
     */
    private static DBBelreroAdapter mInstance = null;

    // Package names table for pkg not uploaded yet
    private static final String TABLE_NOT_UPLOADED = "not_uploaded";
    private static final String KEY_ID = "ID";
    private static final String KEY_PKGNAME = "PKGNAME";
    private static final String KEY_ISFILE = "ISFILE";
    private static final String KEY_BUNDLEID = "BUNDLEID";
    private static final String KEY_FORCE = "FORCE";
    private static final String KEY_CREATED_AT = "CREATED_AT";

    private DBGenericAdapter mDBGenAdapter = null;

    public static void create(Context context) {
        if (mInstance == null) {
            mInstance = new DBBelreroAdapter(context);
        }
    }

    private void createNotUploadedTable(SQLiteDatabase database) {
        try {
            // The unique name means one row per path or package; IF NOT EXISTS makes a repeated
            // create harmless, and FORCE and CREATED_AT default to 0.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NOT_UPLOADED + "(" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    KEY_PKGNAME + " TEXT unique," +
                    KEY_ISFILE + " INTEGER, " +
                    KEY_BUNDLEID + " TEXT, " +
                    KEY_FORCE + " INTEGER DEFAULT 0, " +
                    KEY_CREATED_AT + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            // Schema errors are logged, not thrown, so a failed create leaves no table and later
            // queries fail.
            BDUtils.logDebugError(null, "SCAN SDK - DBHandler " + e.toString());
        }
    }

    public static DBBelreroAdapter getInstance() {
        return mInstance;
    }

    private DBBelreroAdapter(Context context) {
        mDBGenAdapter = new DBGenericAdapter(context, DATABASE_NAME, DATABASE_VERSION, this);
    }

    /**
     * Returns true only when an unforced row for the name existed and was switched to forced; no
     * row, an already forced row or any error returns false so addPackage goes on to insert.
     */
    private boolean upgradeToForce(String packageName) {
        try {
            String query = "SELECT 1 FROM " + TABLE_NOT_UPLOADED + " WHERE " + KEY_PKGNAME + " = ? AND " + KEY_FORCE + " = 0";
            Cursor cursor = mDBGenAdapter.execRawQuery(query, new String[]{packageName});
            if (cursor == null) {
                return false;
            }

            // The row is checked and the cursor closed before writing, so the update runs only
            // when it will change something.
            boolean exists = cursor.moveToFirst();
            cursor.close();

            if (!exists) {
                return false;
            }

            SQLiteDatabase writableDatabase = mDBGenAdapter.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_FORCE, 1);
            // The creation time is reset, so an upgraded row counts as added now.
            values.put(KEY_CREATED_AT, Clock.now());
            String whereClause = KEY_PKGNAME + " = ? AND " + KEY_FORCE + " = 0";
            writableDatabase.update(TABLE_NOT_UPLOADED, values, whereClause, new String[]{packageName});
            return true;
        } catch (Exception e) {
            BDUtils.logDebugError(null, "SCAN SDK - DBBelreroAdapter upgradeToForce " + e.toString());
            return false;
        }
    }

    public void addPackage(String packageName, int isFile, String bundleId, boolean force) {
        if (mDBGenAdapter == null) return;

        // Example: "a" stored with FORCE 0; a forced add flips it to 1 and stops here, while a
        // second forced add finds no unforced row and reaches insertRow.
        if (force && upgradeToForce(packageName)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(KEY_PKGNAME, packageName);
        values.put(KEY_ISFILE, isFile);
        values.put(KEY_BUNDLEID, bundleId);
        values.put(KEY_FORCE, force ? 1 : 0);
        values.put(KEY_CREATED_AT, Clock.now());
        // How a duplicate name is handled is left to DBGenericAdapter.insertRow and the unique
        // column.
        mDBGenAdapter.insertRow(TABLE_NOT_UPLOADED, values);
    }

    /**
     * Defaults force to false.
     */
    public void addPackage(String packageName, int isFile, String bundleId) {
        addPackage(packageName, isFile, bundleId, false);
    }

    /**
     * Defaults bundleId to null and force to false.
     */
    public void addPackage(String packageName, int isFile) {
        addPackage(packageName, isFile, null);
    }

    /**
     * No bundle id is written, so these rows get NULL there; all rows share one creation time
     * taken before the loop.
     */
    public void addPackages(ArrayList<UploadData> aPkgArray) {
        if (mDBGenAdapter == null || aPkgArray == null) return;
        ContentValues values = new ContentValues();
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>(aPkgArray.size());
        long createdAt = Clock.now();

        for (UploadData uploadData : aPkgArray) {
            values = new ContentValues();
            values.put(KEY_PKGNAME, uploadData.getPkgname());
            values.put(KEY_ISFILE, uploadData.getIsFile());
            values.put(KEY_FORCE, uploadData.getForce() ? 1 : 0);
            values.put(KEY_CREATED_AT, createdAt);
            rows.add(values);
        }
        mDBGenAdapter.insertRows(TABLE_NOT_UPLOADED, rows);
    }

    public int countPackages() {
        // The whole table is loaded just to count it; a null cursor or a negative count both give
        // -1.
        Cursor cursor = mDBGenAdapter.execRawQuery("SELECT * FROM " + TABLE_NOT_UPLOADED, null);
        int count = -1;

        if (cursor != null) {
            count = cursor.getCount();
            count = count < 0 ? -1 : count;
            cursor.close();
        }

        return count;
    }

    public void deletePackage(String aPkgName) {
        if (mDBGenAdapter == null) return;
        // quotes are doubled so the name stays a single SQL string literal
        String escapedName = aPkgName == null ? null : aPkgName.replace("'", "''");
        // The name goes into the where clause text rather than a bound argument.
        mDBGenAdapter.deleteRows(TABLE_NOT_UPLOADED, KEY_PKGNAME + "='" + escapedName + "'");
    }

    public void deletePackages() {
        if (mDBGenAdapter == null) return;
        // Clears every queued row through DBGenericAdapter.deleteTable.
        mDBGenAdapter.deleteTable(TABLE_NOT_UPLOADED);
    }

    public ArrayList<UploadData> getAllPackages() {
        if (mDBGenAdapter == null) return null;
        // Null when the adapter or cursor is missing; an empty table gives an empty list instead.
        Cursor cursor = mDBGenAdapter.execRawQuery("SELECT  * FROM " + TABLE_NOT_UPLOADED, null);
        if (cursor == null) return null;
        ArrayList<UploadData> resultArray = new ArrayList<UploadData>();

        if (cursor.moveToFirst()) {
            // Column indexes are looked up once, before walking the rows.
            int pkgnameIndex = cursor.getColumnIndex(KEY_PKGNAME);
            int isFileIndex = cursor.getColumnIndex(KEY_ISFILE);
            int bundleidIndex = cursor.getColumnIndex(KEY_BUNDLEID);
            int forceIndex = cursor.getColumnIndex(KEY_FORCE);
            int createdAtIndex = cursor.getColumnIndex(KEY_CREATED_AT);
            do {
                boolean force = false;
                // FORCE counts as set only when it is exactly 1; a missing FORCE or CREATED_AT
                // column gives false and 0.
                if (forceIndex >= 0) {
                    int forceValue = cursor.getInt(forceIndex);
                    force = forceValue == 1;
                }
                long createdAt = 0;
                if (createdAtIndex >= 0) {
                    createdAt = cursor.getLong(createdAtIndex);
                }
                resultArray.add(new UploadData(cursor.getString(pkgnameIndex), cursor.getInt(isFileIndex), cursor.getString(bundleidIndex), force, createdAt));
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        return resultArray;
    }

    public boolean hasForcePackages() {
        if (mDBGenAdapter == null) return false;
        // LIMIT 1 stops at the first forced row, since only existence matters.
        String query = "SELECT 1 FROM " + TABLE_NOT_UPLOADED + " WHERE " + KEY_FORCE + " = 1 LIMIT 1";
        Cursor cursor = mDBGenAdapter.execRawQuery(query, null);
        if (cursor == null) return false;
        boolean hasForce = cursor.moveToFirst();
        cursor.close();
        return hasForce;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createNotUploadedTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each step runs when the upgrade crosses its version, so going from 1 to 3 adds BUNDLEID
        // first, then the version 3 columns.
        if (oldVersion < 2 && newVersion >= 2) {
            try {
                database.execSQL("ALTER TABLE " + TABLE_NOT_UPLOADED + " ADD " + KEY_BUNDLEID + " TEXT");
            } catch (SQLException e) {
                BDUtils.logDebugError(null, "SCAN SDK - DBHandler " + e.toString());
            }
        }

        if (oldVersion < 3 && newVersion >= 3) {
            try {
                database.execSQL("ALTER TABLE " + TABLE_NOT_UPLOADED + " ADD " + KEY_FORCE + " INTEGER DEFAULT 0");
                // Both columns share one try, so if the first ALTER fails the second is skipped
                // and only logged.
                database.execSQL("ALTER TABLE " + TABLE_NOT_UPLOADED + " ADD " + KEY_CREATED_AT + " INTEGER DEFAULT 0");
            } catch (SQLException e) {
                BDUtils.logDebugError(null, "SCAN SDK - DBHandler " + e.toString());
            }
        }
    }
}
