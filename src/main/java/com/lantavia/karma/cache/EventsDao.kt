/*
 * Reads and writes the events table of EventsDB. Callers hold dbLock around every call, so the
 * app's threads reach the table one at a time; a locked database (another process) surfaces as
 * SQLiteDatabaseLockedException, which the callers report.
 */
package com.lantavia.karma.cache

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

class EventsDao internal constructor(private val db: EventsDB) {

    /**
     * An event with the same name and time replaces the stored one.
     */
    fun insertEvent(event: Event) {
        val values = ContentValues().apply {
            put(EventsDB.COLUMN_NAME, event.name)
            put(EventsDB.COLUMN_TIME, event.time)
            put(EventsDB.COLUMN_EXTRA, event.extra)
        }
        db.writableDatabase.insertWithOnConflict(EventsDB.TABLE_EVENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The events tracked up to the given time, oldest first.
     */
    fun getEventsList(upTo: Long): List<Event> {
        val events = mutableListOf<Event>()
        db.readableDatabase.query(
            EventsDB.TABLE_EVENTS,
            arrayOf(EventsDB.COLUMN_NAME, EventsDB.COLUMN_TIME, EventsDB.COLUMN_EXTRA),
            "${EventsDB.COLUMN_TIME} <= ?",
            arrayOf(upTo.toString()),
            null, null,
            EventsDB.COLUMN_TIME
        ).use { cursor ->
            while (cursor.moveToNext()) {
                events.add(Event(cursor.getString(0), cursor.getLong(1), if (cursor.isNull(2)) null else cursor.getString(2)))
            }
        }
        return events
    }

    fun deleteEvent(name: String, time: Long) {
        db.writableDatabase.delete(
            EventsDB.TABLE_EVENTS,
            "${EventsDB.COLUMN_NAME} = ? AND ${EventsDB.COLUMN_TIME} = ?",
            arrayOf(name, time.toString())
        )
    }

    fun dropEvents() {
        db.writableDatabase.delete(EventsDB.TABLE_EVENTS, null, null)
    }

    companion object {
        @JvmField
        val dbLock = Any()

        /**
         * The name of the process the call runs in, for the reports about a locked database.
         */
        @JvmStatic
        fun getProcessName(): String? = Application.getProcessName()
    }
}
