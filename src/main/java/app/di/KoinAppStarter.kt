/*
 * Wraps a fresh KoinContainer for startup. startKoin loads modules with the current allowOverride
 * setting and returns this starter for chaining. Eager instances are never built by startKoin;
 * they are created only when createEagerInstances is called separately.
 */
package app.di

import app.logging.LogLevel
import app.time.TimeConverter
import di.koin.module.KoinModule
import kotlin.time.TimeSource

/**
 * KoinAppStarter - to build your Koin instance easily
 *
 */
class KoinAppStarter() {

    val koinApplication = KoinContainer()
    var allowOverride: Boolean = true

    companion object {
        fun create(): KoinAppStarter = KoinAppStarter()
    }

    /**
     * Load definitions from a list of modules
     * @param modules
     */
    fun loadModules(modules: List<KoinModule>) {
        koinApplication.loadModules(modules, allowOverride, createEagerInstances = false)
    }

    fun createEagerInstances() {
        koinApplication.createEagerInstances()
    }

    /**
     * Start Koin from a list of modules
     * @param modules
     */
    fun startKoin(modules: List<KoinModule>): KoinAppStarter {
        val logger = koinApplication.logger
        // Timing and counting happen only when the logger's level lets INFO through; otherwise the
        // modules load without measurement.
        if (logger.level <= LogLevel.INFO) {
            val measure = TimeSource.Monotonic.markNow()
            loadModules(modules)
            val duration = measure.elapsedNow()
            val count = koinApplication.instanceRegistry.count()
            koinApplication.logger.log(LogLevel.INFO, "Started $count definitions in ${TimeConverter.toSeconds(duration)} ms")
        } else {
            loadModules(modules)
        }
        return this
    }

}
