/*
 * One monitored email account: whether its ownership was validated, its leaks, and whether it is
 * monitored.
 */
package com.lantavia.accountprivacy.sdk.commands

data class Account(
    var email: String = "",
    var validated: Boolean = false,
    var leaks: MutableList<Leak> = ArrayList(),
    var monitored: Boolean? = null
)
