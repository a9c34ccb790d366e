/*
 * The error codes the common channel methods answer with in result.error: one per kind of
 * EvroVioResponseError and per server answer the SDK names (see mapper/getCode).
 */
package com.lantavia.evrovio.model.error

enum class EvrovioCommonErrorType(val code: String) {
    HTTP("HTTP"),
    NOT_LOGGED_IN("NOT_LOGGED_IN"),
    WRONG_CREDENTIALS("WRONG_CREDENTIALS"),
    NO_INTERNET("NO_INTERNET"),
    NO_SUBSCRIPTION("NO_SUBSCRIPTION"),
    NO_AVAILABLE_SLOTS("NO_AVAILABLE_SLOTS"),
    DUPLICATED_SUBSCRIPTION_CHECK("DUPLICATED_SUBSCRIPTION_CHECK"),
    INVALID_CONFIGURATION("INVALID_CONFIGURATION"),
    SERVER("SERVER"),
    UNKNOWN_ERROR("UNKNOWN_ERROR");
}
