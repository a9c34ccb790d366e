/*
 * Wraps the shared FirewallDatabaseHolder.repository with logging through EventLogger. Rows are
 * saved one at a time, fetched in batches of pending rows, stamped with a send time, and pruned by
 * age using the current clock.
 */
package app.connections

import logging.Logger as EventLogger
import firewall.FirewallDatabaseHolder
import java.util.concurrent.TimeUnit

object ConnectionRepository {
    suspend fun clearConnections() {
        FirewallDatabaseHolder.repository.clear()
        EventLogger.info("ConnectionRepository", "Cleared connection data")
    }

    suspend fun fetchConnections(limit: Int): List<ConnectionData> {
        val entries = FirewallDatabaseHolder.repository.fetchPending(limit)
        EventLogger.info("ConnectionRepository", "Fetched ${entries.size} connection row(s) (limit $limit)")
        return entries
    }

    suspend fun saveConnection(connectionData: ConnectionData) {
        val id = FirewallDatabaseHolder.repository.insert(connectionData)
        EventLogger.info("ConnectionRepository", "Saved connection data: $id")
    }

    suspend fun markConnectionsSent(
        connections: List<ConnectionData>,
        sentAtMillis: Long,
    ): Boolean {
        // An empty list counts as success without calling the DAO.
        if (connections.isEmpty()) return true
        // Only timestamp changes; for example, three rows marked with sentAtMillis 1000 all get
        // timestamp 1000.
        val updated = connections.map { row -> row.copy(timestamp = sentAtMillis) }
        val count = FirewallDatabaseHolder.repository.markSent(updated)
        // Success requires every row to be updated; if 5 are sent but the DAO reports 4, this
        // returns false and logs a warning.
        val ok = count == connections.size
        if (ok) {
            EventLogger.info("ConnectionRepository", "Marked ${connections.size} connection row(s) as sent")
        } else {
            EventLogger.warning("ConnectionRepository", "markConnectionsSent expected ${connections.size} updates, got $count")
        }
        return ok
    }

    suspend fun removeExpiredConnections() {
        // The clock is read once, and the one-day and seven-day windows are passed as 86,400,000
        // and 604,800,000 milliseconds.
        val currentTime = System.currentTimeMillis()
        val oneDayInMillis = TimeUnit.DAYS.toMillis(1)
        val sevenDaysInMillis = TimeUnit.DAYS.toMillis(7)
        FirewallDatabaseHolder.repository.deleteExpired(
            currentTime,
            oneDayInMillis,
            sevenDaysInMillis,
        )
        EventLogger.info("ConnectionRepository", "Removed expired connections")
    }
}
