/*
 * Names the uids Android reserves for its own system processes (android.os.Process and the
 * platform's fixed AIDs), for connections no installed package owns. Any other uid gives uid -1
 * and the name "unknown".
 */
package platform

class AndroidUidInfo private constructor(val uid: Int, private val label: String) {

    fun name(): String = label

    companion object {
        private val KNOWN = mapOf(
            0 to "root",
            1000 to "system",
            1001 to "radio",
            1002 to "bluetooth",
            1010 to "wifi",
            1013 to "media",
            1019 to "drm",
            1020 to "mdns",
            1021 to "gps",
            1027 to "nfc",
            1051 to "dns",
            1052 to "dns_tether",
            1073 to "network_stack",
            2000 to "shell",
            9999 to "nobody",
        )

        fun fromUid(uid: Int): AndroidUidInfo =
            KNOWN[uid]?.let { AndroidUidInfo(uid, it) } ?: AndroidUidInfo(-1, "unknown")
    }
}
