/*
 * Holds a stored secret record as a data class of nullable fields defaulting to null, each tagged
 * with a SerializedName key string, such as secret_key for secretKey. equals and hashCode are replaced
 * so that the ByteArray key counts by content, and both walk the ten fields in the same order.
 */
package datastore

import com.google.gson.annotations.SerializedName

data class Secret(
    @field:SerializedName("createDate")
    val createDate: String? = null,
    @field:SerializedName("writeDate")
    val writeDate: String? = null,
    @field:SerializedName("secretId")
    var secretId: String? = null,
    @field:SerializedName("type")
    var type: String? = null,
    @field:SerializedName("data")
    var data: Map<String, Any>? = null,
    @field:SerializedName("callbackUrl")
    var callbackUrl: String? = null,
    @field:SerializedName("callbackUser")
    var callbackUser: String? = null,
    @field:SerializedName("callbackPass")
    var callbackPass: String? = null,
    @field:SerializedName("secret_key")
    var secretKey: ByteArray? = null,
    @field:SerializedName("userEmail")
    val userEmail: String? = null,
) {
    // The secret key is compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Secret

        // Fields are checked in declaration order and the first difference returns false. The data
        // map matches another map that holds the same entries, regardless of their order.
        if (createDate != other.createDate) return false
        if (writeDate != other.writeDate) return false
        if (secretId != other.secretId) return false
        if (type != other.type) return false
        if (data != other.data) return false
        if (callbackUrl != other.callbackUrl) return false
        if (callbackUser != other.callbackUser) return false
        if (callbackPass != other.callbackPass) return false
        // Two null keys match, a null key and a present key never do, and two present keys match
        // only with the same length and bytes.
        if (secretKey != null) {
            if (other.secretKey == null) return false
            if (!secretKey.contentEquals(other.secretKey)) return false
        } else if (other.secretKey != null) return false
        if (userEmail != other.userEmail) return false

        return true
    }

    override fun hashCode(): Int {
        var result = createDate?.hashCode() ?: 0
        result = 31 * result + (writeDate?.hashCode() ?: 0)
        result = 31 * result + (secretId?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (callbackUrl?.hashCode() ?: 0)
        result = 31 * result + (callbackUser?.hashCode() ?: 0)
        result = 31 * result + (callbackPass?.hashCode() ?: 0)
        // contentHashCode keeps the hash consistent with contentEquals, so two secrets with
        // separately allocated but identical keys hash alike.
        result = 31 * result + (secretKey?.contentHashCode() ?: 0)
        result = 31 * result + (userEmail?.hashCode() ?: 0)
        return result
    }
}
