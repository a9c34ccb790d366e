/*
 * Implements SelectorsDao over Room with raw SQLite statements, in the shape Room generates. The
 * SelectorData is stored through SelectorDataJsonConverter as one JSON column. Reads and writes
 * run in performSuspending, and syncSelectors runs the interface's clear-then-insert in one
 * transaction.
 */
package com.lantavia.loki_mobile_plugin.`data`.datasource.cache

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.autofill.SelectorDataJsonConverter
import app.cache.dao.SelectorsDao
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector
import com.lantavia.loki_mobile_plugin.domain.model.autofill.SelectorData
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SelectorDao_Impl(
  __db: RoomDatabase,
) : SelectorsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSelector: EntityInsertAdapter<Selector>

  private val __selectorDataJsonConverter: SelectorDataJsonConverter = SelectorDataJsonConverter()
  init {
    this.__db = __db
    this.__insertAdapterOfSelector = object : EntityInsertAdapter<Selector>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `selectors` (`url`,`selector_data`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Selector) {
        statement.bindText(1, entity.url)
        val _tmp: String? = __selectorDataJsonConverter.toJson(entity.selectorData)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
      }
    }
  }

  public override suspend fun insert(selectors: List<Selector>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSelector.insert(_connection, selectors)
  }

  public override suspend fun syncSelectors(selectors: List<Selector>): Unit = performInTransactionSuspending(__db) {
    super@SelectorDao_Impl.syncSelectors(selectors)
  }

  public override suspend fun loadSelectors(url: String): List<Selector> {
    val _sql: String = "SELECT * FROM selectors WHERE url LIKE '%' || ? || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfSelectorData: Int = getColumnIndexOrThrow(_stmt, "selector_data")
        val _result: MutableList<Selector> = mutableListOf()
        while (_stmt.step()) {
          val _item: Selector
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpSelectorData: SelectorData
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfSelectorData)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfSelectorData)
          }
          val _tmp_1: SelectorData? = __selectorDataJsonConverter.fromJson(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.lantavia.loki_mobile_plugin.domain.model.autofill.SelectorData', but it was NULL.")
          } else {
            _tmpSelectorData = _tmp_1
          }
          _item = Selector(_tmpUrl,_tmpSelectorData)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM selectors"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
