/*
 * The answer of the list command: the monitored accounts with their leaks and how many accounts
 * the user may add.
 */
package com.lantavia.accountprivacy.sdk.commands

data class ListResponse(
    val accounts: List<Account>,
    val inventoryLimit: Int
)
