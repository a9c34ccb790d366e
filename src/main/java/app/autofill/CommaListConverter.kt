/*
 * Room converters that store a string list as one comma-joined column; reading splits on commas
 * and trims, so "a, b" gives ["a","b"].
 */
package app.autofill

import androidx.room.TypeConverter

class CommaListConverter {
    @TypeConverter
    fun joinList(value: List<String>?): String? {
        return value?.joinToString(",")
    }

    @TypeConverter
    fun splitList(value: String?): List<String>? {
        return value?.split(",")?.map { it.trim() }
    }
}
