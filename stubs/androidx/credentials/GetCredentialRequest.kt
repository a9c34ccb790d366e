// Stand-in for androidx.credentials' GetCredentialRequest (AAR, not on the class path).
package androidx.credentials

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val credentialOptions = mutableListOf<CredentialOption>()

        fun addCredentialOption(credentialOption: CredentialOption): Builder = apply { credentialOptions.add(credentialOption) }

        fun build(): GetCredentialRequest = GetCredentialRequest(credentialOptions.toList())
    }
}
