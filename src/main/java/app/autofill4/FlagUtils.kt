/*
 * Tests bitmasks. Every bit of flag must be set, so hasFlag(5, 3) is false, and a flag of 0 always
 * gives true.
 */
package app.autofill4

/**
 * Checks whether a specific flag is set within a bitmask.
 *
 * @param flags The integer containing one or more flag bits.
 * @param flag The specific flag bit to check.
 * @return `true` if the [flag] is present in [flags], `false` otherwise.
 */
fun hasFlag(flags: Int, flag: Int): Boolean {
    return (flags and flag) == flag
}
