/*
 * Builds a datastore Secret from captured fields plus metadata such as folder, label and shared
 * key.
 */
package credentials

import datastore.Secret

interface AutofillRecordFactory {
    suspend fun createRecord(
        fields: Map<String, Any>,
        fieldType: String,
        name: String?,
        note: String?,
        folder: String,
        label: String,
        sharedKey: String
    ): Secret
}
