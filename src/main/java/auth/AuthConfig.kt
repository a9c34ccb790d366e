/*
 * Holds authentication settings that stay null until configure sets them. Only loginHost and
 * apiBaseUrl have defaults, and outside code can change them only through configure.
 */
package auth

class AuthConfig {
    var storageFileName: String? = null
    var appName: String? = null
    var minLength: Int? = null
    var maxLength: Int? = null
    var attemptLimit: Int? = null
    var timeoutSeconds: Int? = null
    var loginHost: String = "login.vendor.example"
        private set
    var apiBaseUrl: String = "https://api.vendor.example"
        private set

    fun configure(
        secureStorageFileName: String,
        appName: String,
        loginHost: String?,
        apiBaseUrl: String?,
        minLength: Int?,
        maxLength: Int?,
        attemptLimit: Int?,
        timeoutSeconds: Int?
    ) {
        this.storageFileName = secureStorageFileName
        this.appName = appName
        // The length, attempt and timeout values are stored exactly as passed, so a null clears
        // any earlier setting.
        this.minLength = minLength
        this.maxLength = maxLength
        this.attemptLimit = attemptLimit
        this.timeoutSeconds = timeoutSeconds
        // A null argument keeps the current value, so calling configure with apiBaseUrl null keeps
        // the default or the last URL set.
        this.apiBaseUrl = if (apiBaseUrl == null) this.apiBaseUrl else apiBaseUrl
        this.loginHost = if (loginHost == null) this.loginHost else loginHost
    }
}
