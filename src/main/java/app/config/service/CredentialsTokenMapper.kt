/*
 * Serialises a CredentialsToken to a JSON string with a Moshi adapter obtained on each call.
 */
package app.config.service

import com.lantavia.evrovio.model.CredentialsToken
import com.squareup.moshi.Moshi

class CredentialsTokenMapper constructor(private val moshi: Moshi) {
    fun toJson(credentialsToken: CredentialsToken) : String {
        return moshi.adapter(CredentialsToken::class.java).toJson(credentialsToken)
    }
}
