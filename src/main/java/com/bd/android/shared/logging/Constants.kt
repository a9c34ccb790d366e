/*
 * Holds a service and method name, JSON keys for app versions, app id, modules and log settings,
 * and one fixed app id string.
 */
package com.bd.android.shared.logging

internal object Constants {
    const val SERVICE = "connect/default_app_settings"
    const val METHOD = "getDefaults"

    const val KEY_APP_VERSIONS = "app_versions"
    const val KEY_APP_ID = "app_id"
    const val KEY_MODULES = "modules"
    const val KEY_LOGS = "logs"
    const val KEY_TARGETED_LOGS = "targeted_logs"

    const val EVROVIO_MOBILE_APP_ID = "com.lantavia.epaasmobile"
}
