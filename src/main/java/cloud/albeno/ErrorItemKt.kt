package cloud.albeno

/**
 * Converts an [ErrorItem] to a [Map] keyed by `method`, `field` and `value`.
 */
fun ErrorItem.toMap(): Map<String, String> = mapOf(
    "method" to method,
    "field"  to field,
    "value"  to value
)
