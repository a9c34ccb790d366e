/*
 * Describes one engagement card; both the card type and the module filters are nullable.
 */
package com.lantavia.evrovio.model.default_app_settings

import qw.g_2

data class EngagementCards(
    @g_2(name = "card_id") val cardType: EngagementCardType?,
    @g_2(name = "module_filters") val moduleFilters: List<ModuleFilter>?
)
