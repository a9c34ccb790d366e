/*
 * API failure with status fixed at 503; the message may be null.
 */
package com.lantavia.loki_mobile_plugin.data.datasource.remote.core

class ServiceUnavailableException(message: String?) : ApiException(503, message)
