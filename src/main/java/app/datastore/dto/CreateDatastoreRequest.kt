/*
 * Request body for creating a datastore, with each property annotated with its snake_case key;
 * only the secret key and its nonce may be null.
 */
package app.datastore.dto

import com.google.gson.annotations.SerializedName

data class CreateDatastoreRequest(
    @SerializedName("type") val type: String,
    @SerializedName("description") val description: String,
    @SerializedName("data") val dataHex: String,
    @SerializedName("data_nonce") val dataNonceHex: String,//hex representation
    @SerializedName("is_default") val isDefault: Boolean,
    @SerializedName("secret_key") val secretKeyHex: String?,
    @SerializedName("secret_key_nonce") val secretKeyNonceHex: String?, //nonce for above
)
