/*
 * Models the two kinds of protection request: a metadata-only update, and a full settings bundle
 * whose defaults (disabled, no IDs, no observers) let callers set only the fields they need.
 */
package firewall

import com.lantavia.webprotectiondns.sdk.commands.IOpenCloseTrafficObserver
import com.lantavia.webprotectiondns.sdk.commands.ITrafficObserver

sealed class ProtectionRequest {
    class MetaDataRequest(
        val metaData : String?
    ) : ProtectionRequest()

    class ProtectionSettings(
        val enable : Boolean = false,
        val featureRequest : Boolean = false,
        val productId : String? = null,
        val whitelistId : String? = null,
        val metadata : String? = null,
        val observer : ITrafficObserver? = null,
        val openCloseTrafficObserver : IOpenCloseTrafficObserver? = null
        ) : ProtectionRequest()
}
