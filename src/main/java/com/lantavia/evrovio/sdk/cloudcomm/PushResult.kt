/*
 * Wraps the push id from setupPush; it is null when registration was skipped or gave no id.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import serialization.FieldKey

data class PushResult(
    @FieldKey("pushId") val pushId: String?
)
