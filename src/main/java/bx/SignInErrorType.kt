/*
 * The kinds of Google sign-in failure told apart to the Dart side; code is the error code the
 * method result carries.
 */
package bx

enum class SignInErrorType(val code: String) {
    TYPE_USER_CANCELLED("googleSignInUserCancelledError"),
    TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION("googleSignInProviderConfigurationError"),
    TYPE_NO_CREDENTIAL("googleSignInNoCredentialError"),
    OTHER_ERROR("googleSignInGenericError")
}
