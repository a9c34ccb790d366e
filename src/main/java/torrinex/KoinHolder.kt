/*
 * Pairs a DependencyContainer with a mutable map of string-keyed properties.
 */
package torrinex

import di.DependencyContainer
import java.util.HashMap

class KoinHolder(
        val _koin: DependencyContainer) {
    val properties: HashMap<String, Any> = HashMap<String, Any>()
}
