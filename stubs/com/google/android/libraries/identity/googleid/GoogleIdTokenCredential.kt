// Stand-in for googleid's GoogleIdTokenCredential (AAR, not on the class path): the Google ID token that
// a credential's data carries.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.Credential

class GoogleIdTokenCredential private constructor(val idToken: String, data: Bundle) :
    Credential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data) {

    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        internal const val BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"

        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential {
            val idToken = data.getString(BUNDLE_KEY_ID_TOKEN) ?: throw IllegalArgumentException("The data has no ID token")
            return GoogleIdTokenCredential(idToken, data)
        }
    }
}
