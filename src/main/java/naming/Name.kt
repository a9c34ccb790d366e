/*
 * String-backed name whose equality and hash depend only on value, and only against other Name
 * instances, so a TypeName with equal text is never equal to it.
 */
package naming

class Name(override val value: String): Named {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Name) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String = value
}
