// Stand-in for room-runtime's Android performBlocking (the Android AAR, not on the class path): a
// non-suspending DAO call waits for room-runtime-jvm's performSuspending.
package androidx.room.util

import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteConnection
import kotlinx.coroutines.runBlocking

fun <R> performBlocking(
    db: RoomDatabase,
    isReadOnly: Boolean,
    inTransaction: Boolean,
    block: (SQLiteConnection) -> R
): R = runBlocking { performSuspending(db, isReadOnly, inTransaction, block) }
