/*
 * The web protection whitelist store: one SQLite table of whitelisted domains with their expiry
 * time. initialize opens it once per process; clear deletes every entry.
 */
package com.lantavia.webprotectiondns.sdk.internal.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import dao.DomainCache
import dao.DomainEntry

class WhitelistDb private constructor(context: Context) :
    SQLiteOpenHelper(context, "whitelist_domains.db", null, 1) {

    private val domainCache = object : DomainCache {
        override suspend fun insert(entry: DomainEntry) {
            val values = ContentValues().apply {
                put("domain", entry.domain)
                put("timestamp", entry.timestamp)
            }
            writableDatabase.insertWithOnConflict("domains", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }

        override suspend fun getAll(): List<DomainEntry> {
            readableDatabase.rawQuery("SELECT domain, timestamp FROM domains", null).use { cursor ->
                val entries = mutableListOf<DomainEntry>()
                while (cursor.moveToNext()) {
                    entries.add(DomainEntry(cursor.getString(0), cursor.getLong(1)))
                }
                return entries
            }
        }

        override suspend fun remove(domain: String) {
            writableDatabase.delete("domains", "domain = ?", arrayOf(domain))
        }

        override suspend fun dropEvents() {
            writableDatabase.delete("domains", null, null)
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS domains (domain TEXT NOT NULL PRIMARY KEY, timestamp INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun domainCache(): DomainCache = domainCache

    companion object {
        @Volatile
        private var db: WhitelistDb? = null

        val instance: WhitelistDb
            get() = db ?: throw IllegalStateException("WhitelistDb is not initialized")

        @Synchronized
        fun initialize(context: Context) {
            if (db == null) {
                db = WhitelistDb(context.applicationContext)
            }
        }

        fun clear() {
            db?.writableDatabase?.delete("domains", null, null)
        }
    }
}
