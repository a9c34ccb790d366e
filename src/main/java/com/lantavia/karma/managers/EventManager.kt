/*
 * Builds the extra-data map for a settings-changed event, using EventsCachingManager as a
 * per-feature, per-setting cache so that repeated reports of one value produce no event. Each call
 * reads the cached state and returns null when it equals the new value. Otherwise it saves the new
 * value and returns feature, setting name, new value, any non-empty optional fields and the
 * configured sensor name.
 */
package com.lantavia.karma.managers

import com.lantavia.karma.Configuration

internal class EventManager {
    fun createSettingsChangedEventExtra(feature: String, settingName: String, settingNewValue: String, reason: String? = null, settingOldValue: String? = null, source: String? = null): Map<String, Any>? {

        val settingState = EventsCachingManager.getSettingState(feature, settingName)

        // No event when the cached value already matches the new one
        if (settingState.isNotEmpty() && settingState == settingNewValue) {
            return null
        }

        // Saving before the map is built makes a repeat call with the same value return null;
        // reporting "on" twice yields a map, then null.
        EventsCachingManager.saveSettingState(feature, settingName, settingNewValue)

        val eventExtra = HashMap<String, Any>().apply {
            put(FIELD_FEATURE, feature)
            put(FIELD_SETTING_NAME, settingName)
            put(FIELD_SETTING_NEW_VALUE, settingNewValue)
            source?.takeIf { it.isNotEmpty() }?.let { put(FIELD_SOURCE, source) }
            settingOldValue?.takeIf { it.isNotEmpty() }?.let { put(FIELD_SETTING_OLD_VALUE, settingOldValue) }
            reason?.takeIf { it.isNotEmpty() }?.let { put(FIELD_REASON, reason) }
            put("sensor_name", Configuration.defaultSensorName)
        }

        return eventExtra
    }

    companion object {
        const val EVENT_SETTINGS_CHANGED = "m_setting_changed"
        private const val FIELD_SETTING_NAME = "setting_name"
        private const val FIELD_FEATURE = "feature"
        private const val FIELD_SETTING_OLD_VALUE = "setting_old_value"
        private const val FIELD_SETTING_NEW_VALUE = "setting_new_value"
        private const val FIELD_SOURCE = "source"
        private const val FIELD_REASON = "reason"
    }
}
