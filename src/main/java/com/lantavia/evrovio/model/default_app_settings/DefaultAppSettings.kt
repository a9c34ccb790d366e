/*
 * Carries the default app settings, which hold a nullable list of engagement cards.
 */
package com.lantavia.evrovio.model.default_app_settings

import com.squareup.moshi.Json

data class DefaultAppSettings(@Json(name = "engagement_cards") val engagementCards: List<EngagementCards>?)
