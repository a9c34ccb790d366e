/*
 * Request body for creating a datastore, with each property annotated with its snake_case key;
 * only the secret key and its nonce may be null.
 */
package app.datastore.dto

import cv.c_2

data class CreateDatastoreRequest(
    @c_2("type") val type: String,
    @c_2("description") val description: String,
    @c_2("data") val dataHex: String,
    @c_2("data_nonce") val dataNonceHex: String,//hex representation
    @c_2("is_default") val isDefault: Boolean,
    @c_2("secret_key") val secretKeyHex: String?,
    @c_2("secret_key_nonce") val secretKeyNonceHex: String?, //nonce for above
)
