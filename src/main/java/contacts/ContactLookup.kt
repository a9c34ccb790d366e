/*
 * Answers whether the device contacts hold a phone number or a display name by querying
 * ContactsContract filter URIs through the content resolver. The public has-methods only delegate
 * to the query methods. Each query checks READ_CONTACTS first and throws
 * MissingPermissionException without it. Query exceptions are reported and treated as not found,
 * and the cursor is closed in every case.
 */
package contacts

import android.Manifest
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import app.AppContext
import calls.PhoneNumber
import com.lantavia.lambada.shared.exception.MissingPermissionException
import androidx.core.content.ContextCompat as PermissionCompat
import errors.ErrorReporter
import logging.TaggedLogger

class ContactLookup(private val context: AppContext) {
    private val logger = TaggedLogger.getInstance()
    private val logTag = logger.getClassTag(ContactLookup::class.java)

    @Throws(MissingPermissionException::class)
    fun hasContactForPhone(phoneNumber: PhoneNumber): Boolean {
        return queryContactByPhone(phoneNumber)
    }

    @Throws(MissingPermissionException::class)
    fun hasContactForName(name: String): Boolean {
        return queryContactByName(name)
    }

    private fun hasReadContactsPermission(): Boolean {
        return PermissionCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    }

    @Throws(MissingPermissionException::class)
    fun queryContactByName(name: String): Boolean {
        if (!hasReadContactsPermission()) {
            throw MissingPermissionException(Manifest.permission.READ_CONTACTS)
        }

        // The permission check runs first, so a blank name still throws when permission is
        // missing.
        if (name.isBlank()) {
            return false
        }

        var cursor: Cursor? = null
        var found = false

        // The filter URI can return names that match only loosely, so the loop below keeps only an
        // exact, case-insensitive match.
        val uri = Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(name)
        )
        val projection = arrayOf(ContactsContract.Contacts.DISPLAY_NAME)

        try {
            cursor = context.contentResolver.query(uri, projection, null, null, null)
            // The index is -1 when the query returns no cursor or lacks the column, and then the
            // loop is skipped.
            val index = cursor?.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME) ?: -1

            if (cursor != null && index >= 0) {
                while (cursor.moveToNext()) {
                    // For example, "ann" matches a contact named "Ann", but not one named "Anna".
                    if (name.equals(cursor.getString(index), ignoreCase = true)) {
                        found = true
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure during the query or the cursor walk leaves found false, so callers
            // cannot tell an error from no match.
            ErrorReporter.getInstance().report(e)
        } finally {
            cursor?.close()
        }

        return found
    }

    @Throws(MissingPermissionException::class)
    fun queryContactByPhone(phoneNumber: PhoneNumber): Boolean {
        if (!hasReadContactsPermission()) {
            throw MissingPermissionException(Manifest.permission.READ_CONTACTS)
        }

        // The normalized number is encoded into the PhoneLookup filter path, and that provider
        // does the number matching.
        val normalizedNumber = phoneNumber.normalizedNumber
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalizedNumber)
        )
        val projection = arrayOf(ContactsContract.PhoneLookup._ID)
        var cursor: Cursor? = null
        var found = false
        try {
            cursor = context.contentResolver.query(uri, projection, null, null, null)

            // Any returned row counts as a match, and no columns are read.
            if (cursor != null && cursor.count > 0) {
                found = true
            }
        } catch (e: Exception) {
            ErrorReporter.getInstance().report(e)
        } finally {
            cursor?.close()
        }

        return found
    }
}
