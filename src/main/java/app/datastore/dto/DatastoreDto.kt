/*
 * Holds one datastore as read back, with the create request's fields but every property nullable.
 */
package app.datastore.dto

import com.google.gson.annotations.SerializedName

data class DatastoreDto(
    @SerializedName("data") val dataHex: String?,
    @SerializedName("data_nonce") val dataNonceHex: String?,//hex representation
    @SerializedName("type") val type: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("secret_key") val secretKeyHex: String?,
    @SerializedName("secret_key_nonce") val secretKeyNonceHex: String?,
    @SerializedName("is_default") val isDefault: Boolean?
)
