/*
 * Carries the datastore_id from a create call, which may be null.
 */
package app.datastore.dto

import com.google.gson.annotations.SerializedName

data class CreateDatastoreResponse(
        @SerializedName("datastore_id") val datastoreId: String?
)
