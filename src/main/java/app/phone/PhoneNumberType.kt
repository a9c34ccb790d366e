/*
 * Kinds a phone number is known as, each one bit of a type mask; fromSet gives the mask of a set.
 */
package app.phone

enum class PhoneNumberType(val bit: Int) {
    /** A number with no more specific kind. */
    GENERIC(1);

    companion object {
        fun fromSet(types: Set<PhoneNumberType>): Int = types.fold(0) { mask, type -> mask or type.bit }
    }
}
