/*
 * A permission a module needs: the manifest keys behind it, a description and whether the module
 * can't work without it. The modules' permission enums implement it.
 */
package com.lantavia.evrovio.sdk.core

interface ModulePermission {
    fun getKeys(): List<String>
    fun getDescription(): String
    fun isMandatory(): Boolean
}
