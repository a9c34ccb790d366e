/*
 * Texts and icon of a chat protection link warning: the scam alert texts, with the chat's source
 * (received or sent message) deciding the wording and advice.
 */
package com.lantavia.evrovio.belbedex.bridge.event_handler

import android.content.Context
import com.lantavia.belbedex.sdk.commands.Source
import com.lantavia.evrovio.zenlavex.bridge.event_handler.ZenlaVexLinkAlertContentHelper
import com.lantavia.zenlavex.sdk.commands.AppCategory
import resources.R

internal object BelbeDexLinkAlertContentHelper {

    fun resolveNotificationContent(context: Context, appCategory: AppCategory, source: Source, statusMessage: List<String>?): String =
        context.getString(
            if (source == Source.SOCIAL_MEDIA_UI_SENT) R.string.linkAlertSmsSentContent else R.string.linkAlertChatContent,
            ZenlaVexLinkAlertContentHelper.threatKinds(context, statusMessage)
        )

    fun resolveThreatLinkIcon(statusMessage: List<String>?): Int =
        ZenlaVexLinkAlertContentHelper.resolveThreatLinkIcon(statusMessage)

    fun resolveAlertTitle(context: Context, statusMessage: List<String>?, appCategory: AppCategory, appName: String, source: Source): String =
        ZenlaVexLinkAlertContentHelper.resolveAlertTitle(context, statusMessage, appCategory, appName)

    fun resolveAdviceList(context: Context, appCategory: AppCategory, source: Source): List<String> =
        if (source == Source.SOCIAL_MEDIA_UI_SENT) {
            listOf(context.getString(R.string.linkAlertAdviceDoNotOpen), context.getString(R.string.linkAlertAdviceSent))
        } else {
            ZenlaVexLinkAlertContentHelper.resolveAdviceList(context, appCategory)
        }
}
