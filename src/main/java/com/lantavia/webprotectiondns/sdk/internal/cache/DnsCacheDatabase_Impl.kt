/*
 * Concrete Room database for the DNS cache. It builds the open delegate that creates, drops and
 * validates the dns_cache table, sets up invalidation tracking for that table, and hands out one
 * lazily built DAO. Room uses the delegate when the file is opened. createAllTables runs on a
 * fresh file. onValidateSchema compares the live table against the expected column list. onOpen
 * starts the invalidation tracker. The column definitions in createAllTables and onValidateSchema
 * must describe the same table, or validation fails on every open.
 */
package com.lantavia.webprotectiondns.sdk.internal.cache

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.performClear
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import dns.cache.DnsCacheDao
import kotlin.reflect.KClass

@SuppressWarnings(value = ["unchecked", "deprecation", "KotlinInternal"])
internal class DnsCacheDatabase_Impl : DnsCacheDatabase() {
  /**
   * Built on the first getDao call and then reused, so all callers share one DnsCacheDao_Impl
   * bound to this database. The default lazy mode is synchronized, so concurrent first calls still
   * create only one DAO.
   */
  private val daoLazy: Lazy<DnsCacheDao> = lazy {
    DnsCacheDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version and matches the version in the @Database
    // annotation.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "7536b98d658481bbf4d204a53ce60109", "c31ffcc8f9676e4709c1f7e030860fdb") {
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // The composite primary key (domain, isIpv6) lets one domain hold both an IPv4 row and an
        // IPv6 row. The four BLOB columns accept NULL, while ttl and timestamp do not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dns_cache` (`domain` TEXT NOT NULL, `isIpv6` INTEGER NOT NULL, `decision_maker` BLOB, `blocked_reason` BLOB, `status` BLOB, `categories` BLOB, `ttl` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`domain`, `isIpv6`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps a single row, so running this again overwrites
        // the stored hash instead of adding a duplicate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7536b98d658481bbf4d204a53ce60109')")
      }

      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        // Only dns_cache is dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `dns_cache`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        // Runs on every open so that writes to dns_cache reach the invalidation tracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsDnsCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, not-null flag, primary key position (1 and 2 for the composite
        // key, 0 for non-key columns), default value and origin.
        _columnsDnsCache.put("domain", TableInfo.Column("domain", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDnsCache.put("isIpv6", TableInfo.Column("isIpv6", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDnsCache.put("decision_maker", TableInfo.Column("decision_maker", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDnsCache.put("blocked_reason", TableInfo.Column("blocked_reason", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDnsCache.put("status", TableInfo.Column("status", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDnsCache.put("categories", TableInfo.Column("categories", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDnsCache.put("ttl", TableInfo.Column("ttl", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDnsCache.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDnsCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDnsCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDnsCache: TableInfo = TableInfo("dns_cache", _columnsDnsCache, _foreignKeysDnsCache, _indicesDnsCache)
        // read loads the table as it exists in the file. Any difference in columns, foreign keys
        // or indices fails validation, and the message shows both the expected and the found
        // descriptions.
        val _existingDnsCache: TableInfo = read(connection, "dns_cache")
        if (!_infoDnsCache.equals(_existingDnsCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dns_cache(com.lantavia.webprotectiondns.sdk.internal.cache.DnsCacheEntity).
              | Expected:
              |""".trimMargin() + _infoDnsCache + """
              |
              | Found:
              |""".trimMargin() + _existingDnsCache)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views are mapped, so dns_cache is the only tracked table.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "dns_cache")
  }

  public fun clearAllTables(): Unit {
    // Removes every row of dns_cache through the base class and leaves the schema intact.
    performClear(false, "dns_cache")
  }

  /**
   * No automatic migrations are declared, so the list is always empty.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO needs no type converters, because requiredConverters returns an empty list.
    _typeConvertersMap.put(DnsCacheDao::class, DnsCacheDao_Impl.requiredConverters())
    return _typeConvertersMap
  }

  public override fun getDao(): DnsCacheDao = daoLazy.value
}
