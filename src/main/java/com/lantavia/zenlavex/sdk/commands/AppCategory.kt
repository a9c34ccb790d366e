/*
 * Lists the kinds an app can belong to, with OTHER as the catch-all.
 */
package com.lantavia.zenlavex.sdk.commands

enum class AppCategory {
    MAIL_CLIENT,
    SMS_APP,
    MESSAGING,
    SOCIAL_MEDIA,
    BROWSER,
    OTHER
}
