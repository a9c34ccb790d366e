/*
 * Decodes the status of a filtered DNS answer into the threat labels it carries. The status is a
 * bit set, one bit per label in the order of THREATS: bit 0 malware, bit 1 phishing, bit 2 fraud,
 * bit 3 untrusted, bit 4 miner, bit 5 pua. For example 3 gives [malware, phishing] and 0 gives an
 * empty list; bits past the last label are ignored.
 */
package app.dns.net

object StatusDecoder {
    val THREATS = listOf("malware", "phishing", "fraud", "untrusted", "miner", "pua")

    fun decode(status: Int): List<String> =
        THREATS.filterIndexed { bit, _ -> status and (1 shl bit) != 0 }
}
