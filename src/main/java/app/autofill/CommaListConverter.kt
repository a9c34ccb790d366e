/*
 * Room converters that store a string list as one comma-joined column; reading splits on commas
 * and trims, so "a, b" gives ["a","b"], and an empty column gives the empty list it was.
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
        if (value == "") return emptyList()
        return value?.split(",")?.map { it.trim() }
    }
}
