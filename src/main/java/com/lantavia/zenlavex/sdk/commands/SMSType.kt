/*
 * Tells SMS messages apart by direction: received or sent.
 */
package com.lantavia.zenlavex.sdk.commands

enum class SMSType {
    RECEIVED,
    SENT
}
