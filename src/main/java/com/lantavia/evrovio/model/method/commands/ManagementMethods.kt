/*
 * Resolves management-side profile and PIN method names to constants; every wire string ends in
 * "ForManagement", which keeps them distinct from the ParentalControlMethods strings.
 */
package com.lantavia.evrovio.model.method.commands

enum class ManagementMethods(val methodName:String) {
    GET_PROFILES("getProfilesForManagement"),
    GET_PROFILE("getProfileForManagement"),
    CREATE_PROFILE("createProfileForManagement"),
    UPDATE_PROFILE("updateProfileForManagement"),
    DELETE_PROFILE("deleteProfileForManagement"),
    GET_PIN("getPinForManagement"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * No match, or a null name, gives NOT_SUPPORTED.
         */
        fun fromString(methodName: String?) = entries.find { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
