/*
 * Schema steps of the autofill cache up to version 3. Version 2 added the selectors table and
 * version 3 the encrypted content columns of the cache table.
 */
package app.cache.dao

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

private fun addSelectorsTable(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `selectors` (`url` TEXT NOT NULL, `selector_data` TEXT NOT NULL, PRIMARY KEY(`url`))")
}

private fun addContentColumns(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `cache` ADD COLUMN `content_text` BLOB NOT NULL DEFAULT x''")
    connection.execSQL("ALTER TABLE `cache` ADD COLUMN `content_nonce` BLOB NOT NULL DEFAULT x''")
}

val migration1To2: Migration = object : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        addSelectorsTable(connection)
    }
}

val migration2To3: Migration = object : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        addContentColumns(connection)
    }
}

val migration1To3: Migration = object : Migration(1, 3) {
    override fun migrate(connection: SQLiteConnection) {
        addSelectorsTable(connection)
        addContentColumns(connection)
    }
}
