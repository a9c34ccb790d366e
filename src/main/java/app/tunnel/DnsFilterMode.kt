package app.tunnel

/**
 * DNS filter mode
 *
 */
enum class DnsFilterMode(
    /** internal mode */
    val mode: Int
) {
    /**
     * filtering for dnsfirewall mode
     */
    FILTER_ANDROID9_ABOVE(1),

    /**
     * filtering for DNS sink mode
     */
    SINK(2),

    /**
     * filtering for dnsfirewall mode
     */
    FILTER_ANDROID8_BELOW(3),

    /**
     * no filtering
     */
    NONE(0);
}
