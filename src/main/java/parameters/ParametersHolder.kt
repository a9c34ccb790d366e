/*
 * Serves typed lookups over a fixed list of values, either scanning for the first value
 * clazz.isInstance accepts or reading at a cursor that advances on each accepted read;
 * useIndexedValues selects the mode.
 */
package parameters

import kotlin.reflect.KClass

open class ParametersHolder(
    _values: List<Any?> = mutableListOf(),
    private val useIndexedValues: Boolean? = null
) {
    val values: List<Any?> = _values

    private var index = 0

    fun <T> firstOfType(clazz: KClass<*>): T? = values.firstOrNull {
        clazz.isInstance(it)
    } as T?

    fun <T> indexedOfType(clazz: KClass<*>): T? = values[index]
        .takeIf { clazz.isInstance(it) }?.also { advanceIndex() } as T?

    /**
     * Looks up a value of the given class: by position, by first match, or by
     * position falling back to first match when [useIndexedValues] is null.
     */
    open fun <T> getOfType(clazz: KClass<*>): T? {
        // Needed because indexedOfType reads values[index] directly and would throw on an empty
        // list.
        if (values.isEmpty()) return null
        // E.g. values [a, b] with only b accepted: the read at 0 fails, the scan returns b, and
        // the cursor stays at 0.
        if (useIndexedValues == null) return indexedOfType(clazz) ?: firstOfType(clazz)
        return if (useIndexedValues == true) indexedOfType(clazz) else firstOfType(clazz)
    }

    fun advanceIndex() {
        // With three values the cursor goes 0, 1, 2 and then stays at 2, so later indexed reads
        // keep seeing the last value.
        if (index < values.lastIndex) index++
    }

    val isEmpty get() = values.isEmpty()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParametersHolder) return false
        return values == other.values &&
                useIndexedValues == other.useIndexedValues
    }

    override fun hashCode(): Int {
        var result = values.hashCode()
        result = 31 * result + (useIndexedValues?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DefinitionParameters${values.toList()}"
    }
}
