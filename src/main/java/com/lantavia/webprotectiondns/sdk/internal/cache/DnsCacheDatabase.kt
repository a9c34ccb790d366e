/*
 * Room database with one table of DnsCacheEntity rows at schema version 1. Its DnsCacheDao is
 * reached through getDao.
 */
package com.lantavia.webprotectiondns.sdk.internal.cache

import androidx.room.Database
import androidx.room.RoomDatabase
import dns.cache.DnsCacheDao
import dns.cache.DnsCacheEntity

/**
 * Room database for caching DNS resolutions
 */
@Database(
    entities = [DnsCacheEntity::class],
    version = 1
)
internal abstract class DnsCacheDatabase : RoomDatabase() {
    abstract fun getDao(): DnsCacheDao
}
