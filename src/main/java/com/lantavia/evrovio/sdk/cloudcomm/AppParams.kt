/*
 * Carries the application level from the field named level, which may be null.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import com.google.gson.annotations.SerializedName

internal data class AppParams (
    @SerializedName("level") val level: String?
)
