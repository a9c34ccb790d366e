/*
 * Holds a user's id, public key bytes, username and email. Each field is tied to a key through
 * SerializedName and defaults to null. Because the key is a ByteArray, which a data class would
 * otherwise compare by reference, equals and hashCode are overridden.
 */
package datastore

import com.google.gson.annotations.SerializedName

data class TrustedUserData(
    @field:SerializedName("user_id")
    val userId: String? = null,

    @field:SerializedName("user_public_key")
    val userPublicKeyHex: ByteArray? = null,

    @field:SerializedName("user_username")
    val username: String? = null,

    @field:SerializedName("user_email")
    val email: String? = null
) {
    // The public key is compared and hashed by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TrustedUserData

        if (userId != other.userId) return false
        // Two null keys match; if exactly one key is null, the objects differ.
        if (userPublicKeyHex != null) {
            if (other.userPublicKeyHex == null) return false
            if (!userPublicKeyHex.contentEquals(other.userPublicKeyHex)) return false
        } else if (other.userPublicKeyHex != null) return false
        if (username != other.username) return false
        if (email != other.email) return false

        return true
    }

    override fun hashCode(): Int {
        var result = userId?.hashCode() ?: 0
        // Covers the same fields as equals, with null hashing to 0, so equal instances always
        // produce equal hashes.
        result = 31 * result + (userPublicKeyHex?.contentHashCode() ?: 0)
        result = 31 * result + (username?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        return result
    }
}
