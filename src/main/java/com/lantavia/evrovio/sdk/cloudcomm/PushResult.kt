/*
 * Wraps the push id from setupPush; it is null when registration was skipped or gave no id.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import com.google.gson.annotations.SerializedName

data class PushResult(
    @SerializedName("pushId") val pushId: String?
)
