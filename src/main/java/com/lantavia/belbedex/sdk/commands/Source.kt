/*
 * Where a chat alert was read: a message of unknown direction, a received or a sent message in a
 * chat app's window, or nothing known.
 */
package com.lantavia.belbedex.sdk.commands

enum class Source {
    SOCIAL_MEDIA_UI_UNKNOWN,
    SOCIAL_MEDIA_UI_RECEIVED,
    SOCIAL_MEDIA_UI_SENT,
    NONE
}
