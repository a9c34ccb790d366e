/*
 * Maps the SDK's response errors to the error codes answered on the channel.
 */
package com.lantavia.evrovio.bridge.sdkmodules.model.error

import com.lantavia.evrovio.model.error.AccountPrivacyErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

interface AccountPrivacyErrorCodeResolver {
    fun getErrorType(error: EvroVioResponseError<*>): AccountPrivacyErrorType?
}
