/*
 * A permission a module asks for: the manifest keys behind it (empty for special access such as
 * VPN or device admin), a description and whether the module cannot work without it.
 */
package com.lantavia.evrovio.sdk.core

interface ModulePermission {
    val keys: List<String>
    val description: String
    val isMandatory: Boolean
}
