/*
 * Models one folder node: child folders and items nest inside it recursively, along with sharing
 * details (share id, secret key, index, rights and flags) and create and write dates held as
 * strings. Every property is a var with a default, so an empty Folder can be built first and
 * filled in later. equals, hashCode and toString are overridden so that shareSecretKey counts by
 * its content. Each of them walks down through folders and items, so its cost grows with the size
 * of the whole subtree.
 */
package datastore

import com.google.gson.annotations.SerializedName

/**
 * Each instance starts with its own new, empty folders and items lists, though either can still be
 * set to null. shareRights is the only property with no SerializedName key, and its backing field is
 * transient.
 */
data class Folder(
    @SerializedName("id") var id: String? = null,
    @SerializedName("datastore_id") var datastoreId: String? = null,
    @SerializedName("folders") var folders: MutableList<Folder>? = mutableListOf(),
    @SerializedName("items") var items: MutableList<Item>? = mutableListOf(),
    @SerializedName("name") var name: String? = null,
    @SerializedName("deleted") var deleted: Boolean? = null,
    @SerializedName("share_id") var shareId: String? = null,
    @SerializedName("share_secret_key") var shareSecretKey: ByteArray? = null,
    @SerializedName("share_index") var shareIndex: Map<String, Any?>? = null,
    @Transient var shareRights: ShareRight? = null,
    @SerializedName("create_date") var createDate: String? = null,
    @SerializedName("write_date") var writeDate: String? = null,
    @SerializedName("group_share") var groupShare: Boolean? = null,
    @SerializedName("user_share") var userShare: Boolean? = null,
    @SerializedName("sharedByMe") var sharedByMe: Boolean? = null,
    @SerializedName("linkShare") var linkShare: Boolean? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Folder
        if (deleted != other.deleted) return false
        if (groupShare != other.groupShare) return false
        if (userShare != other.userShare) return false
        if (sharedByMe != other.sharedByMe) return false
        if (linkShare != other.linkShare) return false
        if (id != other.id) return false
        if (datastoreId != other.datastoreId) return false
        // Lists are compared element by element, which calls Folder.equals on each child folder.
        if (folders != other.folders) return false
        if (items != other.items) return false
        if (name != other.name) return false
        if (shareId != other.shareId) return false
        // Byte arrays are compared by content
        val key = shareSecretKey
        if (key != null) {
            val otherKey = other.shareSecretKey ?: return false
            if (!key.contentEquals(otherKey)) return false
        } else if (other.shareSecretKey != null) return false
        // Map values are typed Any?, so each one is compared with its own equals.
        if (shareIndex != other.shareIndex) return false
        if (shareRights != other.shareRights) return false
        if (createDate != other.createDate) return false
        if (writeDate != other.writeDate) return false
        return true
    }

    /**
     * Because every property is mutable, the hash changes whenever a field or a nested list
     * changes. An instance changed while it is a key in a hash-based collection can then no longer
     * be found there.
     */
    override fun hashCode(): Int {
        var result = deleted?.hashCode() ?: 0
        result = 31 * result + (groupShare?.hashCode() ?: 0)
        result = 31 * result + (userShare?.hashCode() ?: 0)
        result = 31 * result + (sharedByMe?.hashCode() ?: 0)
        result = 31 * result + (linkShare?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (datastoreId?.hashCode() ?: 0)
        result = 31 * result + (folders?.hashCode() ?: 0)
        result = 31 * result + (items?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (shareId?.hashCode() ?: 0)
        result = 31 * result + (shareSecretKey?.contentHashCode() ?: 0)
        result = 31 * result + (shareIndex?.hashCode() ?: 0)
        result = 31 * result + (shareRights?.hashCode() ?: 0)
        result = 31 * result + (createDate?.hashCode() ?: 0)
        result = 31 * result + (writeDate?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Prints the full nested subtree through the lists' toString, and prints the key as its
        // byte values, or null when there is no key.
        return "Folder(id=" + id + ", datastoreId=" + datastoreId + ", folders=" + folders + ", items=" + items +
            ", name=" + name + ", deleted=" + deleted + ", shareId=" + shareId +
            ", shareSecretKey=" + shareSecretKey.contentToString() + ", shareIndex=" + shareIndex +
            ", shareRights=" + shareRights + ", createDate=" + createDate + ", writeDate=" + writeDate +
            ", groupShare=" + groupShare + ", userShare=" + userShare + ", sharedByMe=" + sharedByMe +
            ", linkShare=" + linkShare + ")"
    }
}
