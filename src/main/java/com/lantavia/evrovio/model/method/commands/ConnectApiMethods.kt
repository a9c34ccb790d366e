/*
 * Names the generic cloud request commands, a plain JSON-RPC call and one that may go through the
 * REST path, keyed by their exact method strings, with NOT_SUPPORTED for anything else.
 */
package com.lantavia.evrovio.model.method.commands

enum class ConnectApiMethods(val methodName:String) {
    CLOUD_REQUEST("cloudRequest"),
    CLOUD_REQUEST_DO_REST("cloudRequestDoRest"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?) = entries.find { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
