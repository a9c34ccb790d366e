/*
 * Data of a chat protection notification or overlay: the chat alert, narrowed to the URL the
 * payload is about. Same field name as the event it comes from.
 */
package com.lantavia.evrovio.belbedex.internal.model.notifications

import com.lantavia.belbedex.sdk.commands.ChatAlert

internal data class BelbeDexThreatUrlAlertIntentPayload(
    val alert: ChatAlert
)
