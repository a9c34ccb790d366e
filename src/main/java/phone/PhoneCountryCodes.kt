/*
 * Phone number facts that need no network: whether a number is a special code (written with keypad
 * letters) and the country calling code of an international number. Calling codes are prefix-free
 * (ITU-T E.164): the one- and two-digit codes are listed, every other code takes three digits.
 */
package phone

object PhoneCountryCodes {

    private val shortCodes = setOf(
        "1", "7", "20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45", "46", "47",
        "48", "49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63", "64", "65", "66",
        "81", "82", "84", "86", "90", "91", "92", "93", "94", "95", "98"
    )

    @JvmStatic
    fun isSpecialCode(phoneNumber: String?): Boolean = phoneNumber?.any { it.isLetter() } == true

    /**
     * The calling code, as digits, of a number written with "+" or "00" in front; null for a
     * national number or one too short to hold a code. Example: "+40 721 000 000" gives "40".
     */
    @JvmStatic
    fun getCountryCode(phoneNumber: String?): String? {
        if (phoneNumber == null) return null
        val trimmed = phoneNumber.trim()
        val international = when {
            trimmed.startsWith("+") -> trimmed.substring(1)
            trimmed.startsWith("00") -> trimmed.substring(2)
            else -> return null
        }
        val digits = international.filter { it.isDigit() }
        if (digits.isEmpty() || digits[0] == '0') return null
        return when {
            digits.take(1) in shortCodes -> digits.take(1)
            digits.take(2) in shortCodes -> digits.take(2)
            digits.length >= 3 -> digits.take(3)
            else -> null
        }
    }
}
