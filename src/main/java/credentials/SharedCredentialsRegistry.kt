/*
 * Where the shared cloud layer (velroro/CloudService) reports refused credentials; every
 * registered listener (ConnectLoginManager) hears each report.
 */
package credentials

import java.util.concurrent.CopyOnWriteArrayList

object SharedCredentialsRegistry {

    private val listeners = CopyOnWriteArrayList<InvalidCredentialsListener>()

    fun addListener(listener: InvalidCredentialsListener) {
        listeners.addIfAbsent(listener)
    }

    fun report(reason: String) {
        listeners.forEach { it.onInvalidCredentials(reason) }
    }
}
