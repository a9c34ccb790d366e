/*
 * Fillers used by the Java data source: createLeak sets every field of the given leak and returns
 * it; createAccount does the same for an account, making a new one when given null.
 */
package com.lantavia.accountprivacy.sdk.commands

fun Leak.createLeak(name: String?, email: String?, timestamp: Long, info: String?, solved: Int): Leak {
    this.name = name
    this.email = email
    this.timestamp = timestamp
    this.info = info
    this.solved = solved
    return this
}

fun Account?.createAccount(email: String, validated: Boolean, leaks: MutableList<Leak>, monitored: Boolean?): Account {
    val account = this ?: Account()
    account.email = email
    account.validated = validated
    account.leaks = leaks
    account.monitored = monitored
    return account
}
