/*
 * Serializable snapshot of JWT keys plus when they were fetched, in seconds.
 */
package jwt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.lantavia.shared_mobile.sdk.velroro.jwt.CachedJwtKeys")
data class CachedJwtKeys(
    val keys: List<JwtKey>,
    val fetchedAtSeconds: Long,
)
