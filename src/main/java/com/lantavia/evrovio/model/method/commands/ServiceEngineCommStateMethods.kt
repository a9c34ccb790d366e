/*
 * Resolves service-engine communication state method names to constants; fromString returns
 * NOT_SUPPORTED for null or unmatched names.
 */
package com.lantavia.evrovio.model.method.commands

enum class ServiceEngineCommStateMethods (val methodName:String) {
    SERVICE_READY_FOR_ENGINE_COMM("serviceReadyForEngineComm"),
    GET_SERVICE_STATE("getAndroidServiceState"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): ServiceEngineCommStateMethods {
            return if (methodName != null) {
                // Matching is exact and case-sensitive, so "GetAndroidServiceState" yields
                // NOT_SUPPORTED.
                ServiceEngineCommStateMethods.entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            } else NOT_SUPPORTED
        }
    }
}
