/*
 * API failure with status fixed at 500; the message may be null.
 */
package com.lantavia.loki_mobile_plugin.data.datasource.remote.core

class InternalServerErrorException(message: String?) : ApiException(500, message)
