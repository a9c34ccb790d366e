/*
 * Moshi-mapped data of a periodic check notification: whether new leaks were found.
 */
package com.lantavia.evrovio.accountprivacy.internal.model.notifications

import com.squareup.moshi.Json

internal data class AccountPrivacyScanNotificationPayload(
    @Json(name = "new_leaks_found")
    val newLeaksFound: Boolean
)
