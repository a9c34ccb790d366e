/*
 * Small extension helpers for list comparison, string searching and comparison, number formatting
 * and rounding, and lenient conversion between Kotlin values and org.json types. Most helpers
 * avoid throwing on null or malformed input by falling back to empty values; toStringList is the
 * exception and lets JSONException through.
 */
package com.bd.android.shared.extensions

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.round

fun List<Any>.areEqual(newList: List<Any>): Boolean {
    // The size check is needed because zip stops at the shorter list, so ["a"] and ["a","b"] would
    // otherwise compare equal.
    if (size != newList.size) {
        return false
    }
    return zip(newList).all { (list1Element, list2Element) -> list1Element == list2Element }
}

fun List<Any>.areNotEqual(newList: List<Any>): Boolean = !areEqual(newList)

/**
 * Returns the earliest index in text of any delimiter with that delimiter, or (text.length, "") if
 * none occur; for text "a,b;c" and delimiters [";", ","] it yields (1, ","), and a tie keeps the
 * delimiter listed first.
 */
fun String.firsIndexOfBetween(
    text: String,
    delimiters: List<String>
): Pair<Int, String> {
    var minIndex = text.length
    var candidate = ""
    for (substring in delimiters) {
        val index = text.indexOf(substring)
        if ((index != -1) && (index < minIndex)) {
            minIndex = index
            candidate = substring
        }
    }
    return (minIndex to candidate)
}

fun Locale.getFullLanguage(): String {
    return "${this.language}-${this.country}"
}

fun Long.getStringWithSeparators(): String {
    val formatter = DecimalFormat("#,###")
    return formatter.format(this)
}

fun String?.isNotNullOrEmpty(): Boolean =
    !isNullOrEmpty()

/**
 * If allowNullOrEmpty is false, a null or empty receiver is never reported
 * as different from otherString
 * */
fun String?.isNotTheSame(
    otherString: String,
    allowNullOrEmpty: Boolean = false
): Boolean {
    // With allowNullOrEmpty true, a null receiver compared with "x" is reported as different.
    if (allowNullOrEmpty) {
        return otherString != this
    } else {
        return isNotNullOrEmpty() && otherString != this
    }
}

fun JSONObject.optIntIfExists(key: String): Int? =
    if (has(key)) optInt(key) else null

fun JSONObject.optLongIfExists(key: String): Long? =
    if (has(key)) optLong(key) else null

fun JSONObject.optStringIfExists(key: String): String? =
    if (has(key)) optString(key) else null

/**
 * For 3.14159 with 2 decimals the multiplier is 100, 314.159 rounds to 314.0 and the result is
 * 3.14; kotlin.math.round rounds halves to even, and zero or negative decimals leave the
 * multiplier at 1.
 */
fun Double.round(decimals: Int): Double {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    return round(this * multiplier) / multiplier
}

inline fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long {
    var sum = 0L
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

fun List<String>?.toJSONArray(): JSONArray {
    val jsonArray = JSONArray()
    this?.forEach { jsonArray.put(it) }
    return jsonArray
}

/**
 * If any element is not readable as a string, the JSONException is swallowed and only the elements
 * read before it are returned.
 */
fun JSONArray?.toListOfStrings(): List<String> {
    val list = mutableListOf<String>()
    try {
        this?.let {
            (0 until it.length()).forEach { index ->
                list.add(it.getString(index))
            }
        }
    } catch (e: JSONException) {
        //Ignore
    }
    return list
}

/**
 * Malformed input yields an empty array instead of an exception, so callers cannot tell bad input
 * from "[]".
 */
fun String.toSafeJSONArray(): JSONArray = try {
    JSONArray(this)
} catch (exception: JSONException) {
    JSONArray()
}

fun String.toSafeJSONObject(): JSONObject = try {
    JSONObject(this)
} catch (exception: JSONException) {
    JSONObject()
}

@Throws(JSONException::class)
fun JSONArray?.toStringList(): List<String> {
    if (this == null) {
        return emptyList()
    }
    val result = mutableListOf<String>()
    (0 until length()).forEach {
        result.add(getString(it))
    }
    return result
}
