/*
 * Lists the threat labels resolveThreatType prefers, with earlier entries winning.
 */
package belbedex

enum class ThreatType(val type: String) {
    MALWARE("malware"),
    PHISHING("phishing"),
    FRAUD("fraud"),
    UNTRUSTED("untrusted"),
    MINER("miner"),
    PUA("pua")
}
