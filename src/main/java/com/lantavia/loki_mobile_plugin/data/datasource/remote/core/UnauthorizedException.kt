/*
 * API failure with status fixed at 401; the message may be null.
 */
package com.lantavia.loki_mobile_plugin.data.datasource.remote.core

class UnauthorizedException(message: String?) : ApiException(401, message)
