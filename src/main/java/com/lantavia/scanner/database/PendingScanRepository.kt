/*
 * Keeps a persistent set of package names waiting for a scan in one SQLite table, reached through
 * DBGenericAdapter. The companion holds a single instance. create must run once with a Context
 * before getInstance is called, or getInstance throws NotInitializedException. Callers add names
 * with insertPendingApp, read them with getAllPendingApps or the count helpers, and drop them with
 * deleteApp, deleteApps or clear. The package receiver calls deleteApp when an app is uninstalled.
 */
package com.lantavia.scanner.database

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.bd.android.shared.BDUtils
import com.bd.android.shared.DBGenericAdapter
import com.bd.android.shared.NotInitializedException
import com.lantavia.scanner.ResultInfo

class PendingScanRepository private constructor(context: Context?) :
    DBGenericAdapter.DBObserver {
    /**
     * Passing this as the observer ties the adapter's database callbacks to the onCreate and
     * onUpgrade overrides below.
     */
    private val dbGenAdapter =
        DBGenericAdapter(context, DATABASE_NAME, DATABASE_VERSION, this)

    private fun createPendingScanTable(db: SQLiteDatabase) {
        // The UNIQUE column keeps each package name at most once, so inserting a name already
        // present breaks that constraint instead of adding a second row.
        val createPendingScanTableQuery: String = """
            CREATE TABLE IF NOT EXISTS $TABLE_PENDING_SCAN (
                $KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $KEY_PACKAGE_NAME TEXT UNIQUE
            )
        """.trimIndent()

        // An SQLException is logged and swallowed, so onCreate returns normally even if the table
        // was not made.
        try {
            db.execSQL(createPendingScanTableQuery)
        } catch (sqle: SQLException) {
            BDUtils.logDebugError(
                TAG,
                "SCAN SDK - PendingScanRepository: ${sqle.message}"
            )
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        createPendingScanTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    fun clear() {
        dbGenAdapter.deleteTable(TABLE_PENDING_SCAN)
        BDUtils.logDebugDebug(TAG, "Cleared all pending scan packages")
    }

    fun countPendingApps(): Int {
        // Stays -1 when execRawQuery gives back a null cursor, so callers can tell a failed query
        // from an empty table, which gives 0.
        var result: Int = -1
        dbGenAdapter.execRawQuery("SELECT * FROM $TABLE_PENDING_SCAN", null)?.use { cursor ->
            result = cursor.count
        }
        return result
    }

    fun deleteApp(packageName: String?) {
        if (packageName.isNullOrEmpty())
            return

        // quotes are doubled so the name stays a single SQL string literal
        dbGenAdapter.deleteRows(
            TABLE_PENDING_SCAN,
            "$KEY_PACKAGE_NAME='${packageName.replace("'", "''")}'"
        )

        BDUtils.logDebugDebug(TAG, "Deleted pending scan package: $packageName")
    }

    fun deleteApps(packageNames: List<ResultInfo>) {
        // Each entry is deleted by its sPackage through deleteApp, one statement per entry, so
        // entries with a null or empty sPackage are skipped.
        packageNames.forEach { this.deleteApp(it.sPackage) }
    }

    fun getAllPendingApps(): ArrayList<String> {
        val result: ArrayList<String> = ArrayList()

        dbGenAdapter.execRawQuery("SELECT * FROM $TABLE_PENDING_SCAN", null)?.use {
            cursor ->
            if (cursor.moveToFirst()) {
                val packageIndex: Int = cursor.getColumnIndex(KEY_PACKAGE_NAME)
                // If the column is missing, the loop is skipped and an empty list is returned.
                if (packageIndex < 0)
                    return@use

                do {
                    val packageName: String? = cursor.getString(packageIndex)

                    // Null or empty stored names are left out, so the list can be shorter than
                    // countPendingApps.
                    if (!packageName.isNullOrEmpty())
                        result.add(packageName)
                } while (cursor.moveToNext())
            }
        }

        BDUtils.logDebugDebug(TAG, "Retrieved ${result.size} pending apps")

        return result
    }

    fun hasPendingApps(): Boolean {
        // A failed query yields -1, which reads here as no pending apps.
        val count: Int = this.countPendingApps()
        return count > 0
    }

    fun insertPendingApp(packageName: String?) {
        if (packageName.isNullOrEmpty()) {
            BDUtils.logDebugError(TAG, "Empty package name, can not insert into PendingScanRepository, returning")
            return
        }

        val pendingAppValues: ContentValues = ContentValues()
        pendingAppValues.put(KEY_PACKAGE_NAME, packageName)
        dbGenAdapter.insertRow(TABLE_PENDING_SCAN, pendingAppValues)

        BDUtils.logDebugDebug(TAG, "Inserted pending scan package: $packageName")
    }

    companion object {
        private const val DATABASE_NAME: String = "pending_scan_packages"
        private const val DATABASE_VERSION: Int = 1
        private const val TABLE_PENDING_SCAN: String = "pending_scan_apps"

        private const val KEY_ID: String = "ID"
        private const val KEY_PACKAGE_NAME: String = "PACKAGE_NAME"

        private const val TAG: String = "PendingScanRepository"

        /**
         * Volatile so a reference written by create is seen by threads that later call
         * getInstance.
         */
        @Volatile
        private var instance: PendingScanRepository? = null

        @JvmStatic
        fun create(context: Context) {
            // Only the first call builds the instance; later calls keep it and ignore their
            // Context.
            if (instance == null) {
                instance = PendingScanRepository(context)
            }
        }

        @JvmStatic
        fun getInstance(): PendingScanRepository {
            return instance ?: throw NotInitializedException(
                "PendingScanRepository was called in a receiver while it hasn't been yet initialized."
            )
        }
    }
}
