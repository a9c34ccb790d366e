/*
 * Carries bitmaps as text in JSON (BitmapToStringAdapter): a bitmap becomes its PNG bytes in
 * base64, and base64 text that is not an image decodes to null.
 */
package com.lantavia.evrovio.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

object BitmapToStringConverter {

    fun encode(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    fun decode(text: String): Bitmap? = try {
        val bytes = Base64.decode(text, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: IllegalArgumentException) {
        null
    }
}
