/*
 * One data leak of a monitored email: the leak's name, the email, the leak date (epoch), extra
 * info and whether the user marked it solved (1) or not (0). Equal when every field is equal.
 */
package com.lantavia.accountprivacy.sdk.commands

data class Leak(
    var name: String? = null,
    var email: String? = null,
    var timestamp: Long = 0L,
    var info: String? = null,
    var solved: Int = 0
)
