/*
 * Fixed set of item kinds, each with a type and title string.
 */
package app.autofill2

sealed class ItemType(val typeStr: String, val titleStr: String) {
    data object Account : ItemType("website_password", "website_password_title")

    data object CreditCard : ItemType("credit_card", "credit_card_title")

    data object Unknown : ItemType("Unknown", "Unknown")
}
