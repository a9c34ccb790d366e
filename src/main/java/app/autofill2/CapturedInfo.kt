/*
 * Wraps captured fields; defaults to an empty list.
 */
package app.autofill2

data class CapturedInfo(val fields: List<CapturedFieldInfo> = emptyList())
