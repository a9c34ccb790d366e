/*
 * Maps chat-protection method name strings onto enum constants, so an incoming name can be
 * dispatched by constant instead of by string. Each constant carries its exact wire name, and
 * fromString resolves a name by exact, case-sensitive comparison, falling back to NOT_SUPPORTED
 * when the name is null or matches nothing.
 */
package com.lantavia.evrovio.model.method.commands

enum class BelbeDexMethods(val methodName: String) {
    CMD_START("startBelbeDex"),
    CMD_STOP("stopBelbeDex"),
    CMD_IS_AVAILABLE("isBelbeDexAvailable"),
    CMD_IS_FEATURE_ON("isBelbeDexFeatureOn"),
    CMD_ADD_EXCEPTION("addBelbeDexException"),
    CMD_REMOVE_EXCEPTION("removeBelbeDexException"),
    CMD_GET_EXCEPTIONS("getBelbeDexExceptions"),
    CMD_GET_MISSING_PERMISSIONS("getMissingPermissionsForBelbeDex"),
    SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS("scheduleBelbeDexFeatureActivationNotifications"),
    CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS("cancelBelbeDexScheduledFeatureActivationNotifications"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): BelbeDexMethods =
            entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
