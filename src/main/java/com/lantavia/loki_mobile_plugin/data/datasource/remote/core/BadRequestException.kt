/*
 * API failure with status fixed at 400; the message may be null.
 */
package com.lantavia.loki_mobile_plugin.data.datasource.remote.core

class BadRequestException(message: String?) : ApiException(400, message)
