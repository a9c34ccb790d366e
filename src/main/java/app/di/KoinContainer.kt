/*
 * Holds the registries that make up a dependency container and routes work through them:
 * definitions go to instanceRegistry, scopes to scopeRegistry, and get resolves from the root
 * scope that scopeRegistry exposes. Each registry is built with a reference to this container.
 * loadModules must run before get or createScope can find anything those modules declare, and
 * eager instances are built only on request.
 */
package app.di

import app.di.registry.DefaultValues
import app.di.registry.ExtensionRegistry
import app.di.registry.InstanceRegistry
import app.di.registry.Qualifiers
import app.di.registry.RootScope
import app.di.scope.Scope
import app.logging.Logger
import app.logging.NoOpLogger
import app.time.TimeConverter
import di.koin.module.KoinModule
import di.koin.module.flattenModules
import torrinex.KoinHolder
import kotlin.reflect.KClass
import kotlin.time.TimeSource
import naming.Named
import naming.TypeName
import parameters.ParametersHolder

/**
 * Main entry-point of Koin
 */
class KoinContainer {

    /**
     * Starts as a NoOpLogger; assign another logger before loading modules to see the timing
     * messages.
     */
    var logger: Logger = NoOpLogger()

    val rootScope: RootScope = RootScope(this)
    val scopeRegistry: Qualifiers = Qualifiers(this)
    val instanceRegistry: InstanceRegistry = InstanceRegistry(this)
    val extensionRegistry: ExtensionRegistry = ExtensionRegistry(this)
    val parameterRegistry: KoinHolder = KoinHolder(this)

    val defaultValues: DefaultValues = DefaultValues()

    /**
     * Create instances flagged as eager
     */
    fun createEagerInstances() {
        logger.debug("Create eager instances ...")
        // A monotonic mark keeps the measured duration unaffected by wall-clock changes.
        val measure = TimeSource.Monotonic.markNow()
        instanceRegistry.createEagerInstances()
        val duration = measure.elapsedNow()
        logger.debug("Created eager instances in ${TimeConverter.toSeconds(duration)} ms")
    }

    /**
     * Create a new ScopeId with given Scope Qualifier
     * @param scopeId - Scope ID
     * @param qualifier - Scope Qualifier
     * @param source - Scope instance source
     * @param scopeArchetype - Scope Archetype
     */
    fun createScope(
        scopeId: String,
        qualifier: Named,
        source: Any? = null,
        scopeArchetype: TypeName? = null,
    ): Scope =
        scopeRegistry.createScope(scopeId, qualifier, source, scopeArchetype)

    /**
     * Reified form of get: the type argument takes the place of the KClass, and resolution goes to
     * the same root scope.
     */
    inline fun <reified T : Any> get(qualifier: Named? = null, noinline parameters: (() -> ParametersHolder)? = null): T =
        scopeRegistry.rootScope.get(qualifier, parameters)

    /**
     * Retrieve an instance of needed type
     * @param clazz
     * @param qualifier
     * @param parameters
     */
    fun <T> get(clazz: KClass<*>, qualifier: Named? = null, parameters: (() -> ParametersHolder)? = null): T =
        scopeRegistry.rootScope.get(clazz, qualifier, parameters)

    /**
     * Get defined scope
     */
    fun getScopeOrNull(scopeId: String): Scope? = scopeRegistry.getScopeOrNull(scopeId)

    /**
     * Load Koin modules - definitions
     * Can declare to create instances marked as "Eager"
     * @param modules
     * @param allowOverride
     * @param createEagerInstances
     */
    fun loadModules(modules: List<KoinModule>, allowOverride: Boolean = true, createEagerInstances: Boolean = false) {
        // Nested modules are flattened first, so both registries receive the same complete list.
        val flattenedModules = flattenModules(modules)

        // load definitions
        instanceRegistry.loadDefinitions(flattenedModules, allowOverride)

        // load scopes
        scopeRegistry.loadScopes(flattenedModules)

        // Eager creation comes last because it depends on the definitions and scopes loaded above.
        if (createEagerInstances) createEagerInstances()
    }
}
