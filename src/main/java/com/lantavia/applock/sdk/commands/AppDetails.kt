/*
 * One app that can be locked, as GET_ALL_APPS lists it.
 */
package com.lantavia.applock.sdk.commands

data class AppDetails(
    val packageName: String,
    val appName: String,
    val isLocked: Boolean
)
