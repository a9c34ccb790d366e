/*
 * One row of the selectors table: the extra username and password hints the vault knows for a
 * url, kept as one JSON column.
 */
package com.lantavia.loki_mobile_plugin.domain.model.autofill

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "selectors")
data class Selector(
    @PrimaryKey
    val url: String,
    @ColumnInfo(name = "selector_data")
    val selectorData: SelectorData,
)
