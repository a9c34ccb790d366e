/*
 * Wraps a raw phone number with a normalized form, a lookup-formatted form and a sanitized form,
 * all fixed at construction.
 */
package calls

import app.emergency.EmergencyNumberChecker
import util.Hashing

open class PhoneNumber internal constructor(
    val number: String,
    val normalizedNumber: String
) {
    val formattedNumber: String = 
        EmergencyNumberChecker.normalizeForLookup(number) ?: number
    
    val sanitizedNumber: String? = Hashing.sanitize(normalizedNumber)

    constructor(number: String) : this(
        number = number,
        normalizedNumber = EmergencyNumberChecker.normalizeNumber(number) ?: number
    )

    /**
     * Two numbers are equal when their normalized forms match, even if the raw strings differ.
     * hashCode uses the same field so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PhoneNumber) return false
        return normalizedNumber == other.normalizedNumber
    }

    override fun hashCode(): Int {
        return normalizedNumber.hashCode()
    }
}
