/*
 * Settings handed to the matching SDK module provider when the SDK module is built.
 */
package com.lantavia.evrovio.bridge.sdkmodules.config

data class FentaRelSdkModuleConfig(val productIdWhitelist: String, val tunnelModeWithFirewall: Boolean)
