/*
 * Declares one handler method per scam alert command, each taking the matching typed command from
 * SCAM_ALERT, plus sendZenlaVexCommand, which routes any of them to its method.
 */
package com.lantavia.zenlavex.sdk.commands

interface CommandsHandler {
    fun sendGetMissingPermissionsCommand(cmd: SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS)
    fun sendSetSmsScanStatus(cmd: SCAM_ALERT.CMD_SET_SMS_SCAN_STATUS)
    fun sendSetNotificationScanStatus(cmd: SCAM_ALERT.CMD_SET_NOTIFICATION_SCAN_STATUS)
    fun sendGetNotificationScanStatus(cmd: SCAM_ALERT.CMD_GET_NOTIFICATION_SCAN_STATUS)
    fun sendGetSmsScanStatus(cmd: SCAM_ALERT.CMD_GET_SMS_SCAN_STATUS)
    fun sendIsAvailableCommand(cmd: SCAM_ALERT.CMD_IS_AVAILABLE)
    fun sendZenlaVexCommand(cmd: SCAM_ALERT<*>)
}
