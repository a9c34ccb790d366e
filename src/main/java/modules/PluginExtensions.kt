/*
 * Registers a Koin definition as a plugin. It adds the class as a secondary type, then saves the
 * factory under a key built from type name, qualifier and scope.
 */
package modules

import app.koin.definition.KoinDefinition
import kotlin.reflect.KClass
import typenames.getTypeName

fun <S : Any> KoinDefinition<out S>.registerPlugin(clazz: KClass<S>): KoinDefinition<out S> {
    val def = this.factory.beanDefinition
    // save type to definition
    def.secondaryTypes = def.secondaryTypes + clazz
    val named = def.qualifier?.value.orEmpty()
    module.saveMapping(
        "${getTypeName(clazz)}:$named:${def.scopeQualifier}",
        this.factory
    )
    return this
}
