/*
 * Alert codes, PUA and MALWARE, that trigger a notification and an overlay.
 */
package com.lantavia.evrovio.appanomaly.bridge.event_handler

import com.lantavia.appanomaly.sdk.commands.AlertStatusCode

val appAnomalyThreatScanResultStatusesToBeProcessed: List<AlertStatusCode> = listOf(
    AlertStatusCode.PUA,
    AlertStatusCode.MALWARE
)
