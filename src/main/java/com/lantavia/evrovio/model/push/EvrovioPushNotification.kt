/*
 * A push that reached the app: its app_fields and, when the push has them, its user_fields. It
 * travels to the Dart side as an event.
 */
package com.lantavia.evrovio.model.push

import com.lantavia.evrovio.sdk.core.Events
import com.squareup.moshi.Json

data class EvrovioPushNotification(
    @Json(name = "app_fields")
    val appFields: AppFields,
    @Json(name = "user_fields")
    val userFields: UserFields? = null
) : Events()
