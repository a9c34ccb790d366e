/*
 * Kind of behaviour an app anomaly alert is about, with the numeric code it travels under
 * (app_anomaly_type).
 */
package com.lantavia.appanomaly.sdk.commands

enum class AlertType(val code: Int) {
    TYPE_GENERIC(0),
    TYPE_WEBVIEW(1),
    TYPE_PHISHING_LOGIN(2),
    TYPE_OVERLAY(3),
    TYPE_PAYMENT(4),
    TYPE_ADVERTISEMENT(5),
    TYPE_INVISIBLE_ACTIVITY(6),
    TYPE_HIDDEN_FROM_LAUNCHER(7),
    TYPE_LAUNCHER_ICON_CHANGED(8),
    TYPE_LAUNCHER_LABEL_CHANGED(9),
    TYPE_DANGEROUS_PERMISSION(10)
}
