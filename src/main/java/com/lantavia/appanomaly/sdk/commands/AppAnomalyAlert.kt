/*
 * One app anomaly alert: the flagged package, its verdict, the kind of behaviour and when it was
 * seen (milliseconds).
 */
package com.lantavia.appanomaly.sdk.commands

data class AppAnomalyAlert(
    val packageName: String?,
    val code: AlertStatusCode,
    val type: AlertType,
    val timestamp: Long
)
