package app.phone

import calls.PhoneNumber

/**
 * A [PhoneNumberInfo] subtype
 *
 * @constructor
 *
 * @param phoneNumber The phone number
 * @param isContact True if it is part of a contact
 */
open class ContactPhoneNumber(phoneNumber: PhoneNumber, isContact: Boolean) :
    PhoneNumberInfo(phoneNumber, isContact)
