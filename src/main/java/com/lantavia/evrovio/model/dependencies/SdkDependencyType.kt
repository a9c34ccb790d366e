/*
 * The feature SDKs the plugin can depend on; NOT_SUPPORTED stands for any other.
 */
package com.lantavia.evrovio.model.dependencies

enum class SdkDependencyType {
    ANTITHEFT_SDK,
    APP_LOCK_SDK,
    WEB_PROTECTION_DNS_SDK,
    PCAAS,
    ACCOUNT_PRIVACY_SDK,
    SCAM_ALERT_SDK,
    SCAN_SDK_ML_EVROVIO_RELEASE,
    APP_ANOMALY_SDK,
    CHAT_PROTECTION_SDK,
    VPN_SDK,
    CALENDAR_PROTECTION_SDK,
    DIGITAL_IDENTITY_PROTECTION_SDK,
    WEB_SECURITY_SDK_EVROVIO_RELEASE,
    MANAGEMENT_SDK,
    NOT_SUPPORTED
}
