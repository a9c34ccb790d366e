/*
 * Caches one string per d_2 key. The first lookup computes it with a_2.c and stores it, and later
 * lookups return the stored string.
 */
package typenames

import fa0.a_2
import l20.d_2

private val typeNameCache: MutableMap<d_2<*>, String> = a_2.e()

@PublishedApi
internal fun d_2<*>.getTypeName(): String =
    when (val cachedTypeName = typeNameCache[this]) {
        null -> computeTypeName()
        else -> cachedTypeName
    }

internal fun d_2<*>.computeTypeName(): String = a_2.c(this).also { typeNameCache[this] = it }
