/*
 * Reads and writes the cache table for CacheManager2, turning rows into CacheEntry objects and
 * back, with certificate hashes joined into one comma-separated text column. Every method is
 * synchronized on the DAO, so its database calls run one at a time.
 */
package app.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.AppContext;

import boot.AppSettings;

import java.util.ArrayList;

import packages.CacheEntry;

public class CacheDao {

    public final AppContext context;
    public final AppSettings packageFilter;
    public final SQLiteDatabase database;

    public CacheDao(AppContext ctx) {
        context = ctx;
        // The database is opened, and created or upgraded if needed, on the constructing thread.
        database = new CacheDbHelper(context).getWritableDatabase();
        packageFilter = AppSettings.getInstance();
    }

    public synchronized ArrayList<CacheEntry> getAll()
    {
        ArrayList<CacheEntry> out;
        CacheEntry entry;
        Cursor cursor;

        out = new ArrayList<>();
        cursor = database.query("cache", null, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                long t = cursor.getLong(cursor.getColumnIndexOrThrow("t"));
                long ttl = cursor.getLong(cursor.getColumnIndexOrThrow("ttl"));
                String pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));

                // Rows for packages that AppSettings no longer tracks are deleted during the read
                // and left out of the result.
                if (packageFilter.isPackageTracked(pkg)) {
                    int s = cursor.getInt(cursor.getColumnIndexOrThrow("s"));
                    String md5 = cursor.getString(cursor.getColumnIndexOrThrow("md5"));
                    String dexMd5 = cursor.getString(cursor.getColumnIndexOrThrow("dexMd5"));
                    String certsString = cursor.getString(cursor.getColumnIndexOrThrow("certs"));
                    // A null column gives a null array; splitting on commas reverses the join in
                    // save, so "a,b" becomes {"a", "b"}.
                    String[] certs = (certsString == null) ? null
                            : certsString.isEmpty() ? new String[0] : certsString.split(",");
                    entry = new CacheEntry(pkg, md5, dexMd5, certs, s, t, ttl);
                    out.add(entry);
                } else {
                    database.delete("cache", "pkg = ?", new String[] { pkg });
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return out;
    }

    /**
     * Save package to local cache.
     * @return the CacheEntry written to the database.
     */
    public synchronized CacheEntry save(@NonNull String pkn,
                                        String md5,
                                        String dexMd5,
                                        String[] certs,
                                        int status,
                                        long timestamp,
                                        long ttl)
    {
        ContentValues values = new ContentValues();

        values.put("pkg", pkn);
        values.put("md5", md5);
        values.put("dexMd5", dexMd5);
        values.put("certs", (certs != null) ? TextUtils.join(",", certs) : null);
        values.put("s", status);
        values.put("t", timestamp);
        values.put("ttl", ttl);

        // replace overwrites rather than duplicates a row that clashes on a unique column, so
        // saving a package again replaces its row.
        database.replace("cache", null, values);

        // The returned entry is built from the arguments, not re-read from the database.
        return new CacheEntry(pkn, md5, dexMd5, certs, status, timestamp, ttl);
    }

    public synchronized void deleteByPackage(@NonNull String pkn) {
        database.delete("cache", "pkg = ?", new String[] { pkn });
    }

    public synchronized void deleteAll() {
        database.delete("cache", null, null);
    }
}
