/*
 * The username and password hints of one selector; either list may be null.
 */
package com.lantavia.loki_mobile_plugin.domain.model.autofill

data class SelectorData(
    val username: List<String>?,
    val password: List<String>?,
)
