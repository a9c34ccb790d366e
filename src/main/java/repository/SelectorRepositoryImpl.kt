/*
 * Exposes the cache's selector DAO as a SelectorStore. Every operation is moved onto the IO
 * dispatcher, so callers on any thread can use it without blocking on storage.
 */
package repository

import com.lantavia.loki_mobile_plugin.data.datasource.cache.Cache
import dispatcher.DispatcherManager
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector
import credentials.SelectorStore
import kotlinx.coroutines.withContext

class SelectorRepositoryImpl(
    private val cache: Cache,
    private val dispatcherManager: DispatcherManager
) :
    SelectorStore {

    override suspend fun clear() {
        withContext(dispatcherManager.io) {
            cache.selectorDao.clear()
        }
    }

    override suspend fun saveSelectors(selectors: List<Selector>) {
        withContext(dispatcherManager.io) {
            // Replacing or merging existing rows is left entirely to the DAO's syncSelectors.
            cache.selectorDao.syncSelectors(selectors)
        }
    }

    override suspend fun getSelectors(url: String): List<Selector> {
        return withContext(dispatcherManager.io) {
            // The url is passed to the DAO unchanged, and the DAO decides how it is matched.
            cache.selectorDao.loadSelectors(url)
        }
    }
}
