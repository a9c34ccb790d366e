/*
 * Builds a holder with no values, so every getOfType returns null.
 */
package parameters

internal fun emptyParameters(): ParametersHolder = ParametersHolder()
