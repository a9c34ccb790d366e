/*
 * Binds a ConnectionData to the update statement that markSent runs. Slots 1 to 7 set every
 * column, and slots 8 and 9 select the row by its key.
 */
package com.lantavia.webprotectiondns.sdk.internal.db.connection

import app.connections.ConnectionData
import i5.g_2
import r5.d_2

@Suppress("ktlint")
internal class ConnectionDataUpdateAdapter : g_2<ConnectionData>() {
  /**
   * OR ABORT stops the statement on a constraint conflict rather than replacing or skipping rows.
   */
  public override fun b(): String =
      "UPDATE OR ABORT `connection_data` SET `ip` = ?,`packageName` = ?,`appName` = ?,`port` = ?,`protocol` = ?,`domain` = ?,`timestamp` = ? WHERE `ip` = ? AND `packageName` = ?"

  public override fun a(statement: d_2, entity: ConnectionData) {
    statement.h0(1, entity.ip)
    statement.h0(2, entity.packageName)
    statement.h0(3, entity.appName)
    statement.A(4, entity.port.toLong())
    statement.A(5, entity.protocol.toLong())
    val _tmpDomain: String? = entity.domain
    // A null domain goes through C for slot 6, as in the insertion adapter.
    if (_tmpDomain == null) {
      statement.C(6)
    } else {
      statement.h0(6, _tmpDomain)
    }
    statement.A(7, entity.timestamp)
    // The WHERE key comes from the same entity, so the key columns are rewritten to their existing
    // values and a row never moves to another key.
    statement.h0(8, entity.ip)
    statement.h0(9, entity.packageName)
  }
}
