/*
 * Keeps autofill secrets in a local cache: it turns maps from callers into CachedSecret rows and
 * turns cached rows back into Account or CreditCard models. All DAO work runs on the IO dispatcher
 * from DispatcherManager. Each read fetches the cache key from secure storage once and passes it
 * to decodeNativeSecret for every row.
 */
package repository

import app.autofill4.JsonMapCodec
import app.securestorage.SecureStorage
import autofill3.CachedSecret
import com.lantavia.loki_mobile_plugin.data.datasource.cache.Cache
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Account
import com.lantavia.loki_mobile_plugin.domain.model.autofill.CreditCard
import com.lantavia.loki_mobile_plugin.domain.model.autofill.NativeSecret
import com.google.gson.Gson
import crypto.Crypto
import credentials.AutofillStore
import kotlinx.coroutines.withContext
import dispatcher.DispatcherManager
import logging.Logger

class NativeSecretRepositoryImpl(
    private val gson: Gson,
    private val cache: Cache,
    private val secureStorage: SecureStorage,
    private val cryptoManager: Crypto,
    private val dispatcherManager: DispatcherManager,
) : AutofillStore {

    /**
     * A map that NativeSecret cannot parse is only logged and dropped; a parsed secret that
     * CachedSecret.from rejects is skipped, so nothing is inserted.
     */
    override suspend fun saveAutofillFields(secretData: Map<String, Any>) = withContext(dispatcherManager.ioDispatcher()) {
        val parsedSecret = NativeSecret.fromMap(secretData)
        if (parsedSecret == null) {
            Logger.d(TAG, "Unknown native secret.")
            return@withContext
        }
        val cachedSecret = CachedSecret.fromNativeSecret(parsedSecret)
        if (cachedSecret != null) {
            cache.secretDao.insert(listOf(cachedSecret))
        }
    }

    /**
     * Invalid entries are filtered out first, so an empty or fully invalid input still calls
     * syncCache, with an empty list.
     */
    override suspend fun saveAutofillFieldGroups(data: List<Map<String, Any?>>) = withContext(dispatcherManager.ioDispatcher()) {
        val nativeSecrets = data.mapNotNull { NativeSecret.fromMap(it) }
        cache.secretDao.syncCache(
            nativeSecrets.mapNotNull { CachedSecret.fromNativeSecret(it) }
        )
    }

    /**
     * Rows of unknown type decode to null and are dropped, and website passwords are removed by
     * filterIsInstance.
     */
    override suspend fun getCreditCards() = withContext(dispatcherManager.ioDispatcher()) {
        val secretKey = secureStorage.readCacheSecretKey()
        val allSecrets = cache.secretDao.getAll()
        allSecrets.mapNotNull { decodeNativeSecret(it, secretKey) }
            .filterIsInstance<CreditCard>()
    }

    /**
     * A null or blank domain returns an empty list without touching the dispatcher, secure storage
     * or cache.
     */
    override suspend fun getAccounts(domain: String?): List<Account> =
        if (domain.isNullOrBlank()) {
            emptyList()
        } else {
            withContext(dispatcherManager.ioDispatcher()) {
                val secretKey = secureStorage.readCacheSecretKey()
                val secretsByUrl = cache.secretDao.getByUrl(domain)
                secretsByUrl.mapNotNull { decodeNativeSecret(it, secretKey) }
                    .filterIsInstance<Account>()
            }
        }

    override suspend fun clear() = withContext(dispatcherManager.ioDispatcher()) {
        cache.secretDao.clear()
    }

    /**
     * The parameter is named it, so inside the let below, it means the decrypted string, while the
     * elvis fallback reads the row's own content.
     */
    private fun decodeNativeSecret(it: CachedSecret, secretKey: ByteArray): NativeSecret? {
        // Decryption is tried only when both ciphertext and nonce are non-empty; otherwise
        // decryptedContent is null.
        val decryptedContent = if (it.contentText.isNotEmpty() && it.contentNonce.isNotEmpty()) {
            cryptoManager.decrypt(
                text = it.contentText,
                nonce = it.contentNonce,
                secretKey = secretKey
            )
        } else null

        // The plain content field is parsed whenever decryptedContent is null or parsing it yields
        // null.
        val secretContentMap = decryptedContent?.let { JsonMapCodec.fromJsonToMap(gson = gson, jsonString = it) }
            ?: JsonMapCodec.fromJsonToMap(gson = gson, jsonString = it.content)

        // Missing keys become empty strings; for example, a credit_card row whose JSON holds only
        // card_number "1" gives cardNumber "1" and every other card field empty.
        return when (it.type) {
            "website_password" -> Account(
                secretId = it.secretId,
                name = secretContentMap["name"].orEmpty(),
                type = "website_password",
                contentText = it.contentText,
                contentNonce = it.contentNonce,
                username = secretContentMap["username"].orEmpty(),
                password = secretContentMap["password"].orEmpty(),
                urlFilters = it.urls
            )

            "credit_card" -> CreditCard(
                secretId = it.secretId,
                name = secretContentMap["name"].orEmpty(),
                type = "credit_card",
                contentText = it.contentText,
                contentNonce = it.contentNonce,
                cardNumber = secretContentMap["card_number"].orEmpty(),
                cardExpiryMonth = secretContentMap["card_expiry_month"].orEmpty(),
                cardExpiryYear = secretContentMap["card_expiry_year"].orEmpty(),
                cardExpiryDate = secretContentMap["card_expiry_date"].orEmpty(),
                cardCvv = secretContentMap["card_cvv"].orEmpty(),
                cardHolderName = secretContentMap["card_holder_name"].orEmpty()
            )

            else -> null
        }
    }

    private companion object {
        /**
         * Log tag used when an unknown captured secret is dropped.
         */
        val TAG: String = NativeSecretRepositoryImpl::class.java.simpleName
    }
}
