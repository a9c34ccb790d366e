// Stand-in for googleid's GetSignInWithGoogleOption (AAR, not on the class path): asks for a Google ID
// token for the given server client id.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption

class GetSignInWithGoogleOption private constructor(val serverClientId: String) : CredentialOption(
    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
    Bundle().apply { putString(BUNDLE_KEY_SERVER_CLIENT_ID, serverClientId) },
    Bundle().apply { putString(BUNDLE_KEY_SERVER_CLIENT_ID, serverClientId) },
    false
) {
    class Builder(private val serverClientId: String) {
        fun build(): GetSignInWithGoogleOption = GetSignInWithGoogleOption(serverClientId)
    }

    private companion object {
        const val BUNDLE_KEY_SERVER_CLIENT_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID"
    }
}
