/*
 * Lets callers check canSendCommand before dispatching a Commands value with sendCommand.
 */
package com.lantavia.evrovio.sdk.core

interface SDKManager {
    fun sendCommand(cmd: Commands)
    fun canSendCommand(cmd: Commands): Boolean
}
