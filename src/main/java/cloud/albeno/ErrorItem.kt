/*
 * A serializable error detail of method, field and value, under a fixed serial name.
 */
package cloud.albeno

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.lantavia.shared_mobile.sdk.models.cloud_albeno.ErrorItem")
data class ErrorItem(val method: String, val field: String, val value: String)
