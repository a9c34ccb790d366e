/*
 * Plain in-memory counterpart of DnsCacheEntity with the same eight fields. DnsCache passes this
 * type to DnsCache2 and gets it back from DnsCache2. Its equality is defined by the contents of
 * its byte arrays.
 */
package dns.cache

data class DnsCacheEntry(

    val domain: String,

    val isIpv6: Boolean,

    val decisionMaker: ByteArray?,

    val blockedReason: ByteArray?,

    val status: ByteArray?,

    val categories: ByteArray?,

    val ttl: Long,

    val timestamp: Long

) {
    // Byte arrays are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An object of any other runtime class, or null, is never equal.
        if (javaClass != other?.javaClass) return false

        other as DnsCacheEntry

        if (domain != other.domain) return false
        if (isIpv6 != other.isIpv6) return false
        // A null field equals only another null field. Non-null arrays must hold identical bytes,
        // and array identity is irrelevant.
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
        // The hash covers the same fields, in the same order, as equals, so entries that compare
        // equal produce the same hash.
        var result = domain.hashCode()
        result = 31 * result + isIpv6.hashCode()
        // contentHashCode gives equal byte contents the same value, and null contributes 0.
        result = 31 * result + (decisionMaker?.contentHashCode() ?: 0)
        result = 31 * result + (blockedReason?.contentHashCode() ?: 0)
        result = 31 * result + (status?.contentHashCode() ?: 0)
        result = 31 * result + (categories?.contentHashCode() ?: 0)
        result = 31 * result + ttl.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }
}
