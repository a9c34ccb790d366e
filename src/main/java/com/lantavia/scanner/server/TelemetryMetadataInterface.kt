/*
 * Supplies the extra metadata sent with each scan request for the scan service's telemetry.
 */
package com.lantavia.scanner.server

interface TelemetryMetadataInterface {
    fun getTelemetryMetadata(): String?
}
