/*
 * Ways an unlock can happen; PhotoTakenReceiver forwards one with photos.
 */
package com.lantavia.applock.sdk.commands

enum class UnlockType {
    BIOMETRICS,
    PIN,
    UNTIL_SCREEN_LOCK,
    BRIEF_EXIT,
    TRUSTED_WIFI,
    TRUSTED_BLUETOOTH_DEVICE
}
