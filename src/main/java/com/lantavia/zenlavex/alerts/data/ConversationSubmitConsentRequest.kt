/*
 * Carries one request to submit a conversation: a request id, a package name, a display name, a
 * message count and two millisecond timestamps. It can be sent between Android components as a
 * Parcelable. The parcel constructor and writeToParcel must handle the fields in the same order.
 */
package com.lantavia.zenlavex.alerts.data

import android.os.Parcel
import android.os.Parcelable
import packages.PackageId

internal class ConversationSubmitConsentRequest(
    val requestId: String,
    val packageName: String,
    val conversationDisplayName: String,
    val messageCount: Int,
    val requestedAtMs: Long,
    val expiresAtMs: Long
) : Parcelable {

    /**
     * Turns the PackageId into a plain string, so the parcel only ever holds strings and
     * primitives.
     */
    constructor(
        requestId: String,
        packageName: PackageId,
        conversationDisplayName: String,
        messageCount: Int,
        requestedAtMs: Long,
        expiresAtMs: Long
    ) : this(
        requestId,
        packageName.toString(),
        conversationDisplayName,
        messageCount,
        requestedAtMs,
        expiresAtMs
    )

    /**
     * Any null string read from the parcel becomes an empty string, so the String fields are never
     * null after unparceling.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong()
    )

    /**
     * Returns only the class name, so no field values ever appear in the string form.
     */
    override fun toString(): String = ConversationSubmitConsentRequest::class.java.simpleName

    /**
     * The write order here must stay in step with the read order in the parcel constructor, or
     * fields will be read into the wrong slots.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(requestId)
        dest.writeString(packageName)
        dest.writeString(conversationDisplayName)
        dest.writeInt(messageCount)
        dest.writeLong(requestedAtMs)
        dest.writeLong(expiresAtMs)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConversationSubmitConsentRequest> {
            override fun createFromParcel(parcel: Parcel): ConversationSubmitConsentRequest =
                ConversationSubmitConsentRequest(parcel)

            override fun newArray(size: Int): Array<ConversationSubmitConsentRequest?> =
                arrayOfNulls(size)
        }
    }
}
