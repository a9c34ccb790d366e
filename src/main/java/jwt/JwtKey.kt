/*
 * Serializable EC public key in JWK form, with fields named as in the JWK standard.
 */
package jwt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.lantavia.shared_mobile.sdk.velroro.jwt.JwtKey")
data class JwtKey(
    val kty: String,
    val x: String,
    val y: String,
    val crv: String,
    val use: String,
    val alg: String,
    val kid: String,
)
