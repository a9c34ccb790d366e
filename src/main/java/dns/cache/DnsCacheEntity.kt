/*
 * Room row for the dns_cache table. Its key is the domain plus the isIpv6 flag, so one domain can
 * hold an IPv4 row and an IPv6 row at the same time. The payload fields are raw byte arrays. For
 * that reason equals and hashCode are overridden to compare array contents instead of array
 * references, which keeps equality consistent with hashing.
 */
package dns.cache

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "dns_cache",
    primaryKeys = ["domain", "isIpv6"]
)
data class DnsCacheEntity (

    @ColumnInfo(name = "domain")
    val domain: String,

    val isIpv6: Boolean,

    @ColumnInfo(name = "decisionMaker")
    val decisionMaker: ByteArray?,

    @ColumnInfo(name = "blockedReason")
    val blockedReason: ByteArray?,

    @ColumnInfo(name = "status")
    val status: ByteArray?,

    @ColumnInfo(name = "categories")
    val categories: ByteArray?,

    @ColumnInfo(name = "ttl")
    val ttl: Long,

    @ColumnInfo(name = "timestamp")
    val timestamp: Long

) {
    // Byte arrays are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires exactly the same runtime class; null or any other type is unequal.
        if (javaClass != other?.javaClass) return false

        other as DnsCacheEntity

        if (domain != other.domain) return false
        if (isIpv6 != other.isIpv6) return false
        // Each array field follows the same rule: two nulls match, and a null paired with a
        // non-null array does not. Two non-null arrays match only when contentEquals finds the
        // same bytes in the same order, so two separate arrays both holding [1, 2] count as equal.
        if (decisionMaker != null) {
            if (other.decisionMaker == null) return false
            if (!decisionMaker.contentEquals(other.decisionMaker)) return false
        } else if (other.decisionMaker != null) return false
        if (blockedReason != null) {
            if (other.blockedReason == null) return false
            if (!blockedReason.contentEquals(other.blockedReason)) return false
        } else if (other.blockedReason != null) return false
        if (status != null) {
            if (other.status == null) return false
            if (!status.contentEquals(other.status)) return false
        } else if (other.status != null) return false
        if (categories != null) {
            if (other.categories == null) return false
            if (!categories.contentEquals(other.categories)) return false
        } else if (other.categories != null) return false
        if (ttl != other.ttl) return false
        return timestamp == other.timestamp
    }

    override fun hashCode(): Int {
        // Folds every field that equals checks, in the same order, with the multiplier 31, so
        // entities that are equal always hash alike.
        var result = domain.hashCode()
        result = 31 * result + isIpv6.hashCode()
        // A null array adds 0, matching equals, which treats two nulls as equal.
        result = 31 * result + (decisionMaker?.contentHashCode() ?: 0)
        result = 31 * result + (blockedReason?.contentHashCode() ?: 0)
        result = 31 * result + (status?.contentHashCode() ?: 0)
        result = 31 * result + (categories?.contentHashCode() ?: 0)
        result = 31 * result + ttl.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }
}
