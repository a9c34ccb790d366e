/*
 * Choices for when a locked app must be unlocked again.
 */
package com.lantavia.applock.sdk.commands

enum class LockMode {
    EVERYTIME,
    UNTIL_SCREEN_LOCK,
    BRIEF_EXIT
}
