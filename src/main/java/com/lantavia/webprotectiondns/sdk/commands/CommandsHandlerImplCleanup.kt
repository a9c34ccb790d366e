/*
 * Clears stored whitelist events and tracked connections; it returns nothing and invokes no
 * callback.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.webprotectiondns.sdk.internal.db.WhitelistDb
import app.connections.ConnectionRepository

internal suspend fun cleanupCoroutine() {
    WhitelistDb.instance.domainCache().dropEvents()
    ConnectionRepository.clearConnections()
}
