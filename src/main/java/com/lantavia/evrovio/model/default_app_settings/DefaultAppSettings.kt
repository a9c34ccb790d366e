/*
 * Carries the default app settings, which hold a nullable list of engagement cards.
 */
package com.lantavia.evrovio.model.default_app_settings

import qw.g_2

data class DefaultAppSettings(@g_2(name = "engagement_cards") val engagementCards: List<EngagementCards>?)
