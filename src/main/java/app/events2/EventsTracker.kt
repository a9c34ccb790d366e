/*
 * Where EventsManager hands analytics events: trackEvent stores one to be sent with the next
 * batch, trackEventNow sends it at once.
 */
package app.events2

import analytics.AnalyticsEvent

interface EventsTracker {
    fun trackEvent(event: AnalyticsEvent)

    fun trackEventNow(event: AnalyticsEvent)
}
