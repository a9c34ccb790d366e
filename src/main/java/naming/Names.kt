/*
 * Factory functions; both wrap the given string in a Name unchanged.
 */
package naming

object Names {
    fun fromString(name: String): Name = Name(name)

    fun fromLiteral(name: String): Name = Name(name)
}
