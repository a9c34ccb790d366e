/*
 * The periodic leak check setting: whether it runs and its interval in days.
 */
package com.lantavia.accountprivacy.sdk.commands

data class PeriodicCheck(
    val status: Boolean,
    val interval: Int
)
