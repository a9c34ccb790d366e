/*
 * Binds a ConnectionData to the insert statement that the DAO's insert method runs, filling the
 * seven placeholders in the order of the column list.
 */
package com.lantavia.webprotectiondns.sdk.internal.db.connection

import app.connections.ConnectionData
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class ConnectionDataInsertionAdapter : EntityInsertAdapter<ConnectionData>() {
  /**
   * OR IGNORE makes a clash on the (ip, packageName) key a no-op instead of an error.
   */
  public override fun createQuery(): String =
      "INSERT OR IGNORE INTO `connection_data` (`ip`,`packageName`,`appName`,`port`,`protocol`,`domain`,`timestamp`) VALUES (?,?,?,?,?,?,?)"

  public override fun bind(statement: SQLiteStatement, entity: ConnectionData) {
    statement.bindText(1, entity.ip)
    statement.bindText(2, entity.packageName)
    statement.bindText(3, entity.appName)
    statement.bindLong(4, entity.port.toLong())
    statement.bindLong(5, entity.protocol.toLong())
    val _tmpDomain: String? = entity.domain
    // A null domain takes the C path for slot 6 instead of h0, matching the nullable domain
    // column.
    if (_tmpDomain == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpDomain)
    }
    statement.bindLong(7, entity.timestamp)
  }
}
