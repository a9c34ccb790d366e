/*
 * Holds the small set of methods that resolve through a limited communication channel, each keyed
 * by its exact wire string.
 */
package com.lantavia.evrovio.model.method.commands

enum class AlteNoMethods(val methodName:String) {
    GET_CREDENTIALS("getCredentials"),
    GET_DEVICE_ID("getDeviceId"),
    IS_PM_MODULE_ACTIVE_WITH_SUBS("isPmModuleActiveWithSubscription"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Anything outside these three names, including null, maps to NOT_SUPPORTED.
         */
        fun fromString(methodName: String?) =
            entries.find { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
