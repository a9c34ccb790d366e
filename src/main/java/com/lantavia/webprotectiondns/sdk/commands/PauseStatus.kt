package com.lantavia.webprotectiondns.sdk.commands

/* Pause command result: the tunnel went down for the pause, or came back when it ended */
enum class PauseStatus {
    PAUSED,
    RESUMED,
}
