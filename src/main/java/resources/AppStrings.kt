/*
 * String resource ids of the app's notifications, channels and overlays.
 */
package resources

object AppStrings {
    @JvmField val ANDP_ADVANCED_PROTECTION_ENABLED_NOTIFICATION_MESSAGE = R.string.ANDP_ADVANCED_PROTECTION_ENABLED_NOTIFICATION_MESSAGE
    @JvmField val BPVC_DATA_SIZE_GB_UNIT = R.string.BPVC_DATA_SIZE_GB_UNIT
    @JvmField val BPVC_DATA_SIZE_KB_UNIT = R.string.BPVC_DATA_SIZE_KB_UNIT
    @JvmField val BPVC_DATA_SIZE_MB_UNIT = R.string.BPVC_DATA_SIZE_MB_UNIT
    @JvmField val BPVC_DATA_SIZE_TB_UNIT = R.string.BPVC_DATA_SIZE_TB_UNIT
    @JvmField val accountPrivacyNewLeaksFound = R.string.accountPrivacyNewLeaksFound
    @JvmField val appAnomalyOverlayAddToExceptionError = R.string.appAnomalyOverlayAddToExceptionError
    @JvmField val appAnomalyOverlayAddToExceptionSuccess = R.string.appAnomalyOverlayAddToExceptionSuccess
    @JvmField val appAnomalyOverlayUninstallError = R.string.appAnomalyOverlayUninstallError
    @JvmField val appAnomalyOverlayUninstallSuccess = R.string.appAnomalyOverlayUninstallSuccess
    @JvmField val accountPrivacyNoNewLeaksFound = R.string.accountPrivacyNoNewLeaksFound
    @JvmField val accountPrivacyNotificationTitle = R.string.accountPrivacyNotificationTitle
    @JvmField val appStateChannelDescription = R.string.appStateChannelDescription
    @JvmField val appStateChannelName = R.string.appStateChannelName
    @JvmField val belbeDexNotificationTitle = R.string.belbeDexNotificationTitle
    @JvmField val dipUpdateText = R.string.dipUpdateText
    @JvmField val dipUpdateTitle = R.string.dipUpdateTitle
    @JvmField val domainBlockedNotificationMessage = R.string.domainBlockedNotificationMessage
    @JvmField val domainBlockedNotificationTitle = R.string.domainBlockedNotificationTitle
    @JvmField val featureActivationChannelDescription = R.string.featureActivationChannelDescription
    @JvmField val featureActivationChannelName = R.string.featureActivationChannelName
    @JvmField val featureActivationText = R.string.featureActivationText
    @JvmField val featureActivationTitle = R.string.featureActivationTitle
    @JvmField val fentaRelText = R.string.fentaRelText
    @JvmField val fentaRelTitle = R.string.fentaRelTitle
    @JvmField val highPriorityChannelDescription = R.string.highPriorityChannelDescription
    @JvmField val highPriorityChannelName = R.string.highPriorityChannelName
    @JvmField val intruderSelfieMessage = R.string.intruderSelfieMessage
    @JvmField val migrationDescription49 = R.string.migrationDescription49
    @JvmField val migrationDescription50 = R.string.migrationDescription50
    @JvmField val migrationDescription51 = R.string.migrationDescription51
    @JvmField val migrationDescription52 = R.string.migrationDescription52
    @JvmField val migrationTitle49 = R.string.migrationTitle49
    @JvmField val migrationTitle50 = R.string.migrationTitle50
    @JvmField val migrationTitle51 = R.string.migrationTitle51
    @JvmField val migrationTitle52 = R.string.migrationTitle52
    @JvmField val notification_title_suffix = R.string.notification_title_suffix
    @JvmField val overlayAddToExceptionActionText = R.string.overlayAddToExceptionActionText
    @JvmField val overlayFileLabel = R.string.overlayFileLabel
    @JvmField val overlayHeaderDescription = R.string.overlayHeaderDescription
    @JvmField val overlayHeaderTitle = R.string.overlayHeaderTitle
    @JvmField val overlayInstructionValue = R.string.overlayInstructionValue
    @JvmField val overlayThreatDetectedMessage = R.string.overlayThreatDetectedMessage
    @JvmField val overlayTypeLabel = R.string.overlayTypeLabel
    @JvmField val overlayTypeValue = R.string.overlayTypeValue
    @JvmField val overlayUninstallActionText = R.string.overlayUninstallActionText
    @JvmField val passwordManagerText = R.string.passwordManagerText
    @JvmField val passwordManagerTitle = R.string.passwordManagerTitle
    @JvmField val permanentNotificationMessageChild = R.string.permanentNotificationMessageChild
    @JvmField val permanentNotificationMessageLoggedOut = R.string.permanentNotificationMessageLoggedOut
    @JvmField val permanentNotificationMessageParent = R.string.permanentNotificationMessageParent
    @JvmField val permanentNotificationTitle = R.string.permanentNotificationTitle
    @JvmField val protectionStatusChannelDescription = R.string.protectionStatusChannelDescription
    @JvmField val protectionStatusChannelName = R.string.protectionStatusChannelName
    @JvmField val securityChannelDescription = R.string.securityChannelDescription
    @JvmField val securityChannelName = R.string.securityChannelName
    @JvmField val threatDetectedNotificationMessage = R.string.threatDetectedNotificationMessage
    @JvmField val unlockAttemptMessage = R.string.unlockAttemptMessage
    @JvmField val unlockAttemptTitleSuffix = R.string.unlockAttemptTitleSuffix
    @JvmField val unlockAttemptUnknownAppMessage = R.string.unlockAttemptUnknownAppMessage
    @JvmField val vpnRevokedNotificationMessage = R.string.vpnRevokedNotificationMessage
    @JvmField val vpnRevokedNotificationTitle = R.string.vpnRevokedNotificationTitle
}
