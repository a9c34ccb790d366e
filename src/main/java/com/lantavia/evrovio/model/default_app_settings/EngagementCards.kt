/*
 * Describes one engagement card; both the card type and the module filters are nullable.
 */
package com.lantavia.evrovio.model.default_app_settings

import com.squareup.moshi.Json

data class EngagementCards(
    @Json(name = "card_id") val cardType: EngagementCardType?,
    @Json(name = "module_filters") val moduleFilters: List<ModuleFilter>?
)
