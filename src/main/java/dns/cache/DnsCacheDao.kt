/*
 * Room DAO for the dns_cache table: reads every row ordered oldest timestamp first, or deletes all
 * rows.
 */
package dns.cache

import androidx.room.Dao
import androidx.room.Query

@Dao
interface DnsCacheDao {

    @Query(
        """
SELECT domain, isIpv6, decisionMaker, blockedReason, status, categories, ttl, timestamp
FROM dns_cache
ORDER BY timestamp ASC
    """
    )
    suspend fun getAll(): List<DnsCacheEntity>

    @Query("DELETE FROM dns_cache")
    suspend fun clear()
}
