/*
 * Retrofit interface of the vault sync service; its calls go through SecurePassRetrofitApiClient
 * and CryptoApi, so it declares none of its own.
 */
package crypto.remote

internal interface SyncApi
