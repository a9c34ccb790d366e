/*
 * Holds one package's foreground time and an optional visible time.
 */
package com.evdavel.oabd.oabd.app_usage_stats

data class AppUsageStats(val packageName: String,
                         val totalTimeInForeground: Long,
                         val totalTimeVisible: Long?)
