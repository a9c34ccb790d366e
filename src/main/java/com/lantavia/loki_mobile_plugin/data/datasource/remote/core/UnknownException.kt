/*
 * API failure whose status code and message come from the caller.
 */
package com.lantavia.loki_mobile_plugin.data.datasource.remote.core

class UnknownException(statusCode: Int, message: String?) : ApiException(statusCode, message)
