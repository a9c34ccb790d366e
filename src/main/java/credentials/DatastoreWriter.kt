/*
 * Defines how captured autofill input is stored as a secret of a given item type.
 */
package credentials

import app.autofill2.CapturedInfo
import app.autofill2.ItemType
import com.lantavia.loki_mobile_plugin.core.exception.DatastoreNotFoundException
import com.lantavia.loki_mobile_plugin.core.exception.InvalidSecretDataException

interface DatastoreWriter {
    @Throws(DatastoreNotFoundException::class, InvalidSecretDataException::class)
    suspend fun storeSecret(
        capturedInfo: CapturedInfo, entryType: ItemType, datastoreId: String?,
    )
}
