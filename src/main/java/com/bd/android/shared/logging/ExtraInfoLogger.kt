/*
 * What the log files carry about the device and the app: the header lines of each file (device
 * info, then the modules) and the fields sent with an upload (partner, app id, platform, SDK
 * version, and the device as anonymous id or connect device id).
 */
package com.bd.android.shared.logging

class ExtraInfoLogger(
    val deviceInfo: StringBuilder,
    val modulesInfo: StringBuilder,
    val partner: String?,
    val appId: String?,
    val platform: String?,
    val evrovioSDKVersion: String?,
    val anonId: String?,
    val connectDeviceId: String?
)
