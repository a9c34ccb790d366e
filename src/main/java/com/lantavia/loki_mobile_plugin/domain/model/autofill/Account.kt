/*
 * Adds a username, a password and URL filters to the NativeSecret fields and lets an Account
 * travel through an Android Parcel. writeToParcel sends every field as a string, with the two byte
 * arrays as Base64 text, and the Parcel constructor reads them back in exactly the same order.
 */
package com.lantavia.loki_mobile_plugin.domain.model.autofill

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

class Account(
    secretId: String,
    name: String,
    type: String = "website_password",
    contentText: ByteArray,
    contentNonce: ByteArray,
    val username: String,
    val password: String,
    val urlFilters: List<String>
) :
    NativeSecret(
        secretId = secretId,
        name = name,
        type = type,
        contentText = contentText,
        contentNonce = contentNonce
    ) {

    /**
     * The reads must follow writeToParcel's order. A null string becomes empty, and a null type
     * falls back to website_password.
     */
    constructor(parcel: Parcel) : this(
        secretId = parcel.readString().orEmpty(),
        name = parcel.readString().orEmpty(),
        type = parcel.readString() ?: "website_password",
        contentText = Base64.decode(parcel.readString().orEmpty(), Base64.DEFAULT),
        contentNonce = Base64.decode(parcel.readString().orEmpty(), Base64.DEFAULT),
        username = parcel.readString().orEmpty(),
        password = parcel.readString().orEmpty(),
        urlFilters = mutableListOf<String>().apply {
            // readStringList fills the new mutable list in place, so urlFilters holds the same
            // strings in the same order as when they were written.
            parcel.readStringList(this)
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(secretId)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeString(Base64.encodeToString(contentText, Base64.DEFAULT))
        parcel.writeString(Base64.encodeToString(contentNonce, Base64.DEFAULT))
        parcel.writeString(username)
        parcel.writeString(password)
        parcel.writeStringList(urlFilters)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel passes the Parcel to the secondary constructor, and newArray returns an
     * array of nulls of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<Account> {
        override fun createFromParcel(parcel: Parcel): Account {
            return Account(parcel)
        }

        override fun newArray(size: Int): Array<Account?> {
            return arrayOfNulls(size)
        }
    }
}
