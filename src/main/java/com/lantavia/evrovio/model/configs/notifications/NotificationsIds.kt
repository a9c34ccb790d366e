/*
 * Gathers the integer ids for the app's notifications as compile-time constants visible only
 * inside this module. Values are grouped by feature, not ordered, and the ranges interleave, so a
 * new value must be checked against the whole list to keep every id distinct.
 */
package com.lantavia.evrovio.model.configs.notifications

internal object NotificationsIds {
    /**
     * The two permanent notifications take the low ids 10 and 11.
     */
    const val permanentServiceNotificationId = 10
    const val permanentDebugSessionOngoingNotificationId = 11

    /**
     * Antimalware detections on install use the consecutive run 1024 to 1027, and the usage and
     * download findings follow at 1028 and 1029.
     */
    const val antimalwareAppInstallAdwareDetectedNotificationId = 1024
    const val antimalwareAppInstallAggressiveAdwareDetectedNotificationId = 1025
    const val antimalwareAppInstallMaliciousMalwareDetectedNotificationId = 1026
    const val antimalwareAppInstallPuaDetectedNotificationId = 1027
    const val antimalwareAppUsageAnomalyDetectedNotificationId = 1028
    const val antimalwareAppDownloadMaliciousDetectedNotificationId = 1029

    const val belbeDexAlertNotificationId = 1002

    const val dipEmailSentNotificationId = 1031
    /**
     * This issue-added id, 1030, is one lower than the email-sent id declared just above it.
     */
    const val dipIssueAddedNotificationId = 1030

    const val zenlaVexSmsAlertNotificationId = 1003
    const val zenlaVexNotificationAlertNotificationId = 1004

    /**
     * The parental ids are split: the time request sits at 1000, while granted time and screen
     * time use 2000 and 2001.
     */
    const val parentalMoreTimeRequestNotificationId = 1000
    const val parentalGrantedTimeNotificationId = 2000
    const val parentalScreenTimeNotificationId = 2001

    const val antimalwareManualScanStateNotificationId = 22
    const val newFentaRelNotificationId = 39
    const val fentaRelDomainBlockedNotificationId = 20
    const val newPasswordManagerNotificationId = 40
    const val accountPrivacyScanCompletedNotificationId = 23
    const val appLockUnlockAttemptNotificationId = 37
    const val antiMalwareFeatureActivationNotificationId = 47
    const val antiTheftFeatureActivation5DaysNotificationId = 44
    const val advancedProtectionModeEnabledNotificationId = 53


    const val belbeDexFeatureActivationNotificationId = 46
    const val zenlaVexFeatureActivation2DaysNotificationId = 45

    const val commonNewDeviceNotificationId = 4000
    const val updateToDIPNotificationId = 48

    const val vpnConnectionStateNotificationId = 26
    const val vpnInternetKillSwitchNotificationId = 27
    const val vpnNetworkConnectionIsSafeDetectedNotificationId = 25
    const val vpnNetworkConnectionIsNotSafeDetectedNotificationId = 24
    const val accountPrivacyScanCompletedWithLeaksNotificationId = 35
    const val vpnDisconnectedNotificationId = 34
    /**
     * These engagement ids rise by one from 28 to 33, while the day counts in their names run 3,
     * 14, 21, 28, 35, 42.
     */
    const val vpnEngagement3DaysNotificationId = 28
    const val vpnEngagement14DaysNotificationId = 29
    const val vpnEngagement21DaysNotificationId = 30
    const val vpnEngagement28DaysNotificationId = 31
    const val vpnEngagement35DaysNotificationId = 32
    const val vpnEngagement42DaysNotificationId = 33
    const val vpnLiteTrafficLimitNotificationId = 38
    const val vpnLiteEngagement3DaysNotificationId = 36


}
