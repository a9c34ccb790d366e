/*
 * The app's one entry for analytics events: every part tracks its events here, and the tracker
 * that the analytics library registered (Karma, at init) receives them. With no tracker set an
 * event goes nowhere.
 */
package app.events2

import analytics.AnalyticsEvent

class EventsManager private constructor() {

    @Volatile
    private var tracker: EventsTracker? = null

    fun trackEvent(event: AnalyticsEvent) {
        tracker?.trackEvent(event)
    }

    companion object {
        @JvmField
        val instance = EventsManager()

        fun setTracker(tracker: EventsTracker?) {
            instance.tracker = tracker
        }

        fun trackEvent(event: AnalyticsEvent) {
            instance.trackEvent(event)
        }
    }
}
