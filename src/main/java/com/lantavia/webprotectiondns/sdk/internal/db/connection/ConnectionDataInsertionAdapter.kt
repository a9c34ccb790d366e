/*
 * Binds a ConnectionData to the insert statement that the DAO's insert method runs, filling the
 * seven placeholders in the order of the column list.
 */
package com.lantavia.webprotectiondns.sdk.internal.db.connection

import app.connections.ConnectionData
import i5.i_2
import r5.d_2

@Suppress("ktlint")
internal class ConnectionDataInsertionAdapter : i_2<ConnectionData>() {
  /**
   * OR IGNORE makes a clash on the (ip, packageName) key a no-op instead of an error.
   */
  public override fun createQuery(): String =
      "INSERT OR IGNORE INTO `connection_data` (`ip`,`packageName`,`appName`,`port`,`protocol`,`domain`,`timestamp`) VALUES (?,?,?,?,?,?,?)"

  public override fun bind(statement: d_2, entity: ConnectionData) {
    statement.h0(1, entity.ip)
    statement.h0(2, entity.packageName)
    statement.h0(3, entity.appName)
    statement.A(4, entity.port.toLong())
    statement.A(5, entity.protocol.toLong())
    val _tmpDomain: String? = entity.domain
    // A null domain takes the C path for slot 6 instead of h0, matching the nullable domain
    // column.
    if (_tmpDomain == null) {
      statement.C(6)
    } else {
      statement.h0(6, _tmpDomain)
    }
    statement.A(7, entity.timestamp)
  }
}
