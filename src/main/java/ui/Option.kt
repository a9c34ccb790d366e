/*
 * Sealed options keyed by an id; the singleton none option prints as None.
 */
package ui

sealed class Option(val id: String) {
    data object NoneOption: Option("") {
        override fun toString(): String = "None"
    }

    /** Packet capture of the tunnel; DEFAULT (empty) captures nothing. */
    sealed class PcapOption(id: String) : Option(id) {
        data object DEFAULT : PcapOption("")
    }
}
