/*
 * A chat message's links as checked by the cloud: the app (package and category), where the
 * message was read, its links with their verdicts, and when the alert was made.
 */
package com.lantavia.belbedex.sdk.commands

import com.lantavia.zenlavex.sdk.commands.AppCategory

data class ChatAlert(
    val isClean: Boolean,
    val appCategory: AppCategory,
    val urls: List<URLAlert>,
    val source: Source,
    val packageName: String,
    val emitTime: Long
)
