/*
 * Hears that the cloud refused the session's credentials, with the reason it gave.
 */
package credentials

interface InvalidCredentialsListener {
    fun onInvalidCredentials(reason: String)
}
