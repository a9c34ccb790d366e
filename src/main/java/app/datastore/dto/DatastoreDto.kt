/*
 * Holds one datastore as read back, with the create request's fields but every property nullable.
 */
package app.datastore.dto

import cv.c_2

data class DatastoreDto(
    @c_2("data") val dataHex: String?,
    @c_2("data_nonce") val dataNonceHex: String?,//hex representation
    @c_2("type") val type: String?,
    @c_2("description") val description: String?,
    @c_2("secret_key") val secretKeyHex: String?,
    @c_2("secret_key_nonce") val secretKeyNonceHex: String?,
    @c_2("is_default") val isDefault: Boolean?
)
