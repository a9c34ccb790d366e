/*
 * Room converters that store SelectorData as a JSON string with Gson and read it back. Null stays
 * null in both directions, and each call creates a new Gson.
 */
package app.autofill

import androidx.room.TypeConverter
import com.lantavia.loki_mobile_plugin.domain.model.autofill.SelectorData
import com.google.gson.Gson

class SelectorDataJsonConverter {
    @TypeConverter
    fun toJson(selectorData: SelectorData?): String? {
        return selectorData?.let { Gson().toJson(it) }
    }

    @TypeConverter
    fun fromJson(json: String?): SelectorData? {
        return json?.let { Gson().fromJson(it, SelectorData::class.java) }
    }
}
