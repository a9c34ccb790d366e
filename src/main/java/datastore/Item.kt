/*
 * Holds one stored record as a data class whose fields are all nullable and default to null, so a
 * record can be built from any subset of its keys. Each field except shareRights carries a
 * SerializedName annotation giving its key string, which can differ from the property name, as with
 * urlfilter for urlFilter. The generated equals and hashCode are replaced so that the three
 * ByteArray keys count by their bytes, and both methods must list the same fields or equal items
 * could hash differently.
 */
package datastore

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Item() gives an item with all fields null, which equals
 * any other empty item and hashes to 0. Most properties are var, so changing one after the item is
 * stored in a HashSet or used as a HashMap key changes its hash and leaves it unreachable there.
 */
data class Item(
    @field:SerializedName("id")
    var id: String? = null,

    @field:SerializedName("name")
    var name: String? = null,

    @field:SerializedName("deleted")
    var deleted: Boolean? = null,

    @field:SerializedName("type")
    var type: String? = null,

    @field:SerializedName("urlfilter")
    var urlFilter: List<String>? = null,

    @field:SerializedName("secret_id")
    var secretId: String? = null,

    @field:SerializedName("file_chunks")
    var fileChunks: MutableMap<Int, String>? = null,

    @field:SerializedName("file_id")
    var fileId: String? = null,

    @field:SerializedName("file_title")
    var fileTitle: String? = null,

    @field:SerializedName("file_repository_id")
    var fileRepositoryId: String? = null,

    @field:SerializedName("file_shard_id")
    var fileShardId: String? = null,

    @field:SerializedName("file_secret_key")
    var fileSecretKey: ByteArray? = null,

    @field:SerializedName("secret_key")
    var secretKey: ByteArray? = null,

    @field:SerializedName("share_id")
    var shareId: String? = null,

    @field:SerializedName("share_secret_key")
    var shareSecretKey: ByteArray? = null,

    @Transient
    @JvmField
    var shareRights: ShareRight? = null,

    @field:SerializedName("share_index")
    var shareIndex: MutableMap<String, Any?>? = null,

    @field:SerializedName("website_password_checked_password")
    var checkedPassword: Boolean? = null,

    @field:SerializedName("website_password_account_vulnerable")
    var accountVulnerable: Int? = null,

    @field:SerializedName("create_date")
    var createDate: String? = null,

    @field:SerializedName("write_date")
    var writeDate: String? = null,

    @field:SerializedName("group_share")
    var groupShare: Boolean? = null,

    @field:SerializedName("user_share")
    var userShare: Boolean? = null,

    @field:SerializedName("description")
    var description: String? = null,

    @field:SerializedName("sharedByMe")
    var sharedByMe: Boolean? = null,

    @field:SerializedName("linkShare")
    var linkShare: Boolean? = null,

    @field:SerializedName("review_reason")
    var reviewReason: List<String>? = null,

    @field:SerializedName("color")
    var color: String? = null,

    @field:SerializedName("secure_note")
    var secureNote: Boolean? = null,

    @field:SerializedName("data")
    val trustedUserData: TrustedUserData? = null,
) {
    // Byte arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Item

        // Each check returns false at the first differing field, and nullable values compare with
        // ==, so two nulls match and a null never matches a value.
        if (deleted != other.deleted) return false
        if (checkedPassword != other.checkedPassword) return false
        if (accountVulnerable != other.accountVulnerable) return false
        if (groupShare != other.groupShare) return false
        if (userShare != other.userShare) return false
        if (sharedByMe != other.sharedByMe) return false
        if (linkShare != other.linkShare) return false
        if (secureNote != other.secureNote) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (type != other.type) return false
        // urlFilter and reviewReason match only with the same elements in the same order, while
        // the maps fileChunks and shareIndex match when they hold the same entries, whatever their
        // insertion order.
        if (urlFilter != other.urlFilter) return false
        if (secretId != other.secretId) return false
        if (fileChunks != other.fileChunks) return false
        if (fileId != other.fileId) return false
        if (fileTitle != other.fileTitle) return false
        if (fileRepositoryId != other.fileRepositoryId) return false
        if (fileShardId != other.fileShardId) return false
        // A null key equals only another null key, and when both are present contentEquals checks
        // length and every byte, so two separate arrays holding the same bytes count as equal.
        if (fileSecretKey != null) {
            if (other.fileSecretKey == null) return false
            if (!fileSecretKey.contentEquals(other.fileSecretKey)) return false
        } else if (other.fileSecretKey != null) return false
        if (secretKey != null) {
            if (other.secretKey == null) return false
            if (!secretKey.contentEquals(other.secretKey)) return false
        } else if (other.secretKey != null) return false
        if (shareId != other.shareId) return false
        if (shareSecretKey != null) {
            if (other.shareSecretKey == null) return false
            if (!shareSecretKey.contentEquals(other.shareSecretKey)) return false
        } else if (other.shareSecretKey != null) return false
        // shareRights is compared here and hashed below even though it is marked Transient, so two
        // items that differ only in it are unequal.
        if (shareRights != other.shareRights) return false
        if (shareIndex != other.shareIndex) return false
        if (createDate != other.createDate) return false
        if (writeDate != other.writeDate) return false
        if (description != other.description) return false
        if (reviewReason != other.reviewReason) return false
        if (color != other.color) return false
        if (trustedUserData != other.trustedUserData) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields in the same order as equals, multiplying by 31 before each addition,
        // and Int arithmetic wraps on overflow. For example, an item with only deleted = true
        // starts at Boolean's hash 1231, and each of the 29 later null fields multiplies the total
        // by 31 and adds 0.
        var result = deleted?.hashCode() ?: 0
        result = 31 * result + (checkedPassword?.hashCode() ?: 0)
        // accountVulnerable is added as its own value, which is what its Int hash would be, so a
        // value of 3 adds 3.
        result = 31 * result + (accountVulnerable ?: 0)
        result = 31 * result + (groupShare?.hashCode() ?: 0)
        result = 31 * result + (userShare?.hashCode() ?: 0)
        result = 31 * result + (sharedByMe?.hashCode() ?: 0)
        result = 31 * result + (linkShare?.hashCode() ?: 0)
        result = 31 * result + (secureNote?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (urlFilter?.hashCode() ?: 0)
        result = 31 * result + (secretId?.hashCode() ?: 0)
        result = 31 * result + (fileChunks?.hashCode() ?: 0)
        result = 31 * result + (fileId?.hashCode() ?: 0)
        result = 31 * result + (fileTitle?.hashCode() ?: 0)
        result = 31 * result + (fileRepositoryId?.hashCode() ?: 0)
        result = 31 * result + (fileShardId?.hashCode() ?: 0)
        // contentHashCode hashes the bytes, matching contentEquals above, so arrays that compare
        // equal also hash alike.
        result = 31 * result + (fileSecretKey?.contentHashCode() ?: 0)
        result = 31 * result + (secretKey?.contentHashCode() ?: 0)
        result = 31 * result + (shareId?.hashCode() ?: 0)
        result = 31 * result + (shareSecretKey?.contentHashCode() ?: 0)
        result = 31 * result + (shareRights?.hashCode() ?: 0)
        result = 31 * result + (shareIndex?.hashCode() ?: 0)
        result = 31 * result + (createDate?.hashCode() ?: 0)
        result = 31 * result + (writeDate?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (reviewReason?.hashCode() ?: 0)
        result = 31 * result + (color?.hashCode() ?: 0)
        result = 31 * result + (trustedUserData?.hashCode() ?: 0)
        return result
    }
}
