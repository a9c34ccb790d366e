/*
 * The error codes answered on the channel for failures that are not a feature's own error.
 */
package com.lantavia.evrovio.model.error

enum class EvrovioCommonErrorType(val code: String) {
    UNKNOWN_ERROR("UNKNOWN_ERROR"),
    HTTP("HTTP"),
    NOT_LOGGED_IN("NOT_LOGGED_IN"),
    NO_SUBSCRIPTION("NO_SUBSCRIPTION"),
    NO_INTERNET("NO_INTERNET"),
    SERVER_ERROR("SERVER_ERROR"),
    INVALID_CONFIGURATION("INVALID_CONFIGURATION")
}
