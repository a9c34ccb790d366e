/*
 * Binds a ConnectionData to the update statement that markSent runs. Slots 1 to 7 set every
 * column, and slots 8 and 9 select the row by its key.
 */
package com.lantavia.webprotectiondns.sdk.internal.db.connection

import app.connections.ConnectionData
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class ConnectionDataUpdateAdapter : EntityDeleteOrUpdateAdapter<ConnectionData>() {
  /**
   * OR ABORT stops the statement on a constraint conflict rather than replacing or skipping rows.
   */
  public override fun createQuery(): String =
      "UPDATE OR ABORT `connection_data` SET `ip` = ?,`packageName` = ?,`appName` = ?,`port` = ?,`protocol` = ?,`domain` = ?,`timestamp` = ? WHERE `ip` = ? AND `packageName` = ?"

  public override fun bind(statement: SQLiteStatement, entity: ConnectionData) {
    statement.bindText(1, entity.ip)
    statement.bindText(2, entity.packageName)
    statement.bindText(3, entity.appName)
    statement.bindLong(4, entity.port.toLong())
    statement.bindLong(5, entity.protocol.toLong())
    val _tmpDomain: String? = entity.domain
    // A null domain goes through C for slot 6, as in the insertion adapter.
    if (_tmpDomain == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpDomain)
    }
    statement.bindLong(7, entity.timestamp)
    // The WHERE key comes from the same entity, so the key columns are rewritten to their existing
    // values and a row never moves to another key.
    statement.bindText(8, entity.ip)
    statement.bindText(9, entity.packageName)
  }
}
