/*
 * The events database (karma_events.db, one table of events waiting to be sent). init opens it
 * once per process; getInstance throws until then.
 */
package com.lantavia.karma.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class EventsDB private constructor(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    private val eventsDao = EventsDao(this)

    fun eventsDao(): EventsDao = eventsDao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `$TABLE_EVENTS` (`$COLUMN_NAME` TEXT NOT NULL, `$COLUMN_TIME` INTEGER NOT NULL, " +
                "`$COLUMN_EXTRA` TEXT, PRIMARY KEY(`$COLUMN_NAME`, `$COLUMN_TIME`))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS `$TABLE_EVENTS`")
        onCreate(db)
    }

    companion object {
        private const val DB_NAME = "karma_events.db"
        private const val DB_VERSION = 1
        internal const val TABLE_EVENTS = "events"
        internal const val COLUMN_NAME = "name"
        internal const val COLUMN_TIME = "time"
        internal const val COLUMN_EXTRA = "extra"

        @Volatile
        private var instance: EventsDB? = null

        @JvmStatic
        fun init(context: Context) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = EventsDB(context.applicationContext)
                    }
                }
            }
        }

        @JvmStatic
        fun getInstance(): EventsDB = instance ?: throw IllegalStateException("EventsDB.init was not called")
    }
}
