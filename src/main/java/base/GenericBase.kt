/*
 * An open base typed by what its subclasses hold; it adds no members of its own.
 */
package base

open class GenericBase<T>
