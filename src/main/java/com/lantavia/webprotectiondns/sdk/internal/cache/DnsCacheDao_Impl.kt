/*
 * Implements DnsCacheDao over Room with raw SQLite statements. An insert adapter writes a
 * DnsCacheEntity as an INSERT OR REPLACE row, clear deletes every row, and getAll reads every row
 * back into entities. Each operation runs inside performSuspending, which supplies a connection.
 * Every prepared statement is closed in a finally block, including when a step throws.
 */
package com.lantavia.webprotectiondns.sdk.internal.cache

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dns.cache.DnsCacheDao
import dns.cache.DnsCacheEntity
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class DnsCacheDao_Impl(
  __db: RoomDatabase,
) : DnsCacheDao {
  private val __db: RoomDatabase

  /**
   * Created once in init, this adapter binds an entity's eight fields, in column order, to the
   * eight placeholders of its query.
   */
  private val __insertAdapterOfDnsCacheEntity: EntityInsertAdapter<DnsCacheEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDnsCacheEntity = object : EntityInsertAdapter<DnsCacheEntity>() {
      // OR REPLACE means a second entity with the same domain and isIpv6 overwrites the earlier
      // row instead of failing on the primary key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `dns_cache` (`domain`,`isIpv6`,`decision_maker`,`blocked_reason`,`status`,`categories`,`ttl`,`timestamp`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DnsCacheEntity) {
        statement.bindText(1, entity.domain)
        // SQLite has no boolean type, so isIpv6 is stored as 1 or 0; getAll maps any nonzero value
        // back to true.
        val _tmp: Int = if (entity.isIpv6) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmpDecisionMaker: ByteArray? = entity.decisionMaker
        // A null array is bound as SQL NULL, which the nullable BLOB column accepts. Positions 4
        // to 6 follow the same pattern.
        if (_tmpDecisionMaker == null) {
          statement.bindNull(3)
        } else {
          statement.bindBlob(3, _tmpDecisionMaker)
        }
        val _tmpBlockedReason: ByteArray? = entity.blockedReason
        if (_tmpBlockedReason == null) {
          statement.bindNull(4)
        } else {
          statement.bindBlob(4, _tmpBlockedReason)
        }
        val _tmpStatus: ByteArray? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(5)
        } else {
          statement.bindBlob(5, _tmpStatus)
        }
        val _tmpCategories: ByteArray? = entity.categories
        if (_tmpCategories == null) {
          statement.bindNull(6)
        } else {
          statement.bindBlob(6, _tmpCategories)
        }
        // ttl and timestamp are non-null Longs, matching their NOT NULL columns, so they are bound
        // directly.
        statement.bindLong(7, entity.ttl)
        statement.bindLong(8, entity.timestamp)
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction, whereas getAll uses a read-only
   * connection without one.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM dns_cache")
    try {
      // A DELETE returns no rows, so a single step runs it completely.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getAll(): List<DnsCacheEntity> {
    val _sql: String = "SELECT * FROM dns_cache"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are looked up by name once before the loop. A missing column throws here
        // instead of reading the wrong data.
        val _columnIndexOfDomain: Int = getColumnIndexOrThrow(_stmt, "domain")
        val _columnIndexOfIsIpv6: Int = getColumnIndexOrThrow(_stmt, "isIpv6")
        val _columnIndexOfDecisionMaker: Int = getColumnIndexOrThrow(_stmt, "decision_maker")
        val _columnIndexOfBlockedReason: Int = getColumnIndexOrThrow(_stmt, "blocked_reason")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCategories: Int = getColumnIndexOrThrow(_stmt, "categories")
        val _columnIndexOfTtl: Int = getColumnIndexOrThrow(_stmt, "ttl")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<DnsCacheEntity> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: DnsCacheEntity
          val _tmpDomain: String
          _tmpDomain = _stmt.getText(_columnIndexOfDomain)
          val _tmpIsIpv6: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsIpv6).toInt()
          _tmpIsIpv6 = _tmp != 0
          val _tmpDecisionMaker: ByteArray?
          if (_stmt.isNull(_columnIndexOfDecisionMaker)) {
            _tmpDecisionMaker = null
          } else {
            _tmpDecisionMaker = _stmt.getBlob(_columnIndexOfDecisionMaker)
          }
          val _tmpBlockedReason: ByteArray?
          if (_stmt.isNull(_columnIndexOfBlockedReason)) {
            _tmpBlockedReason = null
          } else {
            _tmpBlockedReason = _stmt.getBlob(_columnIndexOfBlockedReason)
          }
          val _tmpStatus: ByteArray?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getBlob(_columnIndexOfStatus)
          }
          val _tmpCategories: ByteArray?
          if (_stmt.isNull(_columnIndexOfCategories)) {
            _tmpCategories = null
          } else {
            _tmpCategories = _stmt.getBlob(_columnIndexOfCategories)
          }
          val _tmpTtl: Long
          _tmpTtl = _stmt.getLong(_columnIndexOfTtl)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // The arguments are positional, so their order must follow the parameter order of
          // DnsCacheEntity.
          _item = DnsCacheEntity(_tmpDomain,_tmpIsIpv6,_tmpDecisionMaker,_tmpBlockedReason,_tmpStatus,_tmpCategories,_tmpTtl,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, meaning the database has no converter classes to supply for this DAO.
     */
    public fun requiredConverters(): List<KClass<*>> = emptyList()
  }
}
