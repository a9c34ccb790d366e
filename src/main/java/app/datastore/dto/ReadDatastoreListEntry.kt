/*
 * Summary of one datastore in a list, where description and isDefault are mutable.
 */
package app.datastore.dto

import cv.c_2

data class ReadDatastoreListEntry(
    @c_2("id") val id: String?,
    @c_2("type") val type: String?,
    @c_2("description") var description: String?,
    @c_2("is_default") var isDefault: Boolean?
)
