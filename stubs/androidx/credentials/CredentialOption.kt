// Stand-in for androidx.credentials' CredentialOption (AAR, not on the class path): what kind of
// credential a request asks for.
package androidx.credentials

abstract class CredentialOption(val type: String)
