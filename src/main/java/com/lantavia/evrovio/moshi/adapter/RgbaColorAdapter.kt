/*
 * Converts CSS-style "rgb(...)" or "rgba(...)" strings to packed Android ARGB ints and back, for
 * Int values tagged with @RgbaColor. Reading throws IllegalArgumentException when no pattern is
 * found. Writing always emits the four-part rgba form.
 */
package com.lantavia.evrovio.moshi.adapter

import android.graphics.Color
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Locale

class RgbaColorAdapter {

    @FromJson
    @RgbaColor
    fun fromJson(value: String): Int = parseRgba(value)

    @ToJson
    fun toJson(@RgbaColor value: Int): String = toRgbaString(value)

    fun parseRgba(rgba: String): Int {
        // The regex accepts "rgb" or "rgba" and an optional comma before alpha, and find allows
        // surrounding text; three-digit channels up to 999 match and are clamped to 255 below.
        val regex = "rgba?\\s*\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,?\\s*([0-9.]+)?\\s*\\)"
            .toRegex()
        val match = regex.find(rgba.trim())
            ?: throw IllegalArgumentException("Invalid RGBA format: $rgba")

        val red = match.groupValues[1].toInt().coerceIn(0, 255)
        val green = match.groupValues[2].toInt().coerceIn(0, 255)
        val blue = match.groupValues[3].toInt().coerceIn(0, 255)
        val alphaStr = match.groupValues[4]
        // Alpha is a 0..1 fraction scaled and truncated: "rgba(255, 0, 0, 0.5)" gives 127, and a
        // missing alpha as in "rgb(10,20,30)" gives 255.
        val alpha = if (alphaStr.isNotEmpty()) {
            (alphaStr.toFloat().coerceIn(0f, 1f) * 255).toInt()
        } else {
            255
        }

        return Color.argb(alpha, red, green, blue)
    }

    fun toRgbaString(colorValue: Int): String {
        val red = Color.red(colorValue)
        val green = Color.green(colorValue)
        val blue = Color.blue(colorValue)
        // Alpha 127 becomes 0.498 and prints as "0.50", so a round trip can shift alpha by one
        // step.
        val alpha = Color.alpha(colorValue) / 255f
        // A fixed locale keeps the decimal point that parseRgba expects
        return "rgba($red, $green, $blue, ${"%.2f".format(Locale.US, alpha)})"
    }
}
