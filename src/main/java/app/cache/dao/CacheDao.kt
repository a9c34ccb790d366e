/*
 * Room DAO of the cache table: inserts or replaces cached secrets, replaces the whole table in one
 * transaction, and reads all rows or the rows whose comma-joined urls contain a domain.
 */
package app.cache.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import autofill3.CachedSecret

@Dao
interface CacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(secrets: List<CachedSecret>)

    @Query("SELECT * FROM cache")
    suspend fun getAll(): List<CachedSecret>

    @Query("SELECT * FROM cache WHERE urls LIKE '%' || :url || '%'")
    suspend fun getByUrl(url: String): List<CachedSecret>

    @Query("DELETE FROM cache")
    suspend fun clear()

    /** The table ends up holding exactly the given secrets. */
    @Transaction
    suspend fun syncCache(secrets: List<CachedSecret>) {
        clear()
        insert(secrets)
    }
}
