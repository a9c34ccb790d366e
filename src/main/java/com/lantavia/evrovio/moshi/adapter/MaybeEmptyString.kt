/*
 * Runtime-visible JSON qualifier that routes annotated Long values through
 * EmptyStringToLongAdapter.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.JsonQualifier

@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class MaybeEmptyString
