// Stand-in for androidx.credentials' CredentialManager (AAR, not on the class path): hands the request on
// to the framework CredentialManager (API 34+); where the framework has none, it fails as androidx does
// with no provider, with GetCredentialProviderConfigurationException.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = FrameworkCredentialManager(context)
    }
}

private class FrameworkCredentialManager(context: Context) : CredentialManager {
    private val frameworkManager: android.credentials.CredentialManager? =
        context.getSystemService(android.credentials.CredentialManager::class.java)

    override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val manager = frameworkManager
            ?: throw GetCredentialProviderConfigurationException("No credential provider is available on this device")
        val frameworkRequest = android.credentials.GetCredentialRequest.Builder(Bundle()).apply {
            for (option in request.credentialOptions) {
                addCredentialOption(
                    android.credentials.CredentialOption.Builder(option.type, option.requestData, option.candidateQueryData)
                        .setIsSystemProviderRequired(option.isSystemProviderRequired)
                        .build()
                )
            }
        }.build()
        return suspendCancellableCoroutine { continuation ->
            val cancellationSignal = CancellationSignal()
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
            manager.getCredential(context, frameworkRequest, cancellationSignal, context.mainExecutor,
                object : OutcomeReceiver<android.credentials.GetCredentialResponse, android.credentials.GetCredentialException> {
                    override fun onResult(result: android.credentials.GetCredentialResponse) {
                        continuation.resume(GetCredentialResponse(Credential(result.credential.type, result.credential.data)))
                    }

                    override fun onError(error: android.credentials.GetCredentialException) {
                        continuation.resumeWithException(
                            when (error.type) {
                                android.credentials.GetCredentialException.TYPE_USER_CANCELED -> GetCredentialCancellationException(error.message)
                                android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL -> NoCredentialException(error.message)
                                else -> GetCredentialException(error.type, error.message)
                            }
                        )
                    }
                })
        }
    }
}
