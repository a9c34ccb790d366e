/*
 * Verdict of an app anomaly alert: CLEAN, or the two flagged kinds PUA and MALWARE.
 */
package com.lantavia.appanomaly.sdk.commands

enum class AlertStatusCode {
    CLEAN,
    MALWARE,
    PUA
}
