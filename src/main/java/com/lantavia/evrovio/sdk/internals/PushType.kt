/*
 * Selects notification or event registration for a push destination.
 */
package com.lantavia.evrovio.sdk.internals

enum class PushType {
    NOTIFICATION,
    EVENT
}
