/*
 * Sealed options keyed by an id; the singleton none option prints as None.
 */
package ui

sealed class Option(val id: String) {
    data object NoneOption: Option("") {
        override fun toString(): String = "None"
    }
}
