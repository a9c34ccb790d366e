/*
 * Summary of one datastore in a list, where description and isDefault are mutable.
 */
package app.datastore.dto

import com.google.gson.annotations.SerializedName

data class ReadDatastoreListEntry(
    @SerializedName("id") val id: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("description") var description: String?,
    @SerializedName("is_default") var isDefault: Boolean?
)
