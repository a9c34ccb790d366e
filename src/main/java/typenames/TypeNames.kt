/*
 * Caches one string per KClass key. The first lookup computes it with getClassName and stores it,
 * and later lookups return the stored string.
 */
package typenames

import org.koin.mp.KoinPlatformTools
import kotlin.reflect.KClass

private val typeNameCache: MutableMap<KClass<*>, String> = KoinPlatformTools.safeHashMap()

@PublishedApi
internal fun KClass<*>.getTypeName(): String =
    when (val cachedTypeName = typeNameCache[this]) {
        null -> computeTypeName()
        else -> cachedTypeName
    }

internal fun KClass<*>.computeTypeName(): String = KoinPlatformTools.getClassName(this).also { typeNameCache[this] = it }
