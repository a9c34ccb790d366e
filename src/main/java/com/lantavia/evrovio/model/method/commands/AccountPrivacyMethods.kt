/*
 * Resolves account privacy method names to AccountPrivacyMethods constants by exact methodName
 * match, with NOT_SUPPORTED for null or unknown input.
 */
package com.lantavia.evrovio.model.method.commands

enum class AccountPrivacyMethods(val methodName: String) {
    ADD_ACCOUNT("addAccount"),
    REMOVE_ACCOUNT("removeAccount"),
    VALIDATE_ACCOUNT("validateAccount"),
    RESEND_VALIDATION("resendValidation"),
    LIST_AP_ANDROID("listAPAndroid"),
    CHECK_AP_ANDROID("checkAPAndroid"),
    SOLVE_LEAK("solveLeak"),
    UNSOLVE_LEAK("unsolveLeak"),
    GET_PERIODIC_CHECK("getPeriodicCheck"),
    SET_PERIODIC_CHECK("setPeriodicCheck"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): AccountPrivacyMethods {
            return if (methodName != null) {
                AccountPrivacyMethods.entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            } else NOT_SUPPORTED
        }
    }
}
