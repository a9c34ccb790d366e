/*
 * Supplies datastores by type, optionally with a secret key, and resolves datastore ids from
 * session data. It also updates a datastore's folder and exposes a close call.
 */
package credentials

import datastore.Datastore
import datastore.Folder
import loki.session.SessionData

interface DatastoreProvider {
    suspend fun getDatastore(type: String, secretKey: String? = null): Datastore
    fun close()
    suspend fun getDatastoreId(type: String, sessionData: SessionData, isDefault: Boolean = false): String
    suspend fun updateDatastore(datastoreId: String, folder: Folder)
    suspend fun getDatastoreInfo(): Datastore
}
