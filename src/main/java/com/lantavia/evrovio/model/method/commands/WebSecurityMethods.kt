/*
 * Resolves web security method names, but NOT_SUPPORTED is the only constant, so fromString
 * returns NOT_SUPPORTED for every input, null included.
 */
package com.lantavia.evrovio.model.method.commands

enum class WebSecurityMethods(val methodName: String) {
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): WebSecurityMethods {
            return if (methodName != null) {
                WebSecurityMethods.entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            } else
                NOT_SUPPORTED
        }
    }
}
