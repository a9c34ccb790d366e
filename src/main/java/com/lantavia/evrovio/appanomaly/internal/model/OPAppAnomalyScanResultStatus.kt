/*
 * Defines the three verdicts an app anomaly scan result can carry.
 */
package com.lantavia.evrovio.appanomaly.internal.model

enum class OPAppAnomalyScanResultStatus {
    CLEAN,      // No threat (safe)
    INFECTED,   // Malicious
    PUA         // Potentially Unwanted Application
}
