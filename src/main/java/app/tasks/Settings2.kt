/*
 * Exposes nullable enabled, timeout and scale settings plus an overridable no-op suspending flush.
 */
package app.tasks

import kotlin.time.Duration

interface Settings2 {

    val isEnabled: Boolean?

    val timeout: Duration?

    val scale: Double?

    suspend fun flush() {}
}
