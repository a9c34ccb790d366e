/*
 * Collects modules together with everything they include transitively, and raises the error for a
 * conflicting definition.
 */
package di.koin.module

import instance.BaseInstanceFactory
import org.koin.core.error.DefinitionOverrideException

fun flattenModules(modules: List<KoinModule>): Set<KoinModule> {
    val result = mutableSetOf<KoinModule>()

    val stack = ArrayDeque<KoinModule>(modules.asReversed())
    while (stack.isNotEmpty()) {
        val currentModule = stack.removeLast()

        // A module that was already collected is skipped, so shared or cyclic inclusions are
        // visited once and the loop ends.
        if (!result.add(currentModule)) {
            continue
        }

        for (includedModule in currentModule.includedModules) {
            if (includedModule !in result) {
                stack.add(includedModule)
            }
        }
    }

    return result
}

@PublishedApi
internal fun throwDefinitionOverride(factory: BaseInstanceFactory<*>, mapping: String) {
    // Always throws, and the message names both the definition and the mapping key it collided on.
    throw DefinitionOverrideException(
        "Already existing definition for ${factory.definition} at $mapping",
    )
}
