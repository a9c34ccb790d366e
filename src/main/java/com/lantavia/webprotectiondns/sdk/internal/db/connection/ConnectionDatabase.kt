/*
 * Declares the abstract database for connection records, whose only addition is one DAO getter
 * that subclasses implement.
 */
package com.lantavia.webprotectiondns.sdk.internal.db.connection

import app.connections.ConnectionDao
import androidx.room.RoomDatabase

abstract class ConnectionDatabase : RoomDatabase() {

    /**
     * Returns the DAO for the [ConnectionData] entity.
     */
    abstract fun getConnectionDataDao(): ConnectionDao
}
