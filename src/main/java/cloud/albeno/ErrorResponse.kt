/*
 * A serializable single-string error response, under a fixed serial name rather than this
 * package's.
 */
package cloud.albeno

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.lantavia.shared_mobile.sdk.models.cloud_albeno.ErrorResponse")
data class ErrorResponse(val error: String)
