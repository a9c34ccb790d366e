/*
 * Forwards analytics events to a callback the host supplies through configure, and reports
 * critical issues as one fixed event name with a preset parameter map. All state lives in this
 * singleton, so configure must run first; until then trackEvent does nothing and still returns
 * true. reportCriticalIssue builds its parameters and passes them to trackEvent, which fills in
 * the package name and catches callback exceptions.
 */
package analytics

import logging.Logger

/**
 * Utility class for tracking critical events
 */
object EventTracker {
  private val TAG: String = EventTracker::class.java.simpleName

  private var userId: String? = null
  private var appPackage: String? = null
  /**
   * Receives the event name, package name, parameter map and flag; its Boolean result is never
   * read.
   */
  private var trackEventCallback: ((String, String, Map<String, Any?>?, Boolean) -> Boolean)? = null

  fun getUserId(): String? = userId

  /**
   * Initialize the event tracker with callback, user id and app package
   */
  fun configure(
    userId: String? = null,
    appPackage: String? = null,
    trackEventCallback: (String, String, Map<String, Any?>?, Boolean) -> Boolean,
  ) {
    this.userId = userId
    this.appPackage = appPackage
    this.trackEventCallback = trackEventCallback
  }

  /**
   * Report critical issue through the tracking callback
   *
   * @param error The error message or description
   * @param issue The issue identifier
   * @return false if tracking threw an exception, true otherwise
   */
  fun reportCriticalIssue(error: String, issue: String): Boolean {
    val params = mapOf<String, Any?>(
      "event_version" to "1.0",
      "issue" to issue,
      "error" to error,
      "reason" to "error_occurred",
    )
    return trackEvent(
      eventName = "m_critical_issue_occurred",
      map = params,
      flag = true
    )
  }

  /**
   * Generic event tracking function
   *
   * @param eventName The event name to report
   * @param packageName Optional package name override
   * @param map The parameters to report with the event
   * @return false if tracking threw an exception, true otherwise
   */
  fun trackEvent(
    eventName: String,
    packageName: String? = null,
    map: Map<String, Any?>? = null,
    flag: Boolean = false
  ): Boolean {
    return try {
      trackEventCallback?.let {
        // The package name falls back from the argument to the configured appPackage and then to a
        // fixed literal, so the callback always gets a non-null value.
        it.invoke(eventName, packageName ?: appPackage ?: "com.lantavia.securepass", map, flag)
      }
      true
    } catch (e: Exception) {
      Logger.error(TAG, "Failed to track event with eventName=$eventName", e)
      false
    }
  }
}
