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
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.performClear
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint")
public class ConnectionDatabase_Impl : ConnectionDatabase() {
  /**
   * Built on the first call to getConnectionDataDao and reused after that; Kotlin's default lazy
   * is synchronized, so concurrent first calls still get one DAO.
   */
  private val _connectionDataDao: Lazy<ConnectionDao> = lazy {
    ConnectionDataDaoImpl(this)
  }

  public override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash here is the same text that createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "65996cf67f7331a52e78ad19023de7ba",
        "af1f3e33437c4043bb77077281a2a147") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite primary key allows one row per ip and packageName pair, and domain is the
        // only column that may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `connection_data` (`ip` TEXT NOT NULL, `packageName` TEXT NOT NULL, `appName` TEXT NOT NULL, `port` INTEGER NOT NULL, `protocol` INTEGER NOT NULL, `domain` TEXT, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`ip`, `packageName`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id with INSERT OR REPLACE keeps a single row on repeated runs instead of
        // adding duplicates.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '65996cf67f7331a52e78ad19023de7ba')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only connection_data is dropped here; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `connection_data`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsConnectionData: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments mirror the CREATE statement: the boolean matches NOT NULL, and the fourth
        // value is the primary key position, which is 1 for ip, 2 for packageName and 0 for every
        // other column.
        _columnsConnectionData.put("ip", TableInfo.Column("ip", "TEXT", true, 1, null, 1))
        _columnsConnectionData.put("packageName", TableInfo.Column("packageName", "TEXT", true, 2, null, 1))
        _columnsConnectionData.put("appName", TableInfo.Column("appName", "TEXT", true, 0, null, 1))
        _columnsConnectionData.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, 1))
        _columnsConnectionData.put("protocol", TableInfo.Column("protocol", "INTEGER", true, 0, null, 1))
        // domain gets false because it is the one column declared without NOT NULL.
        _columnsConnectionData.put("domain", TableInfo.Column("domain", "TEXT", false, 0, null, 1))
        _columnsConnectionData.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1))
        val _foreignKeysConnectionData: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConnectionData: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConnectionData: TableInfo = TableInfo("connection_data", _columnsConnectionData, _foreignKeysConnectionData, _indicesConnectionData)
        val _existingConnectionData: TableInfo = TableInfo.read(connection, "connection_data")
        // The expected description is compared with equals against the one read from the
        // connection. On a mismatch the result is false, and the message prints both, Expected
        // first and Found second.
        if (!_infoConnectionData.equals(_existingConnectionData)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |connection_data(com.lantavia.webprotectiondns.sdk.internal.db.connection.ConnectionData).
              | Expected:
              |""".trimMargin() + _infoConnectionData + """
              |
              | Found:
              |""".trimMargin() + _existingConnectionData)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // connection_data is the only table passed, and no shadow tables or views are mapped.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "connection_data")
  }

  public fun clearAllTables() {
    performClear(false, "connection_data")
  }

  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO needs no converters, so this map holds one key with an empty list.
    _typeConvertersMap.put(ConnectionDao::class, ConnectionDataDaoImpl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty because no auto-migration specs are declared, and createAutoMigrations likewise
    // returns an empty list.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun getConnectionDataDao(): ConnectionDao = _connectionDataDao.value
}
