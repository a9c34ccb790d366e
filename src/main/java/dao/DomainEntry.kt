/*
 * One whitelisted domain row: the normalised domain and the time (ms) its whitelisting ends.
 */
package dao

data class DomainEntry(val domain: String, val timestamp: Long)
