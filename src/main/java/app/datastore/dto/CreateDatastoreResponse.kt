/*
 * Carries the datastore_id from a create call, which may be null.
 */
package app.datastore.dto

import cv.c_2

data class CreateDatastoreResponse(
        @c_2("datastore_id") val datastoreId: String?
)
