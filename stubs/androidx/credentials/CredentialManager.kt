// Stand-in for androidx.credentials' CredentialManager (AAR, not on the class path). Sign-in services are
// not rebuilt: this device has no credential provider, so every request fails as androidx does then,
// with GetCredentialProviderConfigurationException.
package androidx.credentials

import android.content.Context
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = NoProviderCredentialManager
    }
}

private object NoProviderCredentialManager : CredentialManager {
    override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse =
        throw GetCredentialProviderConfigurationException("No credential provider is available on this device")
}
