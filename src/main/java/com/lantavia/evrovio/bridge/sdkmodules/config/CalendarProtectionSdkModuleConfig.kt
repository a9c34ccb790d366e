/*
 * Settings handed to the matching SDK module provider; this SDK takes none.
 */
package com.lantavia.evrovio.bridge.sdkmodules.config

class CalendarProtectionSdkModuleConfig
