/*
 * Turns a special code (a number written with keypad letters, e.g. "1800flowers") into the digits
 * dialled for it, keeping any other dial characters; null when nothing dialable remains.
 */
package app.boot

import android.telephony.PhoneNumberUtils

class PhoneLookup {

    fun lookup(code: String): String? =
        PhoneNumberUtils.normalizeNumber(PhoneNumberUtils.convertKeypadLettersToDigits(code)).takeIf { it.isNotEmpty() }
}
