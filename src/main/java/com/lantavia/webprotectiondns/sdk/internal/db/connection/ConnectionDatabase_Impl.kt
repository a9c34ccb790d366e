/*
 * Implements the database for the single connection_data table by supplying the schema delegate,
 * the invalidation tracker setup and a lazily created DAO. The open delegate carries SQL that
 * creates the table and a room_master_table row holding an identity hash, and SQL that drops the
 * table. On validation it compares the expected column layout with what it finds on the
 * connection. No type converters, auto-migrations or views are involved, so the related getters
 * return empty or near-empty collections. Callers reach the table only through
 * getConnectionDataDao, which hands out one shared ConnectionDataDaoImpl bound to this instance.
 */
package com.lantavia.webprotectiondns.sdk.internal.db.connection

import app.connections.ConnectionDao
import i5.e0_2
import kotlin.reflect.KClass
import n5.r_2
import r5.b_2

@Suppress("ktlint")
public class ConnectionDatabase_Impl : ConnectionDatabase() {
  /**
   * Built on the first call to getConnectionDataDao and reused after that; Kotlin's default lazy
   * is synchronized, so concurrent first calls still get one DAO.
   */
  private val _connectionDataDao: Lazy<ConnectionDao> = lazy {
    ConnectionDataDaoImpl(this)
  }

  public override fun createOpenDelegate(): e0_2 {
    // The first hash here is the same text that createAllTables writes into room_master_table.
    val _openDelegate: e0_2 = object : e0_2(1, "65996cf67f7331a52e78ad19023de7ba",
        "af1f3e33437c4043bb77077281a2a147") {
      public override fun createAllTables(connection: b_2) {
        // The composite primary key allows one row per ip and packageName pair, and domain is the
        // only column that may be null.
        r5.a_2.a(connection, "CREATE TABLE IF NOT EXISTS `connection_data` (`ip` TEXT NOT NULL, `packageName` TEXT NOT NULL, `appName` TEXT NOT NULL, `port` INTEGER NOT NULL, `protocol` INTEGER NOT NULL, `domain` TEXT, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`ip`, `packageName`))")
        r5.a_2.a(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id with INSERT OR REPLACE keeps a single row on repeated runs instead of
        // adding duplicates.
        r5.a_2.a(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '65996cf67f7331a52e78ad19023de7ba')")
      }

      public override fun dropAllTables(connection: b_2) {
        // Only connection_data is dropped here; room_master_table is left in place.
        r5.a_2.a(connection, "DROP TABLE IF EXISTS `connection_data`")
      }

      public override fun onCreate(connection: b_2) {
      }

      public override fun onOpen(connection: b_2) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: b_2) {
        n5.b_2.a(connection)
      }

      public override fun onPostMigrate(connection: b_2) {
      }

      public override fun onValidateSchema(connection: b_2): e0_2.a_2 {
        val _columnsConnectionData: MutableMap<String, r_2.a_2> = mutableMapOf()
        // The arguments mirror the CREATE statement: the boolean matches NOT NULL, and the fourth
        // value is the primary key position, which is 1 for ip, 2 for packageName and 0 for every
        // other column.
        _columnsConnectionData.put("ip", r_2.a_2("ip", "TEXT", true, 1, null, 1))
        _columnsConnectionData.put("packageName", r_2.a_2("packageName", "TEXT", true, 2, null, 1))
        _columnsConnectionData.put("appName", r_2.a_2("appName", "TEXT", true, 0, null, 1))
        _columnsConnectionData.put("port", r_2.a_2("port", "INTEGER", true, 0, null, 1))
        _columnsConnectionData.put("protocol", r_2.a_2("protocol", "INTEGER", true, 0, null, 1))
        // domain gets false because it is the one column declared without NOT NULL.
        _columnsConnectionData.put("domain", r_2.a_2("domain", "TEXT", false, 0, null, 1))
        _columnsConnectionData.put("timestamp", r_2.a_2("timestamp", "INTEGER", true, 0, null, 1))
        val _foreignKeysConnectionData: MutableSet<r_2.c_2> = mutableSetOf()
        val _indicesConnectionData: MutableSet<r_2.d_2> = mutableSetOf()
        val _infoConnectionData: r_2 = r_2("connection_data", _columnsConnectionData, _foreignKeysConnectionData, _indicesConnectionData)
        val _existingConnectionData: r_2 = r_2.e.a(connection, "connection_data")
        // The expected description is compared with equals against the one read from the
        // connection. On a mismatch the result is false, and the message prints both, Expected
        // first and Found second.
        if (!_infoConnectionData.equals(_existingConnectionData)) {
          return e0_2.a_2(false, """
              |connection_data(com.lantavia.webprotectiondns.sdk.internal.db.connection.ConnectionData).
              | Expected:
              |""".trimMargin() + _infoConnectionData + """
              |
              | Found:
              |""".trimMargin() + _existingConnectionData)
        }
        return e0_2.a_2(true, null)
      }
    }
    return _openDelegate
  }

  public override fun createInvalidationTracker(): androidx.room.c_2 {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // connection_data is the only table passed, and no shadow tables or views are mapped.
    return androidx.room.c_2(this, _shadowTablesMap, _viewTables, "connection_data")
  }

  public override fun clearAllTables() {
    super.performClear(false, "connection_data")
  }

  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO needs no converters, so this map holds one key with an empty list.
    _typeConvertersMap.put(ConnectionDao::class, ConnectionDataDaoImpl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out l5.a_2>> {
    // Empty because no auto-migration specs are declared, and createAutoMigrations likewise
    // returns an empty list.
    val _autoMigrationSpecsSet: MutableSet<KClass<out l5.a_2>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out l5.a_2>, l5.a_2>):
      List<l5.b_2> {
    val _autoMigrations: MutableList<l5.b_2> = mutableListOf()
    return _autoMigrations
  }

  public override fun getConnectionDataDao(): ConnectionDao = _connectionDataDao.value
}
