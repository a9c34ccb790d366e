/*
 * Texts and icon of a scam alert link warning, from the threat kinds the cloud gave for the URL
 * (its status messages), the category of the app that showed it and the alert's source. An empty
 * kind list reads as "dangerous".
 */
package com.lantavia.evrovio.zenlavex.bridge.event_handler

import android.content.Context
import com.lantavia.zenlavex.sdk.commands.AppCategory
import resources.R

internal object ZenlaVexLinkAlertContentHelper {

    fun threatKinds(context: Context, statusMessage: List<String?>?): String =
        statusMessage.orEmpty().filterNotNull().filter { it.isNotBlank() }.joinToString(", ")
            .ifEmpty { context.getString(R.string.linkAlertDefaultThreat) }

    fun resolveNotificationContent(
        context: Context,
        appCategory: AppCategory,
        statusMessage: List<String?>,
        isNotificationAlert: Boolean,
        isSmsReceived: Boolean,
    ): String {
        val textId = when {
            isNotificationAlert -> R.string.linkAlertNotificationContent
            isSmsReceived -> R.string.linkAlertSmsReceivedContent
            else -> R.string.linkAlertSmsSentContent
        }
        return context.getString(textId, threatKinds(context, statusMessage))
    }

    /** The warning icon for a URL with threat kinds, the information icon for one without. */
    fun resolveThreatLinkIcon(statusMessageList: List<String?>?): Int =
        if (statusMessageList.orEmpty().any { !it.isNullOrBlank() }) {
            android.R.drawable.ic_dialog_alert
        } else {
            android.R.drawable.ic_dialog_info
        }

    fun resolveAlertTitle(context: Context, statusMessage: List<String?>?, appCategory: AppCategory, appName: String): String =
        context.getString(R.string.linkAlertOverlayTitle, threatKinds(context, statusMessage), appName)

    fun resolveAdviceList(context: Context, appCategory: AppCategory): List<String> {
        val advice = mutableListOf(context.getString(R.string.linkAlertAdviceDoNotOpen))
        when (appCategory) {
            AppCategory.MAIL_CLIENT -> advice.add(context.getString(R.string.linkAlertAdviceMail))
            AppCategory.BROWSER -> advice.add(context.getString(R.string.linkAlertAdviceBrowser))
            else -> advice.add(context.getString(R.string.linkAlertAdviceDoNotReply))
        }
        return advice
    }
}
