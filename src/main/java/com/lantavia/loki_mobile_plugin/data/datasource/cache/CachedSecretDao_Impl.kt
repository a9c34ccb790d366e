/*
 * Implements CacheDao over Room with raw SQLite statements, in the shape Room generates. The urls
 * list is stored through CommaListConverter as one comma-joined column. Reads and writes run in
 * performSuspending, and syncCache runs the interface's clear-then-insert in one transaction.
 */
package com.lantavia.loki_mobile_plugin.`data`.datasource.cache

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.autofill.CommaListConverter
import app.cache.dao.CacheDao
import autofill3.CachedSecret
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CachedSecretDao_Impl(
  __db: RoomDatabase,
) : CacheDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCachedSecret: EntityInsertAdapter<CachedSecret>

  private val __commaListConverter: CommaListConverter = CommaListConverter()
  init {
    this.__db = __db
    this.__insertAdapterOfCachedSecret = object : EntityInsertAdapter<CachedSecret>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cache` (`secretId`,`type`,`urls`,`content`,`content_text`,`content_nonce`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedSecret) {
        statement.bindText(1, entity.secretId)
        statement.bindText(2, entity.type)
        val _tmp: String? = __commaListConverter.joinList(entity.urls)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        statement.bindText(4, entity.content)
        statement.bindBlob(5, entity.contentText)
        statement.bindBlob(6, entity.contentNonce)
      }
    }
  }

  public override suspend fun insert(secrets: List<CachedSecret>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedSecret.insert(_connection, secrets)
  }

  public override suspend fun syncCache(secrets: List<CachedSecret>): Unit = performInTransactionSuspending(__db) {
    super@CachedSecretDao_Impl.syncCache(secrets)
  }

  public override suspend fun getAll(): List<CachedSecret> {
    val _sql: String = "SELECT * FROM cache"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByUrl(url: String): List<CachedSecret> {
    val _sql: String = "SELECT * FROM cache WHERE urls LIKE '%' || ? || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        readRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM cache"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readRows(_stmt: SQLiteStatement): List<CachedSecret> {
    val _columnIndexOfSecretId: Int = getColumnIndexOrThrow(_stmt, "secretId")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfUrls: Int = getColumnIndexOrThrow(_stmt, "urls")
    val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
    val _columnIndexOfContentText: Int = getColumnIndexOrThrow(_stmt, "content_text")
    val _columnIndexOfContentNonce: Int = getColumnIndexOrThrow(_stmt, "content_nonce")
    val _result: MutableList<CachedSecret> = mutableListOf()
    while (_stmt.step()) {
      val _item: CachedSecret
      val _tmpSecretId: String
      _tmpSecretId = _stmt.getText(_columnIndexOfSecretId)
      val _tmpType: String
      _tmpType = _stmt.getText(_columnIndexOfType)
      val _tmpUrls: List<String>
      val _tmp: String?
      if (_stmt.isNull(_columnIndexOfUrls)) {
        _tmp = null
      } else {
        _tmp = _stmt.getText(_columnIndexOfUrls)
      }
      val _tmp_1: List<String>? = __commaListConverter.splitList(_tmp)
      if (_tmp_1 == null) {
        error("Expected NON-NULL 'kotlin.collections.List<kotlin.String>', but it was NULL.")
      } else {
        _tmpUrls = _tmp_1
      }
      val _tmpContent: String
      _tmpContent = _stmt.getText(_columnIndexOfContent)
      val _tmpContentText: ByteArray
      _tmpContentText = _stmt.getBlob(_columnIndexOfContentText)
      val _tmpContentNonce: ByteArray
      _tmpContentNonce = _stmt.getBlob(_columnIndexOfContentNonce)
      _item = CachedSecret(_tmpSecretId,_tmpType,_tmpUrls,_tmpContent,_tmpContentText,_tmpContentNonce)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
