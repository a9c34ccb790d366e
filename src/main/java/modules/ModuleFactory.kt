/*
 * Builds a KoinModule with the given eager-start flag, then runs the declaration block on it.
 */
package modules

import di.koin.module.KoinModule

fun createModule(createdAtStart: Boolean = false, moduleDeclaration: KoinModule.() -> Unit): KoinModule {
    return KoinModule(createdAtStart).apply(moduleDeclaration)
}
