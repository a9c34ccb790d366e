/*
 * Adds the card number, expiry date, expiry month and year, CVV and holder name to the
 * NativeSecret fields and lets a CreditCard travel through an Android Parcel. writeToParcel sends
 * each field as a string, with the two byte arrays as Base64 text, and the Parcel constructor
 * reads them back in the same order.
 */
package com.lantavia.loki_mobile_plugin.domain.model.autofill

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

class CreditCard(
    secretId: String,
    name: String,
    type: String = "credit_card",
    contentText: ByteArray,
    contentNonce: ByteArray,
    val cardNumber: String,
    val cardExpiryDate: String,
    val cardExpiryYear: String,
    val cardExpiryMonth: String,
    val cardCvv: String,
    val cardHolderName: String,
) : NativeSecret(secretId, name, type, contentText, contentNonce) {

    /**
     * Month is read before year here, just as writeToParcel writes them, even though the primary
     * constructor lists year first. If only one side changes its order, the two values swap. A
     * null string becomes empty, and a null type falls back to credit_card.
     */
    constructor(parcel: Parcel) : this(
        secretId = parcel.readString().orEmpty(),
        name = parcel.readString().orEmpty(),
        type = parcel.readString() ?: "credit_card",
        contentText = Base64.decode(parcel.readString().orEmpty(), Base64.DEFAULT),
        contentNonce = Base64.decode(parcel.readString().orEmpty(), Base64.DEFAULT),
        cardNumber = parcel.readString().orEmpty(),
        cardExpiryDate = parcel.readString().orEmpty(),
        cardExpiryMonth = parcel.readString().orEmpty(),
        cardExpiryYear = parcel.readString().orEmpty(),
        cardCvv = parcel.readString().orEmpty(),
        cardHolderName = parcel.readString().orEmpty(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(secretId)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeString(Base64.encodeToString(contentText, Base64.DEFAULT))
        parcel.writeString(Base64.encodeToString(contentNonce, Base64.DEFAULT))
        parcel.writeString(cardNumber)
        parcel.writeString(cardExpiryDate)
        parcel.writeString(cardExpiryMonth)
        parcel.writeString(cardExpiryYear)
        parcel.writeString(cardCvv)
        parcel.writeString(cardHolderName)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array of nulls
     * of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<CreditCard> {
        override fun createFromParcel(parcel: Parcel): CreditCard {
            return CreditCard(parcel)
        }

        override fun newArray(size: Int): Array<CreditCard?> {
            return arrayOfNulls(size)
        }
    }
}
