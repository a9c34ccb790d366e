/*
 * Checks JWT signatures made with EC keys. verifyToken builds an EC public key from the JWK's
 * base64url x and y coordinates, on the curve named by the token's signature. verifySignature then
 * runs SHA256withECDSA over the header and payload strings joined by a dot. Exceptions during
 * verification become false, but key construction in verifyToken runs outside that try, so its
 * exceptions reach the caller.
 */
package jwt2

import jwt.EcdsaSignature
import jwt.JwtKey
import jwt.JwtToken
import codec.Base64Decoder
import app.util.AppLogger
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

object JwtSignatureValidator {

    /**
     * Maps the base64url alphabet to standard base64 by swapping '-' for '+' and '_' for '/'
     * before decoding.
     */
    fun decodeBase64Url(coord: String): ByteArray {
        return Base64Decoder.decode(coord.replace("-", "+").replace("_", "/"))
    }


    fun toEcPublicKey(jwtKey: JwtKey, ecGenParam: String): ECPublicKey {
        // The curve name, for example secp256r1, resolves to the curve's domain parameters, which
        // the public key spec needs.
        val params = AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec(ecGenParam)) // pass the curve
        }
        val ecSpec = params.getParameterSpec(ECParameterSpec::class.java)

        // Signum 1 reads the bytes as unsigned big-endian, so a coordinate whose first byte is
        // 0x80 stays positive instead of becoming negative.
        val x = BigInteger(1, decodeBase64Url(jwtKey.x))
        val y = BigInteger(1, decodeBase64Url(jwtKey.y))

        val pubKeySpec = ECPublicKeySpec(ECPoint(x, y), ecSpec)
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePublic(pubKeySpec) as ECPublicKey
    }

    /**
     * Validates the JWT signature using SHA256withECDSA.
     *
     * @param token Jwt token object
     * @param key Public key from the JWKS
     * @return True if the signature is valid, false otherwise.
     */
    fun verifyToken(
        token: JwtToken,
        key: JwtKey
    ): Boolean {
        val ecPublicKey: ECPublicKey = toEcPublicKey(key, token.getSignature().getCurveName())

        return verifySignature(token.getSignature(), token.header, token.payload, ecPublicKey)
    }
    /**
     * Verifies an ECDSA SHA-256 signature.
     *
     * @param signature Decoded signature.
     * @param headerB64Url Header (Base64URL string).
     * @param payloadB64Url Payload (Base64URL string).
     * @param publicKey EC public key.
     * @return Verification success.
     */
    fun verifySignature(
        signature: EcdsaSignature,
        headerB64Url: String,
        payloadB64Url: String,
        publicKey: ECPublicKey
    ): Boolean {
        return try {
            val rs = signature

            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(publicKey)
                // IMPORTANT: sign over base64url strings, separated by '.', NOT decoded bytes
                update(headerB64Url.toByteArray(Charsets.UTF_8))
                update('.'.code.toByte())
                update(payloadB64Url.toByteArray(Charsets.UTF_8))
            }

            // The JCA verifier expects a DER-encoded signature, so the decoded signature object is
            // converted first.
            val derSignature = rs.toDerSignature()
            sig.verify(derSignature)
        } catch (e: Exception) {
            AppLogger.error("JwtSignatureValidator", "verifySignatureES256: Error verifying signature: ${e.message}")
            false
        }
    }
}
