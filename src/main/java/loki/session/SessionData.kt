/*
 * The signed-in session as read from secure storage for one request: the token and the session
 * and user secret keys, each null when it could not be read.
 */
package loki.session

class SessionData(
    val lokiToken: String?,
    val sessionSecretKey: ByteArray?,
    val secretKey: ByteArray?,
)
