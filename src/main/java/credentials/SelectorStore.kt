/*
 * Saves autofill selectors in bulk, reads them back per URL, and offers a clear operation.
 */
package credentials

import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector

/**
 * Persistence interface for Autofill selector data.
 */
interface SelectorStore {
    suspend fun clear()

    suspend fun saveSelectors(selectors: List<Selector>)

    suspend fun getSelectors(url: String): List<Selector>
}
