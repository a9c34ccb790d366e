/*
 * Room DAO of the selectors table: replaces the whole table in one transaction, reads the
 * selectors whose url contains the given host, and clears it.
 */
package app.cache.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector

@Dao
interface SelectorsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(selectors: List<Selector>)

    @Query("SELECT * FROM selectors WHERE url LIKE '%' || :url || '%'")
    suspend fun loadSelectors(url: String): List<Selector>

    @Query("DELETE FROM selectors")
    suspend fun clear()

    /** The table ends up holding exactly the given selectors. */
    @Transaction
    suspend fun syncSelectors(selectors: List<Selector>) {
        clear()
        insert(selectors)
    }
}
