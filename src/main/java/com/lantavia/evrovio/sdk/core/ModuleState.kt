/*
 * What a module reports through ModulesManager.getModulesState: its name (the id the states are
 * sorted by) and version, whether each of its permissions is granted, its configuration values
 * and the errors its commands logged. A module fills permissionStates and configurationSettings in
 * refreshState, which ModulesManager calls before reading them.
 */
package com.lantavia.evrovio.sdk.core

abstract class ModuleState(
    val moduleName: String = "",
    val version: String = "",
) {
    val id: String
        get() = moduleName

    val permissionStates: MutableMap<ModulePermission, Boolean> = LinkedHashMap()

    val configurationSettings: MutableMap<String, ConfigValue> = LinkedHashMap()

    val errors: MutableList<String> = ArrayList()

    open fun refreshState() {
    }

    fun logError(message: String) {
        errors.add(message)
    }

    sealed class ConfigValue {
        data class BooleanValue(val value: Boolean) : ConfigValue()
    }
}
