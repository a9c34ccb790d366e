/*
 * Adds primary, verified and type flags to a PhoneNumberBase record.
 */
package app.phone

import calls.PhoneNumber

/**
 * This class enhances info of a phone number
 *
 * @constructor
 *
 * @param phoneNumber The phone number
 * @param isContact True if it is part of a contact
 */
open class PhoneNumberInfo(phoneNumber: PhoneNumber, isContact: Boolean) :
    PhoneNumberBase(phoneNumber, isContact) {
    /** True if the number is primary */
    var isPrimary = false

    /** True if number is verified */
    var isVerified = false

    /**
     * typeMask is computed from this set once at construction; reassigning types later leaves
     * typeMask unchanged.
     */
    var types: Set<PhoneNumberType> = setOf(PhoneNumberType.GENERIC)

    /** The type of the phone number */
    var typeMask: Int = PhoneNumberType.fromSet(types)

    /**
     * Ends in Any's default class-name@hash text.
     */
    override fun toString(): String = super.toString()
}
