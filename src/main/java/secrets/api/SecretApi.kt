package secrets.api

/**
 * Secret API client: creates one encrypted secret record in the account.
 */
interface SecretApi {

    /** Creates a secret from its encrypted data and returns the new secret's id. */
    suspend fun createRecord(
        token: String,
        sessionSecretKey: ByteArray?,
        dataCipher: ByteArray,
        dataNonce: ByteArray,
        linkId: String,
        parentDatastoreId: String?,
        parentShareId: String?,
        callbackUrl: String,
        callbackUser: String,
        callbackPass: String,
    ): CreateSecretResponse
}
