/*
 * Field comparison and hashing shared by the map messages: arrays, lists and maps are compared
 * and hashed by their contents, everything else by equals/hashCode.
 */
package map.messages

internal object PigeonUtils {
  fun deepEquals(a: Any?, b: Any?): Boolean = when {
    a is Array<*> && b is Array<*> -> a.contentDeepEquals(b)
    a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    a is Map<*, *> && b is Map<*, *> -> a.size == b.size && a.all { (k, v) -> b.containsKey(k) && deepEquals(v, b[k]) }
    else -> a == b
  }

  fun deepHash(value: Any?): Int = when (value) {
    is Array<*> -> value.contentDeepHashCode()
    is List<*> -> value.fold(1) { h, e -> 31 * h + deepHash(e) }
    is Map<*, *> -> value.entries.sumOf { (k, v) -> deepHash(k) xor deepHash(v) }
    else -> value?.hashCode() ?: 0
  }
}
