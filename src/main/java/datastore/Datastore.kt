/*
 * Represents one datastore: its id, type, root folder tree, key-value data, description, secret
 * key and default flag, all fixed at construction. equals, hashCode and toString are written by
 * hand so that the secretKey byte array is compared, hashed and printed by its content rather than
 * by array identity. equals and hashCode cover the same seven fields, so equal instances always
 * have equal hashes.
 */
package datastore

class Datastore(
    val datastoreId: String,
    val type: String?,
    val data:Folder?,
    val dataKV:Any?,
    val description:String?,
    val secretKey:ByteArray?,
    val isDefault:Boolean?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so an instance of a subclass is never equal to a
        // Datastore.
        if (javaClass != other?.javaClass) return false
        other as Datastore
        if (isDefault != other.isDefault) return false
        if (datastoreId != other.datastoreId) return false
        if (type != other.type) return false
        if (data != other.data) return false
        if (dataKV != other.dataKV) return false
        if (description != other.description) return false
        // Byte arrays are compared by content
        val key = secretKey
        // Two null keys count as equal, but a key that is null on only one side makes the
        // instances unequal.
        if (key != null) {
            val otherKey = other.secretKey ?: return false
            if (!key.contentEquals(otherKey)) return false
        } else if (other.secretKey != null) return false
        return true
    }

    override fun hashCode(): Int {
        var result = isDefault?.hashCode() ?: 0
        result = 31 * result + datastoreId.hashCode()
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (dataKV?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (secretKey?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Datastore(datastoreId=" + datastoreId + ", type=" + type + ", data=" + data + ", dataKV=" + dataKV +
            ", description=" + description + ", secretKey=" + secretKey.contentToString() +
            ", isDefault=" + isDefault + ")"
    }
}
