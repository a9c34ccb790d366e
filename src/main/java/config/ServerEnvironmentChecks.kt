/*
 * Checks on the server environment an SDK configuration names: whether its URL can be used (none
 * or an empty one falls back to the environment's default; otherwise an http(s) URL with a host).
 */
package config

import com.lantavia.evrovio.sdk.core.EvroVioConfig
import java.net.URI

fun isValidServerEnvironment(config: EvroVioConfig?): Boolean {
    val environment = config?.serverEnvironment ?: return true
    if (environment.url.isEmpty()) return true
    val uri = try {
        URI(environment.url)
    } catch (e: Exception) {
        return false
    }
    return (uri.scheme == "https" || uri.scheme == "http") && !uri.host.isNullOrEmpty()
}
