/*
 * Name derived once from a Kotlin class through getTypeName and cached; equality needs the exact
 * same runtime class and equal text, and the hash and string form both come from that text.
 */
package naming

import kotlin.reflect.KClass
import typenames.getTypeName

class TypeName(val type: KClass<*>): Named {
    private val name = type.getTypeName()

    override val value: String
        get() = name

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TypeName

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String = value
}
