/*
 * Encrypts outgoing request bodies and decrypts incoming response bodies with a session key taken
 * from each request's CryptoParams tag. intercept encrypts first, passes the request down the
 * chain, then decrypts the reply with the same key. Encrypted payloads travel as a JSON object
 * with hex-encoded text and nonce fields, produced and read by the Crypto instance. When a request
 * carries an Authorization header, a second encrypted object holding the request time and device
 * fingerprint is added as a header.
 */
package crypto.remote

import app.autofill4.HexCodec
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import crypto.Crypto
import kotlinx.coroutines.runBlocking
import logging.Logger
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CryptoInterceptor(
    private val cryptoManager: Crypto,
    private val gson: Gson,
    private val deviceFingerprintProvider: suspend () -> String,
) : Interceptor {

    companion object {
        private val TAG = CryptoInterceptor::class.java.simpleName
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // A request without the tag, or with a null key, goes through with only its Content-Type
        // header changed.
        val cryptoInfo = originalRequest.tag(CryptoParams::class.java)
        val sessionKey = cryptoInfo?.sessionSecretKey

        val request = encryptRequest(originalRequest, sessionKey)
        val response = chain.proceed(request)
        return decryptResponse(response, sessionKey)
    }

    private fun decryptResponse(response: Response, sessionKey: ByteArray?): Response {
        // No key, an empty key or a non-2xx reply means the response is passed back untouched.
        if (sessionKey == null || sessionKey.isEmpty() || !response.isSuccessful) {
            return response
        }
        val body = response.body ?: return response
        // string() consumes the body, so every exit after this point must rebuild the response
        // from bodyString.
        val bodyString = body.string()

        try {
            val jsonBody = gson.fromJson(bodyString, JsonObject::class.java)
            // Only a reply shaped like the encrypted format is decrypted; any other JSON object
            // falls through to the rebuilt original.
            if (jsonBody.has("text") && jsonBody.has("nonce")) {
                val ciphertext = jsonBody.get("text").asString
                val nonce = jsonBody.get("nonce").asString

                val ciphertextBytes = HexCodec.hexToBytes(ciphertext)
                val nonceBytes = HexCodec.hexToBytes(nonce)

                // A null from hex decoding or from decrypt leaves the original text in place
                // instead of raising an error.
                if (ciphertextBytes != null && nonceBytes != null) {
                    val decryptedBytes =
                        cryptoManager.decrypt(ciphertextBytes, nonceBytes, sessionKey)

                    if (decryptedBytes != null) {

                        // The decrypted bytes keep the original content type.
                        val newBody = decryptedBytes.toResponseBody(body.contentType())
                        return response.newBuilder()
                            .body(newBody)
                            .build()
                    }
                }
            }
        } catch (e: JsonSyntaxException) {
            // If body is not JSON, it's not encrypted. Ignore.
        } catch (e: Exception) {
            Logger.error(TAG, "Failed to decrypt response", e)
        }
        // Return original response if anything goes wrong
        return response.newBuilder().body(bodyString.toResponseBody(body.contentType())).build()
    }

    private fun encryptRequest(
        originalRequest: Request,
        sessionKey: ByteArray?
    ): Request {
        val newRequestBuilder = originalRequest.newBuilder()
        // Set on every request, encrypted or not.
        newRequestBuilder.header("Content-Type", "application/json")

        if (sessionKey != null && sessionKey.isNotEmpty()) {
            val originalBody = originalRequest.body

            if (originalBody != null) {
                val buffer = Buffer()
                originalBody.writeTo(buffer)
                val jsonBody = buffer.readUtf8()

                // A blank body is sent as is; only non-blank text is replaced by the encrypted
                // text and nonce object.
                if (jsonBody.isNotBlank()) {
                    val encryptedPayload = cryptoManager.encrypt(jsonBody, sessionKey)

                    // Manually construct the new JSON structure using Gson
                    val newJsonBodyObject = JsonObject()
                    newJsonBodyObject.addProperty("text", HexCodec.bytesToHex(encryptedPayload.text))
                    newJsonBodyObject.addProperty("nonce", HexCodec.bytesToHex(encryptedPayload.nonce))
                    val newJsonBody = gson.toJson(newJsonBodyObject)

                    val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                    val newBody = newJsonBody.toRequestBody(mediaType)
                    // The method is kept while the body is swapped for the encrypted JSON.
                    newRequestBuilder.method(originalRequest.method, newBody)
                }
            }

            // The validator header is added only when the request already has an Authorization
            // header and a non-empty key.
            if (originalRequest.header("Authorization") != null) {
                // Add authorization header
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                val requestTimeStr = dateFormat.format(Date())

                // runBlocking waits for the suspend provider on the interceptor's thread, since
                // intercept itself cannot suspend.
                val deviceFingerprint = runBlocking { deviceFingerprintProvider() }

                val plainText = mapOf(
                    "request_time" to requestTimeStr,
                    "request_device_fingerprint" to deviceFingerprint
                )
                val plainTextJson = gson.toJson(plainText)

                val encryptedAuthPayload = cryptoManager.encrypt(plainTextJson, sessionKey)

                val authJsonBody = JsonObject()
                authJsonBody.addProperty("text", HexCodec.bytesToHex(encryptedAuthPayload.text))
                authJsonBody.addProperty("nonce", HexCodec.bytesToHex(encryptedAuthPayload.nonce))

                val newAuthJsonBody = gson.toJson(authJsonBody)
                // The validator has the same text and nonce JSON shape as an encrypted body, sent
                // as a header value.
                newRequestBuilder.header("Authorization-Validator", newAuthJsonBody)
            }

        }
        return newRequestBuilder.build()
    }
}
