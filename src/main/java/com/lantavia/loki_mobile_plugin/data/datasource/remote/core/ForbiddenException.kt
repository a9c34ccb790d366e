/*
 * API failure with status fixed at 403; the message may be null.
 */
package com.lantavia.loki_mobile_plugin.data.datasource.remote.core

class ForbiddenException(message: String?) : ApiException(403, message)
