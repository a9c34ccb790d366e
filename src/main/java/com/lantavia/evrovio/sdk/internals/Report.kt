/*
 * Report kinds carried by the report-sent event: time spent and location.
 */
package com.lantavia.evrovio.sdk.internals

enum class Report {
    Timespent,
    Location
}
