/*
 * Stores newly captured autofill data as a new vault item. captureItem loads the datastore, turns
 * the captured fields into a key-value map and adds account-specific URL and title entries. It
 * then asks the AutofillRecordFactory for a record that carries the secret id and key, builds an
 * Item with full share rights, appends it to the folder and writes the folder back. Only after
 * that update returns does it hand the map to the AutofillStore and unload the parsed structure.
 * The private helpers derive the item's username and URL filters from the same map.
 */
package repository

import app.autofill2.CapturedInfo
import app.autofill2.ItemType
import app.autofill4.UtcTimestampFormatter
import autofill.parsed.ParsedStructureManager
import com.lantavia.loki_mobile_plugin.core.exception.DatastoreNotFoundException
import com.lantavia.loki_mobile_plugin.core.exception.InvalidSecretDataException
import credentials.AutofillRecordFactory
import credentials.AutofillStore
import credentials.DatastoreProvider
import credentials.DatastoreWriter
import datastore.Item
import datastore.Secret
import datastore.ShareRight
import logging.Logger
import java.util.UUID

class CapturedInfoRepositoryImpl(
    private val vaultRepository: DatastoreProvider,
    private val secretRepository: AutofillRecordFactory,
    private val nativeSecretRepository: AutofillStore,
    private val parsedStructureManager: ParsedStructureManager,
) : DatastoreWriter {

    companion object {
        private val TAG = CapturedInfoRepositoryImpl::class.java.simpleName
    }

    override suspend fun storeSecret(capturedInfo: CapturedInfo, itemType: ItemType, applicationPackage: String?) {
        val datastore = vaultRepository.getDatastoreInfo()
        val folder = datastore?.data

        // A missing datastore and a datastore without data both abort before anything is written.
        if (datastore == null || folder == null) {
            throw DatastoreNotFoundException()
        }

        val dataMap = mutableMapOf<String, Any>()
        // Each field is keyed by its type. If two fields share a type, the later field's data
        // wins.
        capturedInfo.fields.forEach { field ->
            dataMap[field.type] = field.data
        }

        when (itemType) {
            ItemType.Account -> {
                // For accounts, the application package is the only URL and replaces any captured
                // URL field. A null or empty package gives an empty list.
                val urls = if (applicationPackage.isNullOrEmpty()) {
                    emptyList()
                } else {
                    listOf(applicationPackage)
                }
                dataMap["website_password_url"] = urls
                dataMap["website_password_title"] = applicationPackage ?: "Unknown"
            }

            else -> {
                Logger.d(TAG, "Unknown captured item type")
            }
        }

        val secret = Secret(
            type = itemType.typeStr,
            data = dataMap,
        )

        if (secret.data == null) {
            throw InvalidSecretDataException()
        }

        // The same random id names the record and also becomes the item's id.
        val secretId = UUID.randomUUID().toString()

        val secretWithKey = secretRepository.createRecord(
            dataMap,
            secretId,
            datastore.datastoreId,
            null,
            "",
            "",
            "",
        )

        secret.secretId = secretWithKey.secretId
        secret.secretKey = secretWithKey.secretKey

        val currentDateTime = UtcTimestampFormatter.formatUtcTimestamp()

        // The title key depends on the item type. A missing entry becomes "Unknown".
        val itemName = (dataMap[itemType.titleStr] as String?) ?: "Unknown"

        val username = getUsername(itemType, dataMap)

        val urlFilters: List<String>? = getUrlFilters(itemType, dataMap)

        val item = Item(
            id = secretId,
            name = itemName,
            type = itemType.typeStr,
            urlFilter = urlFilters,
            secretId = secret.secretId,
            secretKey = secret.secretKey,
            shareRights = ShareRight(
                read = true,
                write = true,
                grant = true,
                delete = true,
            ),
            createDate = currentDateTime,
            writeDate = currentDateTime,
            deleted = false,
            description = username,
        )

        // A folder without items gets a new list so the item can be appended.
        if (folder.items == null) {
            folder.items = mutableListOf()
        }
        folder.items?.add(item)

        if (folder.items == null) {
            return
        }

        vaultRepository.updateDatastore(datastore.datastoreId, folder)

        nativeSecretRepository.saveAutofillFields(dataMap)

        parsedStructureManager.onUnloadParsedStructure()
    }

    private fun getUsername(itemType: ItemType, dataMap: Map<String, Any>): String? {
        return when (itemType) {
            // Accounts fall back to an empty string, card items store the masked number, and other
            // types have no username.
            ItemType.Account -> dataMap["website_password_username"] as String? ?: ""
            ItemType.CreditCard -> maskCardNumber(dataMap["credit_card_number"] as String?)
            else -> null
        }
    }

    private fun getUrlFilters(itemType: ItemType, dataMap: Map<String, Any>): List<String>? {
        return when (itemType) {
            ItemType.Account -> {
                val rawUrls = dataMap["website_password_url"]

                // Non-String list entries are dropped. A lone String becomes a one-item list, and
                // any other value gives an empty list.
                when (rawUrls) {
                    is List<*> ->
                        rawUrls.filter { it != null && it is String }.map { it.toString() }
                    is String ->
                        listOf(rawUrls)
                    else ->
                        emptyList()
                }
            }

            else -> null
        }
    }

    // Keeps only the last four characters of the card number visible
    private fun maskCardNumber(cardNumber: String?): String? {
        if (cardNumber == null) return null
        // Every digit with at least four characters after it becomes '*', and other characters
        // stay. For example, "4111 1111 1111 1234" becomes "**** **** **** 1234".
        return cardNumber.replace("[0-9](?=.{4})".toRegex(), "*")
    }
}
