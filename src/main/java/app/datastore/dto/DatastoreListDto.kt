/*
 * Wraps the datastores list of summary entries, and the list may be null.
 */
package app.datastore.dto

import cv.c_2

data class DatastoreListDto(
        @c_2("datastores") val datastores: List<ReadDatastoreListEntry>?
)
