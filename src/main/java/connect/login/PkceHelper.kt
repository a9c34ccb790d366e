/*
 * Keeps one PKCE verifier and challenge pair in shared object state: getCodePair returns the
 * stored pair while both fields are set, otherwise generates a verifier, derives its challenge and
 * stores both, and clearCodes makes the next call produce a fresh pair.
 */
package connect.login

import android.util.Base64
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Provides code_challenge and code_verifier for the PKCE flow.
 * The pair is returned as (code_challenge, code_verifier) and is reused until cleared.
 */
object PkceHelper {

    var codeVerifier: String? = null
    var codeChallenge: String? = null

    private fun computeCodeChallenge(codeVerifier: String): String {
        val bytes = codeVerifier.toByteArray(Charset.forName("US-ASCII"))
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(bytes, 0, bytes.size)
        val digest = messageDigest.digest()
        // The challenge is the unpadded URL-safe Base64 of the SHA-256 digest of the verifier's
        // ASCII bytes.
        return Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    private fun generateCodeVerifier(): String {
        val secureRandom = SecureRandom()
        // 32 random bytes encode to 43 unpadded Base64 characters.
        val verifierBytes = ByteArray(32)
        secureRandom.nextBytes(verifierBytes)
        return Base64.encodeToString(verifierBytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }


    fun getCodePair() : Pair<String, String> {
        // If either field is null, both are regenerated together.
        codeVerifier?.let { cv -> codeChallenge?.let { cc -> return Pair(cc, cv) } }
        val cv = generateCodeVerifier()
        val cc = computeCodeChallenge(cv)
        codeVerifier = cv
        codeChallenge = cc
        return Pair(cc, cv)
    }

    fun clearCodes() {
        codeVerifier = null
        codeChallenge = null
    }
}
