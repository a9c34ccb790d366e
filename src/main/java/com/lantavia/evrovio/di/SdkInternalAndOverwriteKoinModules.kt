/*
 * Each feature SDK's own Koin modules, loaded by reflection from its bridge (see KoinUtils): an SDK
 * that is not in the build gives an empty list and keeps its fake bridge.
 */
package com.lantavia.evrovio.di

import com.lantavia.evrovio.di.util.getFeatureSdkModuleInternalKoinModules
import com.lantavia.evrovio.model.dependencies.SrcDirDependencyType
import org.koin.core.module.Module

val accountPrivacySdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.ACCOUNT_PRIVACY_SDK)

val antiTheftSdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.ANTITHEFT_SDK)

val appAnomalySdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.APP_ANOMALY_SDK)

val appLockSdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.APP_LOCK_SDK)

val calendarProtectionSdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.CALENDAR_PROTECTION_SDK)

val belbeDexSdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.CHAT_PROTECTION_SDK)

val dipSdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.DIGITAL_IDENTITY_PROTECTION_SDK)

val pcaasSdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.PCAAS)

val zenlaVexSdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.SCAM_ALERT_SDK)

val antimalwareSdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.SCAN_SDK_ML_EVROVIO_RELEASE)

val vpnSdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.VPN_SDK)

val fentaRelSdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.WEB_PROTECTION_DNS_SDK)

val webSecuritySdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.WEB_SECURITY_SDK_EVROVIO_RELEASE)

val managementSdkInternalAndOverwriteKoinModules: List<Module> =
    getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.MANAGEMENT_SDK)
