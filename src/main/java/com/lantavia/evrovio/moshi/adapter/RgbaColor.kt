/*
 * Runtime-retained Moshi qualifier tagging Int colors handled by RgbaColorAdapter's methods.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.JsonQualifier

@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class RgbaColor
