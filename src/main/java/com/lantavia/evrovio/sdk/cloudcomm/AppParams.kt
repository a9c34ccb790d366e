/*
 * Carries the application level from the field named level, which may be null.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import cv.FieldKey

internal data class AppParams (
    @FieldKey("level") val level: String?
)
