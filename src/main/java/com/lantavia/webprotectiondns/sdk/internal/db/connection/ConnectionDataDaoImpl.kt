/*
 * Implements the connection DAO with fixed SQL over the database given to the constructor. insert
 * adds rows, fetchPending reads rows whose timestamp is 0, markSent rewrites rows by key, and
 * deleteExpired and clear remove rows. A timestamp of 0 therefore marks a pending row:
 * fetchPending returns only those, and deleteExpired never removes them. Every method does its
 * work inside an n5.b_2.d call on the database. The read passes true and false, and the writes
 * pass false and true. Inserts and updates go through the two adapters created in init, which bind
 * entity fields to statement slots.
 */
package com.lantavia.webprotectiondns.sdk.internal.db.connection

import app.connections.ConnectionDao
import app.connections.ConnectionData
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint")
public class ConnectionDataDaoImpl(
  database: RoomDatabase,
) : ConnectionDao {
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR IGNORE, so inserting a row whose ip and packageName already exist leaves the
   * stored row untouched.
   */
  private val __insertionAdapterOfConnectionData: ConnectionDataInsertionAdapter

  /**
   * Matches rows by ip and packageName and overwrites every column with the values of the entity
   * passed in.
   */
  private val __updateAdapterOfConnectionData: ConnectionDataUpdateAdapter

  init {
    this.__db = database
    this.__insertionAdapterOfConnectionData = ConnectionDataInsertionAdapter()
    this.__updateAdapterOfConnectionData = ConnectionDataUpdateAdapter()
  }

  public override fun insert(connectionData: ConnectionData): Long = performBlocking(__db,
      false, true) { _connection ->
    val _result: Long = __insertionAdapterOfConnectionData.insertAndReturnId(_connection,
        connectionData)
    _result
  }

  /**
   * Rows come back ordered by the key columns, so repeated calls over unchanged data return the
   * same batch. With a limit of 100 and 250 pending rows, every call returns the same first 100
   * until those rows get a non-zero timestamp. SQLite treats a negative limit as no limit.
   */
  public override fun fetchPending(limit: Int): List<ConnectionData> {
    val _sql: String = """
        |
        |        SELECT * FROM connection_data
        |        WHERE timestamp = 0
        |        ORDER BY ip, packageName
        |        LIMIT ?
        |        
        """.trimMargin()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is the only placeholder and is bound as a Long at index 1.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfIp: Int = getColumnIndexOrThrow(_stmt, "ip")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfDomain: Int = getColumnIndexOrThrow(_stmt, "domain")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<ConnectionData> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConnectionData
          val _tmpIp: String
          _tmpIp = _stmt.getText(_columnIndexOfIp)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpPort: Int
          // port and protocol are INTEGER columns, so they are read as Long and narrowed with
          // toInt to match the Int fields.
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpProtocol: Int
          _tmpProtocol = _stmt.getLong(_columnIndexOfProtocol).toInt()
          val _tmpDomain: String?
          if (_stmt.isNull(_columnIndexOfDomain)) {
            _tmpDomain = null
          } else {
            _tmpDomain = _stmt.getText(_columnIndexOfDomain)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = ConnectionData(_tmpIp, _tmpPackageName, _tmpAppName, _tmpPort, _tmpProtocol, _tmpDomain, _tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Each entity's ip and packageName select the row, and all columns take the entity's values. A
   * row leaves the fetchPending set only if the passed object carries a non-zero timestamp, and
   * entities with no matching row change nothing.
   */
  public override fun markSent(connections: List<ConnectionData>): Int = performBlocking(__db,
      false, true) { _connection ->
    val _result: Int = __updateAdapterOfConnectionData.handleMultiple(_connection, connections)
    _result
  }

  public override fun clear() {
    // Removes every row, including pending rows with timestamp 0.
    val _sql: String = "DELETE FROM connection_data"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes rows without a domain older than [oneDayInMillis] and rows with a domain older
   * than [sevenDaysInMillis]; rows with a timestamp of 0 are never deleted.
   */
  public override fun deleteExpired(
    currentTimeInMillis: Long,
    oneDayInMillis: Long,
    sevenDaysInMillis: Long,
  ) {
    // An empty domain counts the same as a null one. For example, take now as 1,000,000,000, one
    // day as 86,400,000 and seven days as 604,800,000. A row stamped 900,000,000 without a domain
    // is deleted because 986,400,000 < 1,000,000,000. The same row with a domain is kept because
    // 1,504,800,000 is not smaller.
    val _sql: String = """
        |
        |    DELETE FROM connection_data
        |    WHERE ((domain IS NULL OR domain = '') AND timestamp + ? < ? AND timestamp != 0)
        |    OR ((domain IS NOT NULL AND domain != '') AND timestamp + ? < ? AND timestamp != 0)
        |
        """.trimMargin()
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The binding order must follow the placeholders: one day, now, seven days, now.
        _stmt.bindLong(_argIndex, oneDayInMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, currentTimeInMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, sevenDaysInMillis)
        _argIndex = 4
        _stmt.bindLong(_argIndex, currentTimeInMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No converters are needed, and the database puts this empty list in its converter map.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
