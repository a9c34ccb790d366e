/*
 * Events of the app anomaly SDK; EVT_ALERT carries one alert to the event listeners.
 */
package com.lantavia.appanomaly.sdk.commands

import com.lantavia.evrovio.sdk.core.Events

object APP_ANOMALY {
    class EVT_ALERT(val alert: AppAnomalyAlert) : Events()
}
