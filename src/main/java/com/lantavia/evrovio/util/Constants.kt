/*
 * Intent action names, keys, token type labels, defaults and the log tag shared across the plugin.
 */
package com.lantavia.evrovio.util

import com.lantavia.evrovio.EvrovioPlugin

const val ACTION_START_EVROVIO_SERVICE = "ACTION_START_EVROVIO_SERVICE"

const val ACTION_STOP_EVROVIO_SERVICE = "ACTION_STOP_EVROVIO_SERVICE"

const val ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND =
    "ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND"

const val FLUTTER_ENGINE_ID = "evrovio_background_isolate_flutter_engine"

const val ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED =
    "ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED"

const val ROOT_SYSTEM_ACTION = "ROOT_SYSTEM_ACTION"

const val PAYLOAD_INTENT_KEY = "payload"

/**
 * A Long so it can go straight into time-based APIs.
 */
const val DEFAULT_VPN_ADS_AND_TRACKERS_UPDATE_TIME_MINUTES: Long = 5

const val USER_TOKEN_TYPE: String = "UserToken"
const val ACCESS_TOKEN_TYPE: String = "AccessToken"

const val EMPTY_STRING: String = ""

/**
 * This is a val, not a const, because it is computed from EvrovioPlugin's fully qualified class name
 * when the file loads.
 */
val PLUGIN_TAG: String = EvrovioPlugin::class.java.name

const val APP_MAIN_LAUNCHER_ACTIVITY_CLASS_NAME: String = "com.evdavel.oabd.oabd.MainActivity"
