/*
 * Holds fixed phrase lists that name kinds of form fields (personal details, login, payment card,
 * search) for matching against a field's hints. The per-field lists are merged into personalHints,
 * loginHints and creditCardHints, and those into allHints. A phrase added to a small list
 * therefore also appears in its group and in allHints.
 */
package app.autofill3

internal object AutofillHints {
    val firstNameHints = listOf("first name", "firstname")
    val lastNameHints = listOf("last name", "lastname", "surname")
    val stateHints = listOf("county", "state")
    val phoneHints = listOf("phone number", "phonenumber", "mobile number", "mobilenumber", "phone")
    val companyHints = listOf("company")
    val countryHints = listOf("country")
    val addressHints = listOf("address", "street address", "street address city", "postalAddress")

    /**
     * Whole phrases such as "email or phone" are listed because HintMatcher compares entire
     * strings, not substrings.
     */
    val usernameHints = listOf(
        "login-username", "username", "user name", "user name username", "usernameoremail",
        "email", "email_address", "email address", "emailaddress", "your email address",
        "email or phone number", "email or phone", "mobile number or email", "email or username",
        "email address or mobile number", "email address or member id", "username or email address",
        "phone, email, or username", "signup or login with email",
        "signin-input-email", "username", "emailAddress"
    )

    val passwordHints = listOf(
        "password_input", "enter your password", "pswd", "signin-input-password",
        "password"
    )

    val nameOnCardHints = listOf("name on card")
    val cardNumberHints = listOf("credit card number", "creditCardNumber")
    val cvvHints = listOf("cvv", "cvc", "security code", "creditCardSecurityCode")
    val expirationHints = listOf(
        "creditcardexpirationdate", "cc-exp", "expirare", "mm/yy",
        "expiration date please enter an expiration date.", "creditCardExpirationDate"
    )
    val expiryMonthHints = listOf("expiry month", "creditCardExpirationMonth")
    val expiryYearHints = listOf("expiry year", "creditCardExpirationYear")

    /**
     * Not part of any group, so allHints does not contain these phrases.
     */
    val searchHints = listOf("search", "find", "recipient", "edit")

    /**
     * Initializers run top to bottom, so the groups must stay below the lists they copy; placed
     * above them, they would read uninitialized lists and fail when the object is first used.
     */
    val personalHints = buildList {
        addAll(firstNameHints); addAll(lastNameHints); addAll(stateHints)
        addAll(phoneHints); addAll(companyHints); addAll(countryHints); addAll(addressHints)
    }
    val loginHints = buildList { addAll(usernameHints); addAll(passwordHints) }
    val creditCardHints = buildList {
        addAll(nameOnCardHints); addAll(cardNumberHints); addAll(cvvHints)
        addAll(expirationHints); addAll(expiryMonthHints); addAll(expiryYearHints)
    }

    val allHints = buildList {
        addAll(personalHints); addAll(loginHints); addAll(creditCardHints)
        // These extra keys belong to no group and are added only to allHints.
        add("postalCode"); add("name"); add("creditCardExpirationDate"); add("creditCardExpirationDay")
    }
}
