/*
 * Abstract Room database that exposes a CacheDao and a SelectorsDao for the implementation to
 * supply.
 */
package com.lantavia.loki_mobile_plugin.data.datasource.cache

import androidx.room.RoomDatabase
import app.cache.dao.CacheDao
import app.cache.dao.SelectorsDao

abstract class Cache : RoomDatabase() {
    abstract val secretDao: CacheDao
    abstract val selectorDao: SelectorsDao
}
