/*
 * One module filter of an engagement card: the module it names and that module's state.
 */
package com.lantavia.evrovio.model.default_app_settings

data class ModuleFilter(
    val module: ModuleType?,
    val state: StateType?
)
