/*
 * Declares the only permission the web protection module asks for through ModulePermission: VPN,
 * marked mandatory and carrying no keys.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.ModulePermission

/**
 * Enumeration of permissions required by the Web Protection module.
 */
enum class FentaRelPermission(
    override val keys: List<String>,
    override val description: String,
    override val isMandatory: Boolean,
) : ModulePermission
{
    // keys is empty, so this entry carries no key values, only its description and the mandatory
    // flag.
    VPN(
        keys = emptyList(),
        description = "VPN permission for identifying malicious traffic",
        isMandatory = true
    )
}
