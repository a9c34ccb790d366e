/*
 * The source directory under com.lantavia.evrovio of each SDK's bridge, named like its
 * SdkDependencyType. The build's dependency list (SdksDependenciesService) names the directory of
 * every SDK it holds.
 */
package com.lantavia.evrovio.model.dependencies

enum class SrcDirDependencyType(val srcDirName: String) {
    ANTITHEFT_SDK("antitheft"),
    APP_LOCK_SDK("applock"),
    WEB_PROTECTION_DNS_SDK("fentarel"),
    PCAAS("pcaas"),
    ACCOUNT_PRIVACY_SDK("accountprivacy"),
    SCAM_ALERT_SDK("zenlavex"),
    SCAN_SDK_ML_EVROVIO_RELEASE("scan"),
    APP_ANOMALY_SDK("appanomaly"),
    CHAT_PROTECTION_SDK("belbedex"),
    VPN_SDK("vpn"),
    CALENDAR_PROTECTION_SDK("calendarprotection"),
    DIGITAL_IDENTITY_PROTECTION_SDK("dip"),
    WEB_SECURITY_SDK_EVROVIO_RELEASE("websecurity"),
    MANAGEMENT_SDK("management")
}
