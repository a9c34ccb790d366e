/*
 * Declares the abstract database for connection records, whose only addition is one DAO getter
 * that subclasses implement.
 */
package com.lantavia.webprotectiondns.sdk.internal.db.connection

import app.connections.ConnectionDao
import i5.y_2

abstract class ConnectionDatabase : y_2() {

    /**
     * Returns the DAO for the [ConnectionData] entity.
     */
    abstract fun getConnectionDataDao(): ConnectionDao
}
