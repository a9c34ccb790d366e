/*
 * Decides whether a permanent notification is required. resolveIsPermanentNotificationRequired
 * always answers true, whatever the config holds.
 */
package com.lantavia.evrovio.util.notifications

import app.config.service.AppConfigService

internal class PermanentNotificationDriver(val appConfigService: AppConfigService) {
    private val nonPermanentServiceModules = setOf(
        "iotsec_ncc_policies",
        "iotsec_router_vpn",
    )

    fun resolveIsPermanentNotificationRequired(): Boolean = true
}
