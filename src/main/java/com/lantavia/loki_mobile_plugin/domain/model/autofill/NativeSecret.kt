/*
 * A stored vault entry as the autofill side keeps it: its secret id, name and type, plus the
 * encrypted content and its nonce. Account and CreditCard add their own fields and travel through
 * a Parcel. fromMap reads one entry of the maps the Dart side sends to updateNativeCache, or the
 * captured fields of a saved form, and gives null for a type other than a login or a card.
 */
package com.lantavia.loki_mobile_plugin.domain.model.autofill

import android.os.Parcelable
import app.autofill4.HexCodec

abstract class NativeSecret(
    val secretId: String,
    val name: String,
    val type: String,
    val contentText: ByteArray,
    val contentNonce: ByteArray,
) : Parcelable {

    companion object {
        fun isAccountType(type: String): Boolean = type == "website_password"

        /**
         * The type comes from the "type" entry or, failing that, from the prefix of the field
         * keys ("website_password_..." or "credit_card_..."). Missing text becomes "", missing
         * bytes an empty array; bytes may come as a ByteArray or as hex text.
         */
        fun fromMap(map: Map<String, *>): NativeSecret? {
            val type = map["type"] as? String
                ?: when {
                    map.keys.any { it.startsWith("website_password_") } -> "website_password"
                    map.keys.any { it.startsWith("credit_card_") } -> "credit_card"
                    else -> null
                }
            fun text(key: String) = map[key]?.toString().orEmpty()
            fun bytes(key: String): ByteArray = when (val value = map[key]) {
                is ByteArray -> value
                is String -> HexCodec.hexToBytes(value) ?: ByteArray(0)
                else -> ByteArray(0)
            }
            val secretId = text("secret_id")
            return when (type) {
                "website_password" -> Account(
                    secretId = secretId,
                    name = text("website_password_title"),
                    contentText = bytes("content_text"),
                    contentNonce = bytes("content_nonce"),
                    username = text("website_password_username"),
                    password = text("website_password_password"),
                    urlFilters = when (val urls = map["website_password_url"]) {
                        is List<*> -> urls.filterIsInstance<String>()
                        is String -> listOf(urls)
                        else -> emptyList()
                    },
                )

                "credit_card" -> CreditCard(
                    secretId = secretId,
                    name = text("credit_card_title"),
                    contentText = bytes("content_text"),
                    contentNonce = bytes("content_nonce"),
                    cardNumber = text("credit_card_number"),
                    cardExpiryDate = text("credit_card_expiration_date"),
                    cardExpiryYear = text("expiration_year"),
                    cardExpiryMonth = text("expiration_month"),
                    cardCvv = text("credit_card_cvc"),
                    cardHolderName = text("credit_card_name"),
                )

                else -> null
            }
        }
    }
}
