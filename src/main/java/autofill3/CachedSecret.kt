package autofill3

import com.lantavia.loki_mobile_plugin.domain.model.autofill.Account
import com.lantavia.loki_mobile_plugin.domain.model.autofill.CreditCard
import com.lantavia.loki_mobile_plugin.domain.model.autofill.NativeSecret
import app.autofill4.JsonMapCodec

data class CachedSecret(
    val secretId: String,
    val type: String,
    val urls: List<String>,
    val content: String,
    val contentText: ByteArray,
    val contentNonce: ByteArray,
) {

    /**
     * The generated data-class equals would compare the two byte arrays by reference, so entries
     * with identical bytes would never be equal; contentEquals compares them element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CachedSecret

        if (secretId != other.secretId) return false
        if (type != other.type) return false
        if (urls != other.urls) return false
        if (content != other.content) return false
        if (!contentText.contentEquals(other.contentText)) return false
        if (!contentNonce.contentEquals(other.contentNonce)) return false

        return true
    }

    /**
     * Matches equals by using contentHashCode for the arrays, so entries that compare equal also
     * hash equal.
     */
    override fun hashCode(): Int {
        var result = secretId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + urls.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + contentText.contentHashCode()
        result = 31 * result + contentNonce.contentHashCode()
        return result
    }

    companion object {
        /**
         * Only "website_password" and "credit_card" produce a result; the casts below assume the
         * type string matches the subclass.
         */
        fun fromNativeSecret(nativeSecret: NativeSecret): CachedSecret? {
            val content: String?

            when (nativeSecret.type) {
                "website_password" -> {
                    nativeSecret as Account

                    // An Account contributes just its name, username and password to the encoded
                    // map.
                    content = JsonMapCodec.toJson4(
                        mapOf(
                            "name" to nativeSecret.name,
                            "username" to nativeSecret.username,
                            "password" to nativeSecret.password,
                        )
                    )
                }

                "credit_card" -> {
                    nativeSecret as CreditCard

                    content = JsonMapCodec.toJson4(
                        mapOf(
                            "name" to nativeSecret.name,
                            "card_number" to nativeSecret.cardNumber,
                            "card_cvv" to nativeSecret.cardCvv,
                            "card_expiry_date" to nativeSecret.cardExpiryDate,
                            "card_expiry_year" to nativeSecret.cardExpiryYear,
                            "card_expiry_month" to nativeSecret.cardExpiryMonth,
                            "card_holder_name" to nativeSecret.cardHolderName
                        )
                    )
                }

                else -> {
                    content = null
                }
            }

            return if (content != null) {
                return CachedSecret(
                    secretId = nativeSecret.secretId,
                    type = nativeSecret.type,
                    urls = if (nativeSecret.type == "website_password") {
                        // Strip the scheme and a leading "www." / "www2." from each URL
                        (nativeSecret as Account).urlFilters.map {
                            it.replace("""^https?://""".toRegex(), "")
                                .removePrefix("www.")
                                .removePrefix("www2.")
                        }
                    } else {
                        // Credit cards are stored with an empty URL list.
                        listOf()
                    },
                    content = content,
                    contentText = nativeSecret.contentText,
                    contentNonce = nativeSecret.contentNonce,
                )
            } else {
                // Unsupported secret types are not cached.
                null
            }
        }
    }
}
