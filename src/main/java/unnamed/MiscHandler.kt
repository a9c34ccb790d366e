/*
 * Routes bridge method calls to three device actions: showing a toast, looking up a public
 * external storage directory and signing in with Google. handleMethodCall turns the call's method
 * name into a BridgeCommand and reads the arguments each command needs. It then either answers the
 * result itself or hands it to signInWithGoogle, which answers later from a coroutine tied to the
 * activity's lifecycle. A false return means the method name is not one this handler recognises.
 */
package unnamed

import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import app.commands.BridgeCommand
import bx.SignInErrorType
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import logging.Logger
import util.ToastHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch
import yw.ActivityPlugin

class MiscHandler: ActivityPlugin {
    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: ComponentActivity,
        channel: MethodChannel?
    ): Boolean {
        // An unrecognised method name gives null, so the call returns false untouched; every
        // recognised command ends by returning true.
        val command = BridgeCommand.fromMethodName(call.method) ?: return false
        when(command) {
            BridgeCommand.SHOW_TOAST -> {
                // Arguments are read as Any and cast with as?, so a missing or wrongly typed
                // message or flag arrives as null instead of throwing.
                ToastHelper.show(
                    context = activity,
                    message = call.argument<Any>(
                        "message"
                    ) as? String,
                    withLongDuration = call.argument<Any>(
                        "withLongDuration"
                    ) as? Boolean
                )
                result.success(null)
            }
            BridgeCommand.GET_EXTERNAL_STORAGE_PUBLIC_DIRECTORY -> {
                // The type argument is passed through unchanged, null included, to the platform
                // lookup.
                result.success(
                    getPublicDirectory(
                        call.argument<String>(
                            "type"
                        )
                    )
                )
            }
            BridgeCommand.GOOGLE_SIGN_IN -> {
                val serverClientId = call.argument<Any>(
                    "serverClientId"
                ) as? String
                if (serverClientId != null) {
                    signInWithGoogle(
                        serverId = serverClientId,
                        activity = activity,
                        result = result
                    )
                } else {
                    // Sign-in is not attempted without a server client id, and the caller gets an
                    // error whose code and message are the same key.
                    result.error(
                        "googleSignInNecessaryInputNotProvidedError",
                        "googleSignInNecessaryInputNotProvidedError",
                        null
                    )
                }
            }
        }
        return true
    }

    /**
     * Returns the directory's path string as produced by File.toString, without checking that it
     * exists.
     */
    fun getPublicDirectory(type: String?): String {
        return Environment.getExternalStoragePublicDirectory(
            type
        ).toString()
    }

    /**
     * Returns at once; the result is answered once, later, from a coroutine on the activity's
     * lifecycle scope, which is cancelled if the activity is destroyed first.
     */
    fun signInWithGoogle(
        serverId: String,
        activity: ComponentActivity,
        result: MethodChannel.Result
    ) {
        activity.lifecycleScope.launch {
            val genericErrorMessage = "googleSignInGenericError"
            // Instantiate a Google sign-in request
            val googleIdOption = GetSignInWithGoogleOption.Builder(serverId)
                .build()
            try {
                // Create the Credential Manager request
                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()
                val credentialManager = CredentialManager.create(activity.applicationContext)
                // getCredential suspends while the system sign-in sheet is shown, which is why the
                // activity itself is passed here rather than the application context.
                val credentialResponse = credentialManager
                    .getCredential(activity, request)
                val credential = credentialResponse.credential

                // Extract credential from the result returned by Credential Manager
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    // Only a Google ID token credential is converted, and its idToken string is
                    // the success value sent back.
                    val googleIdTokenCredential = GoogleIdTokenCredential
                        .createFrom(credential.data)
                    Logger.d(TAG, "Retrieved id token")
                    result.success(
                        googleIdTokenCredential.idToken
                    )
                } else {
                    result.error(
                        "googleSignInGenericError",
                        "Google sign-in failed: Incorrect credential type ${credential.type}",
                        null
                    )
                }
            } catch (e: GetCredentialException) {
                // The Credential Manager exception subclass is mapped to a SignInErrorType whose
                // code becomes the error code, so the caller can tell a cancellation or missing
                // credential apart from other failures.
                val errorType = when (e) {
                    is GetCredentialCancellationException -> SignInErrorType.TYPE_USER_CANCELLED
                    is GetCredentialProviderConfigurationException ->
                        SignInErrorType.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION
                    is NoCredentialException -> SignInErrorType.TYPE_NO_CREDENTIAL
                    else -> SignInErrorType.OTHER_ERROR
                }
                result.error(
                    errorType.code,
                    e.message ?: genericErrorMessage,
                    e
                )
                Logger.e(TAG, "Google sign-in failed", e)
            } catch (e: Exception) {
                // Any other exception thrown in the block is reported with its message, or the
                // generic key when the message is null.
                result.error(
                    e.message ?: genericErrorMessage,
                    e.message ?: genericErrorMessage,
                    e
                )
                Logger.e(TAG, "Google sign-in failed", e)
            }
        }
    }

    companion object {
        private val TAG = Companion::class.java.simpleName
    }
}
