/*
 * A notification of another app whose URLs were checked: the app, the notification's texts, id and
 * flags, the verdict for the whole notification and for each URL.
 */
package com.lantavia.zenlavex.sdk.commands

data class NotificationAlert(
    val packageName: String,
    val isClean: Boolean,
    val appCategory: AppCategory,
    val id: Int,
    val title: String?,
    val text: String?,
    val bigText: String?,
    val subText: String?,
    val emitTime: Long,
    val flags: Int,
    val urls: List<URLAlert>,
)
