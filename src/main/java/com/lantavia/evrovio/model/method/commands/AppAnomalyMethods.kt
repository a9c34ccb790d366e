/*
 * Maps app anomaly method name strings onto enum constants by exact, case-sensitive comparison,
 * with NOT_SUPPORTED for a null or unknown name. The wire names are this Android side's own (the
 * Dart side that calls them is not part of this tree).
 */
package com.lantavia.evrovio.model.method.commands

enum class AppAnomalyMethods(val methodName: String) {
    CMD_ENABLE("enableAppAnomaly"),
    CMD_DISABLE("disableAppAnomaly"),
    CMD_IS_AVAILABLE("isAppAnomalyAvailable"),
    CMD_IS_FEATURE_ON("isAppAnomalyFeatureOn"),
    CMD_ADD_EXCEPTION("addAppAnomalyException"),
    CMD_REMOVE_EXCEPTION("removeAppAnomalyException"),
    CMD_GET_EXCEPTIONS("getAppAnomalyExceptions"),
    CMD_GET_MISSING_PERMISSIONS("getMissingPermissionsForAppAnomaly"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): AppAnomalyMethods {
            return if (methodName != null) {
                AppAnomalyMethods.entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            } else NOT_SUPPORTED
        }
    }
}
