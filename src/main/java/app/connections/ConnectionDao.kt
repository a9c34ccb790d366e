/*
 * Declares the storage operations for connection records: insert, batched pending reads, marking
 * rows sent, expiry cleanup and clearing.
 */
package app.connections

interface ConnectionDao {
    fun insert(connectionData: ConnectionData): Long

    fun fetchPending(limit: Int): List<ConnectionData>

    fun markSent(connections: List<ConnectionData>): Int

    fun deleteExpired(
        currentTimeInMillis: Long,
        oneDayInMillis: Long,
        sevenDaysInMillis: Long,
    )

    fun clear()
}
