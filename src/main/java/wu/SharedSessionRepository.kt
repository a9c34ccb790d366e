/*
 * The JWT session the shared cloud layer keeps in AppSettings: expired once the stored access
 * token's expiry (seconds) has passed; clearing it drops the access and refresh tokens.
 */
package wu

import app.settings.AppSettings

class SharedSessionRepository private constructor() {

    fun isSessionExpired(): Boolean {
        val expiry = AppSettings.jwtExpirationTime
        return expiry != 0L && expiry < System.currentTimeMillis() / 1000
    }

    fun clear() {
        AppSettings.clearAccessToken()
        AppSettings.clearRefreshToken()
    }

    companion object {
        private val instance = SharedSessionRepository()

        fun getInstance(): SharedSessionRepository = instance
    }
}
