/*
 * Two reasons for a state change: device admin enabled or disabled.
 */
package com.lantavia.antitheft.sdk.commands

enum class StateChangeReason {
    DEVICE_ADMIN_ENABLED,
    DEVICE_ADMIN_DISABLED
}
