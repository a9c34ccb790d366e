/*
 * Hands the scanner SDK telemetry metadata taken from the current connect session state, passing
 * null through unchanged.
 */
package app.scanner

import com.lantavia.scanner.server.TelemetryMetadataInterface
import connect.login.ConnectSessionState

/**
 * Supplies additional metadata for the Scanner SDK's telemetry reports.
 */
object TelemetryMetadataProvider : TelemetryMetadataInterface {

    override fun getTelemetryMetadata(): String? {
        return ConnectSessionState.getTelemetryMetadata()
    }
}
