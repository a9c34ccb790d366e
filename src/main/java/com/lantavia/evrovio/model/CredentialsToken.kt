/*
 * Moshi-mapped pair of a token type and its token value.
 */
package com.lantavia.evrovio.model

import com.squareup.moshi.Json

data class CredentialsToken(
    @Json(name = "type")
    val type: String,
    @Json(name = "token")
    val token: String,
)
