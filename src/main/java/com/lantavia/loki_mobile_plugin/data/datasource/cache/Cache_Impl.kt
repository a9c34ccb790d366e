/*
 * Implements the Room database with two tables at schema version 3: cache, keyed by secretId, and
 * selectors, keyed by url. Room calls createOpenDelegate to create the tables on first open, to
 * check the live schema against the expected layout, and to start change tracking on each open.
 * The two DAOs are built lazily on first access and then reused for the life of this instance, and
 * each receives the database itself. No migrations or auto-migration specs are supplied, so the
 * table names in the delegate, the tracker and the clear call must change together.
 */
package com.lantavia.loki_mobile_plugin.data.datasource.cache

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.performClear
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import app.cache.dao.CacheDao
import app.cache.dao.SelectorsDao
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName"])
public class Cache_Impl : Cache() {
  /**
   * lazy builds the DAO once, on first use of secretDao, and passes this database so the DAO runs
   * its queries through it.
   */
  private val _secretDao: Lazy<CacheDao> = lazy {
    Cache_Impl.createSecretDao(this)
  }

  private val _selectorDao: Lazy<SelectorsDao> = lazy {
    Cache_Impl.createSelectorDao(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash here must match the one written into room_master_table below, because Room
    // compares the stored value with it to detect a schema mismatch.
    val _openDelegate = object : RoomOpenDelegate(3,
        "8ba8aa35e5dd2b6e014681af25289524", "d546c57db216eda1e1c9b6ab465c7ae9") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // content_text and content_nonce are binary blobs, and secretId as primary key allows only
        // one row per secret.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cache` (`secretId` TEXT NOT NULL, `type` TEXT NOT NULL, `urls` TEXT NOT NULL, `content` TEXT NOT NULL, `content_text` BLOB NOT NULL, `content_nonce` BLOB NOT NULL, PRIMARY KEY(`secretId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `selectors` (`url` TEXT NOT NULL, `selector_data` TEXT NOT NULL, PRIMARY KEY(`url`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single identity row, so reopening or recreating the tables
        // never duplicates it.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8ba8aa35e5dd2b6e014681af25289524')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the entity tables are dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `cache`")
        connection.execSQL("DROP TABLE IF EXISTS `selectors`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers change tracking on the opened connection so that observers of cache and
        // selectors are notified when those tables change.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with TableInfo.read from the
      // live database. The cache table is checked first, and the first mismatch returns a failure
      // that shows the expected and found layouts.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Primary-key position 1 marks secretId as the only key column; every other column uses 0.
        _columnsCache.put("secretId", TableInfo.Column("secretId", "TEXT", true, 1, null, 1))
        _columnsCache.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsCache.put("urls", TableInfo.Column("urls", "TEXT", true, 0, null, 1))
        _columnsCache.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsCache.put("content_text", TableInfo.Column("content_text", "BLOB", true, 0, null, 1))
        _columnsCache.put("content_nonce", TableInfo.Column("content_nonce", "BLOB", true, 0, null, 1))
        val _foreignKeysCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCache: TableInfo = TableInfo("cache", _columnsCache, _foreignKeysCache, _indicesCache)
        val _existingCache: TableInfo = TableInfo.read(connection, "cache")
        if (!_infoCache.equals(_existingCache)) {
          return ValidationResult(false,
              """
              |cache(com.lantavia.loki_mobile_plugin.domain.model.autofill.CachedSecret).
              | Expected:
              |${_infoCache}
              | Found:
              |${_existingCache}
              """.trimMargin())
        }
        val _columnsSelectors: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSelectors.put("url", TableInfo.Column("url", "TEXT", true, 1, null, 1))
        _columnsSelectors.put("selector_data", TableInfo.Column("selector_data", "TEXT", true, 0,
            null, 1))
        val _foreignKeysSelectors: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSelectors: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSelectors: TableInfo = TableInfo("selectors", _columnsSelectors,
            _foreignKeysSelectors, _indicesSelectors)
        val _existingSelectors: TableInfo = TableInfo.read(connection, "selectors")
        if (!_infoSelectors.equals(_existingSelectors)) {
          return ValidationResult(false,
              """
              |selectors(com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector).
              | Expected:
              |${_infoSelectors}
              | Found:
              |${_existingSelectors}
              """.trimMargin())
        }
        // The check succeeds only after both tables match exactly.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both tables are tracked directly because the schema has no shadow tables and no views.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cache", "selectors")
  }

  public fun clearAllTables() {
    // false tells Room there are no foreign keys to handle, which agrees with the empty
    // foreign-key sets used in validation.
    performClear(false, "cache", "selectors")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO implementation reports the converters it needs, keyed by its DAO interface.
    _typeConvertersMap.put(CacheDao::class, CachedSecretDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SelectorsDao::class, SelectorDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>>
      {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // The list is always empty, so any schema version change depends on migrations supplied
    // elsewhere.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override val secretDao: CacheDao
    get() = _secretDao.value

  public override val selectorDao: SelectorsDao
    get() = _selectorDao.value

  public companion object {
    private fun createSecretDao(_db: Cache_Impl): CachedSecretDao_Impl = CachedSecretDao_Impl(_db)

    private fun createSelectorDao(_db: Cache_Impl): SelectorDao_Impl = SelectorDao_Impl(_db)
  }
}
