/*
 * Groups general-purpose extensions inside an object, so callers must bring them into scope
 * through Extensions before use. They cover safe parsing, list replacement, conditional apply,
 * extracting error codes from CloudResponse, Joda-Time UTC helpers, removing link underlines from
 * Spannable text, and locale-aware formatting of numbers and dates. The date helpers chain:
 * getUtcTime feeds getUtcMidnightTime, which feeds getUtcStartOfWeekTime.
 */
package com.bd.android.shared.extensions

import android.net.Uri
import android.text.Spannable
import android.text.TextPaint
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import cloud.sydalor.CloudResponse
import json.JsonObjectWrapper
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import kotlin.math.round

@Suppress("unused")
object Extensions {

    /**
     * Extension function which converts Strings to safe Integer
     *
     * Will return Integer value of String and will not throw NumberFormatException,
     * Instead if it cannot get value it will return Integer from param "fallback"
     *
     * @param fallback    Will return this integer number if String is not convertible to integer
     */
    fun String.toSafeInt(fallback: Int = 0): Int {
        return try {
            this.toInt()
        } catch (ex: NumberFormatException) {
            fallback
        }
    }

    fun <T : Any?> MutableList<T>.addNew(newList: List<T>): Unit {
        this.clear()
        this.addAll(newList)
    }

    /**
     * Applies block only if condition is true
     *
     * @param condition block is applied only when this is true
     */
    inline fun <T> T.applyIf(condition: Boolean, block: T.() -> Unit): T {
        return if (condition) apply(block) else this
    }

    /**
     * Prefers the "code" read from error.data (with -1 as the given default), falls back to
     * error.code when data is missing or parsing throws, and to -101 when there is no error code
     * at all.
     */
    fun CloudResponse.getErrorCode(): Int {
        return error?.data?.let {
            try {
                JsonObjectWrapper(it).getInt("code", -1)
            } catch (e: Exception) {
                null
            }
        } ?: error?.code ?: -101
    }

    fun <K, V> Map<K, V>.getOrThrow(key: K): V =
        this[key] ?: throw NoSuchElementException("Key $key not found in map")

    /**
     * The receiver is not used; the result is the default zone's offset in milliseconds at the
     * current instant, for example 7,200,000 at UTC+2.
     */
    fun DateTime.getTimeZoneOffset(): Int =
        DateTimeZone.getDefault().getOffset(DateTime.now().millis)

    private val UTC: DateTimeZone
        get() = DateTimeZone.UTC

    fun DateTime.getUtcMidnightTime(): DateTime =
        this.getUtcTime().withTimeAtStartOfDay()

    /**
     * Joda-Time numbers Monday as 1, so this gives Monday midnight of the week.
     */
    fun DateTime.getUtcStartOfWeekTime(): DateTime =
        this.getUtcMidnightTime().withDayOfWeek(1).withTimeAtStartOfDay()

    /**
     * The receiver's own value is ignored: the result is the current UTC time shifted by the local
     * offset, so at UTC+2 and 10:00 UTC the result reads 12:00 UTC.
     */
    fun DateTime.getUtcTime(): DateTime = DateTime.now(UTC).plusMillis(getTimeZoneOffset())

    fun <T> Collection<T>?.notEmpty(): Boolean =
        this != null && isNotEmpty()

    /**
     * Helper extension function which removes all underlines
     * from given Spannable instance which contains clickable
     * text parts as well.
     */
    fun Spannable.removeAllUrlSpanUnderline() {
        // Each URLSpan range gets an added UnderlineSpan subclass whose updateDrawState turns
        // underlining off, while the URLSpan stays in place so links remain clickable.
        getSpans(0, length, URLSpan::class.java).forEach {
            setSpan(object : UnderlineSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            }, getSpanStart(it), getSpanEnd(it), 0)
        }
    }

    fun Double.round(decimals: Int): Double {
        var multiplier = 1.0
        repeat(decimals) { multiplier *= 10 }
        return round(this * multiplier) / multiplier
    }

    /**
     * The default locale's grouping is used, so 1234567 may read "1,234,567" or "1.234.567".
     */
    fun Int.toFormattedString(): String {
        return NumberFormat.getInstance().format(this)
    }

    fun String.toUri(): Uri {
        return Uri.parse(this)
    }

    /**
     * Scope functions to easily let run logic with not null values that require to be long or complicated
     */
    fun <T, R> T?.withNotNull(block: T.() -> R?): R? {
        return this?.let(block)
    }

    fun Long.toFormattedString(): String {
        return NumberFormat.getInstance().format(this)
    }

    /**
     * Formats only the date part, in the default locale's medium style.
     */
    fun Date.toFormattedString(): String {
        return DateFormat.getDateInstance().format(this)
    }
}
