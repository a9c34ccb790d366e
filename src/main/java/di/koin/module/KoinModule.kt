/*
 * Groups dependency definitions and their instance factories, along with scope names and the other
 * modules it includes. Identity comes from a key generated per instance, so equality and hashing
 * never look at the contents.
 */
package di.koin.module

import instance.BaseInstanceFactory
import instance.DefinitionFactory
import naming.Named
import platform.PlatformTools
import platform.generateId
import typenames.getTypeName
import java.util.LinkedHashMap
import java.util.LinkedHashSet

class KoinModule(
    val isCreatedAtStart: Boolean = false
) {

    /**
     * Generated once per instance, so two modules with identical contents still compare unequal in
     * sets and maps.
     */
    val key = PlatformTools.generateId()

    var definitions: LinkedHashSet<DefinitionFactory<*>> = linkedSetOf()
    val factories: LinkedHashMap<String, BaseInstanceFactory<*>> = linkedMapOf()
    val scopes: LinkedHashSet<Named> = linkedSetOf()
    /**
     * flattenModules walks this list to collect inclusions transitively.
     */
    val includedModules = mutableListOf<KoinModule>()

    /**
     * Registers [factory] under a key built from its type, qualifier and scope qualifier.
     * @param factory provided definition
     */
    fun registerFactory(factory: BaseInstanceFactory<*>) {
        val definition = factory.definition
        val clazz = definition.type
        val qualifier = definition.qualifier
        val scopeQualifier = definition.scopeQualifier

        // For a type named Foo with no qualifier, the key is "Foo::" followed by the scope
        // qualifier's string form. An equal key makes the later factory replace the earlier one in
        // the map.
        putFactory("${clazz.getTypeName()}:${qualifier?.value.orEmpty()}:$scopeQualifier", factory)
    }

    internal fun addDefinition(definition: DefinitionFactory<*>) {
        definitions.add(definition)
    }

    internal fun putFactory(mapping: String, factory: BaseInstanceFactory<*>) {
        factories[mapping] = factory
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KoinModule) return false
        return key == other.key
    }
}
