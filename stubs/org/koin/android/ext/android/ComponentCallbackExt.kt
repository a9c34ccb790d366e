// Stands in for koin-android (an AAR, not usable from Maven): org.koin.android.ext.android.getKoinScope.
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.context.GlobalContext
import org.koin.core.scope.Scope

/**
 * The scope an Android component resolves its dependencies from: its own scope when it has one,
 * otherwise the root scope of its Koin (the global one unless it is a KoinComponent).
 */
@OptIn(KoinInternalApi::class)
fun ComponentCallbacks.getKoinScope(): Scope = when (this) {
    is KoinScopeComponent -> scope
    is KoinComponent -> getKoin().scopeRegistry.rootScope
    else -> GlobalContext.get().scopeRegistry.rootScope
}
