/*
 * Wraps the datastores list of summary entries, and the list may be null.
 */
package app.datastore.dto

import com.google.gson.annotations.SerializedName

data class DatastoreListDto(
        @SerializedName("datastores") val datastores: List<ReadDatastoreListEntry>?
)
