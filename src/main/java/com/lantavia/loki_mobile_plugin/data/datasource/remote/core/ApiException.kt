/*
 * Base API failure carrying the HTTP status code and an optional message.
 */
package com.lantavia.loki_mobile_plugin.data.datasource.remote.core

open class ApiException(val statusCode: Int, message: String?) : Exception(message)
