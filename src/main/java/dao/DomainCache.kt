/*
 * Access to the whitelisted domains table of WhitelistDb.
 */
package dao

interface DomainCache {
    /** Adds the entry, replacing the one stored for the same domain. */
    suspend fun insert(entry: DomainEntry)

    suspend fun getAll(): List<DomainEntry>

    suspend fun remove(domain: String)

    /** Deletes every entry. */
    suspend fun dropEvents()
}
