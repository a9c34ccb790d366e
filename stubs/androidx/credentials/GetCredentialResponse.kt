// Stand-in for androidx.credentials' GetCredentialResponse (AAR, not on the class path).
package androidx.credentials

class GetCredentialResponse(val credential: Credential)
