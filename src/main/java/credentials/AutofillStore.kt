/*
 * Defines the storage contract for captured autofill data. Fields are saved as one map or as a
 * list of groups, whose maps, unlike the single map, may hold null values. Reads return domain
 * credit cards, or accounts for a nullable datastore id.
 */
package credentials

import com.lantavia.loki_mobile_plugin.domain.model.autofill.Account
import com.lantavia.loki_mobile_plugin.domain.model.autofill.CreditCard

/**
 * Persistence interface for captured Autofill fields.
 */
interface AutofillStore {

    /** Persists a single set of autofill fields. */
    suspend fun saveAutofillFields(fields: Map<String, Any>)

    /** Persists multiple field groups. */
    suspend fun saveAutofillFieldGroups(fieldGroups: List<Map<String, Any?>>)

    /** Returns all stored credit cards as domain [CreditCard] objects. */
    suspend fun getCreditCards(): List<CreditCard>

    /** Returns the stored accounts for the given [datastoreId] as domain [Account] objects. */
    suspend fun getAccounts(datastoreId: String?): List<Account>

    suspend fun clear()
}
