/*
 * Holds one observed network connection, with timestamp defaulting to 0 until the row is marked
 * sent.
 */
package app.connections

data class ConnectionData(
    val ip: String,
    val packageName: String,
    val appName: String,
    val port: Int,
    val protocol: Int,
    val domain: String?,
    // Set to the send time once the row has been marked as sent.
    val timestamp: Long = 0,
)
