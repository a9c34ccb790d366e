/*
 * Holds one JWT string with the token type it is expected to be, and checks it in stages. parse
 * splits the token into its three dot-separated parts, decodes the header and payload into JSON
 * wrappers and decodes the signature into bytes. validate then runs parse, the expiry check, key
 * lookup and signature verification in that order, returning the first failure. The lateinit
 * fields are set only by parse, so the getters, isExpired and applyConfig throw if called before a
 * successful parse.
 */
package jwt

import app.settings.AppSettings
import app.util.AppLogger
import app.util.padBase64
import codec.Base64Decoder
import encoding.normalizeBase64
import json.JsonObjectWrapper
import kotlinx.datetime.Clock
import net.jalvovia.verifyToken
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.InvalidParameterSpecException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

private const val TAG = "JwtToken"

class JwtToken(
    val token: String,
    val type: TokenType,
) {
    /**
     * Only ECDSA algorithm names pass; any other alg value, such as "HS256" or "none", makes
     * isHeaderValid false.
     */
    private val allowedAlgorithms = listOf("ES256", "ES384", "ES512")

    /**
     * Raw encoded segments exactly as they appear in the token, assigned by parse before decoding.
     */
    lateinit var header: String
        private set
    lateinit var payload: String
        private set
    private lateinit var headerJSON: JsonObjectWrapper
    private lateinit var payloadJSON: JsonObjectWrapper
    private lateinit var signature: ByteArray

    override fun toString(): String {
        return "JwtToken(token=$token, type=$type)"
    }

    /**
     * Only token and type are compared, so a parsed and an unparsed instance of the same string
     * are equal; hashCode uses the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JwtToken) return false

        if (token != other.token) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    // Applies the server URLs carried in the payload's "add" object to the app settings
    fun applyConfig() {
        // If "add" is absent nothing changes, and empty values are skipped so the current setting
        // is kept.
        payloadJSON.getJsonObject("add")?.let { additional ->
            additional.getString("conn").takeIf { it.isNotEmpty() }?.let { AppSettings.connectUrl = it }
            additional.getString("gpn").takeIf { it.isNotEmpty() }?.let { AppSettings.gpnUrl = it }
            additional.getString("sdns").takeIf { it.isNotEmpty() }?.let { AppSettings.strongDnsUrl = it }
        }
    }

    enum class TokenType {
        ACCESS,
        REFRESH,
        DISPATCH,
    }

    companion object Factory {
        fun create(rawString: String?, type: TokenType): JwtToken {
            return JwtToken(rawString.orEmpty(), type)
        }
    }

    fun getIssuer(): String {
        return payloadJSON.getString("iss")
    }

    fun getExpiry(): Long {
        return payloadJSON.getLong("exp")
    }

    fun getKeyId(): String {
        return headerJSON.getString("kid")
    }

    fun getAlgorithm(): String {
        return headerJSON.getString("alg")
    }

    /**
     * Pairs the decoded signature bytes with the header's alg for the verifier.
     */
    fun getSignature(): EcdsaSignature {
        return EcdsaSignature(signature, getAlgorithm())
    }

    fun isExpired(): Boolean {
        // Uses a strict comparison, so exp 1000 with the current second 1000 still counts as
        // unexpired.
        if (Clock.System.now().epochSeconds > getExpiry()) {
            AppLogger.warn(TAG, "JWT token is expired. Expired at: ${getExpiry()}")
            return true
        }

        return false
    }

    fun isAlgorithmAllowed(): Boolean {
        return allowedAlgorithms.contains(getAlgorithm())
    }

    fun matchesTokenType(tokenType: TokenType): Boolean {
        val type = headerJSON.getString("typ")

        // The typ value must be exactly "at+jwt" for ACCESS or "rt+jwt" for REFRESH, while
        // DISPATCH accepts any typ.
        return when (tokenType) {
            TokenType.ACCESS -> {
                return type == "at+jwt"
            }
            TokenType.REFRESH -> {
                return type == "rt+jwt"
            }

            TokenType.DISPATCH -> {
                return true
            }
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    fun parse(): Boolean {
        // There is no split limit, so "a.b" gives 2 parts and "a.b.c.d" gives 4, and both are
        // rejected.
        val parts = token.split(".")
        if (parts.size != 3) {
            AppLogger.warn(TAG, "Invalid JWT token. Expected 3 parts, got ${parts.size}")
            return false
        }

        header = parts[0]
        headerJSON = try {
            JsonObjectWrapper(Base64Decoder.decodeToString(header))
        } catch (e: Exception) {
            AppLogger.warn(TAG, "Invalid JWT token header not a JSON Object: $header")
            return false
        }

        // The header is checked before the payload is decoded, so a wrong alg or typ stops parsing
        // early and leaves payloadJSON unset.
        if (!isHeaderValid()) {
            AppLogger.warn(TAG, "Invalid JWT token header: $headerJSON")
            return false
        }

        AppLogger.debug(TAG, "Header: $headerJSON")

        payload = parts[1]
        payloadJSON = try {
            JsonObjectWrapper(Base64Decoder.decodeToString(payload))
        } catch (e: Exception) {
            AppLogger.warn(TAG, "Invalid JWT token payload not a JSON Object: $payload")
            return false
        }

        AppLogger.debug(TAG, "Payload: $payloadJSON")

        // The segment is normalized and padded before URL-safe decoding. A decoding error makes
        // parse return false.
        signature = try {
            Base64.UrlSafe.decode(normalizeBase64(parts[2]).padBase64())
        } catch (e: Exception) {
            AppLogger.warn(TAG, "Invalid JWT token signature encoding")
            return false
        }

        return true
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class, InvalidParameterSpecException::class)
    fun verifySignature(publicKey: JwtKey?): Boolean {
        // A null key returns false without calling the verifier, so a kid with no matching key
        // ends as a SIGNATURE failure in validate.
        return if (publicKey == null) false else verifyToken(this, publicKey)
    }

    fun isHeaderValid(): Boolean {
        return isAlgorithmAllowed() && matchesTokenType(this.type)
    }

    /**
     * Keeps only the outcome and discards the failure cause.
     */
    suspend fun isValid(): Boolean {
        return validate() is TokenValidation.Valid
    }

    /**
     * parse must run first because every later step reads fields that parse initializes.
     */
    suspend fun validate(): TokenValidation {
        if (!parse()) {
            return TokenValidation.Invalid(TokenValidation.FailureCause.MALFORMED)
        }

        if (isExpired()) {
            return TokenValidation.Invalid(TokenValidation.FailureCause.EXPIRED)
        }

        val key = getKeyForSignature()
        if (!verifySignature(key)) {
            return TokenValidation.Invalid(TokenValidation.FailureCause.SIGNATURE)
        }

        return TokenValidation.Valid
    }

    suspend fun getKeyForSignature(): JwtKey? {
        // DISPATCH tokens ask the manager for a separate key set. The issuer comes from the
        // payload's iss, and the first key whose kid matches the header's kid wins if there are
        // duplicates.
        val isDispatch = type == TokenType.DISPATCH
        val issuer = getIssuer()
        val keys = JwtTokenManager.getKeys(isDispatch, issuer)

        for (key in keys) {
            if (key.kid == getKeyId()) {
                return key
            }
        }

        return null
    }
}
