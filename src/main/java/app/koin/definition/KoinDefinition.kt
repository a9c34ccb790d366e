/*
 * Bundles a KoinModule together with a BeanFactory typed for R values.
 */
package app.koin.definition

import di.koin.factory.BeanFactory
import di.koin.module.KoinModule

data class KoinDefinition<R>(val module: KoinModule, val factory: BeanFactory<R>)
