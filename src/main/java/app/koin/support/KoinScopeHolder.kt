/*
 * A KoinComponent that also exposes the Scope it owns.
 */
package app.koin.support

import org.koin.core.scope.Scope

interface KoinScopeHolder : KoinComponent {

    val scope: Scope

}
