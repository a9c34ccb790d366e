/*
 * Root record: number, contact flag, and a mutable source defaulting to local.
 */
package app.phone

import calls.PhoneNumber

/**
 * This is the base class for phone numbers
 *
 * @constructor
 *
 * @param phoneNumber The phone number
 * @param isContact True if it is part of a contact
 * @param source The source the number was found from
 */
open class PhoneNumberBase(
    /** The phone number */
    val phoneNumber: PhoneNumber,

    /** Is the [phoneNumber] a contact? */
    val isContact: Boolean,

    /** (Cloud/Local) The source the number was found from */
    var source: NumberSource = NumberSource.SOURCE_LOCAL
) {
    /**
     * Returns Any's default class-name@hash text, not the number.
     */
    override fun toString(): String = super.toString()
}
