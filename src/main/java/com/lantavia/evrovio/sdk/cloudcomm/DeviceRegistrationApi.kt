/*
 * Checks configuration and login, then asks the server to refresh this device's registration and
 * turns the answer into an EvroVioResponse. The checks run in a fixed order: app id, partner id,
 * then session. The first failure is reported at once on the caller's thread. Only when all pass
 * does a background coroutine make the request and deliver its result on the main dispatcher.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import connect.login.ConnectLoginCloudComm
import connect.login.ConnectSessionState
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Device registration refresh API.
 */
object DeviceRegistrationApi {

    /**
     * The shown code never cancels this scope, so each request runs on the IO pool regardless of
     * the caller's lifetime.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Refreshes device registration with server. Makes a request to server to register the device.
     *
     * If success, the onFinishCallback will return [EvroVioResponse.Success] with Unit.
     * If error, the onFinishCallback will return [EvroVioResponse.Error] with either
     *      - [EvroVioResponseError.InvalidConfiguration.AppId] or [EvroVioResponseError.InvalidConfiguration.PartnerId]
     *        when the configuration is missing
     *      - [EvroVioResponseError.NotLoggedIn] when no user is logged in
     *      - [EvroVioResponseError.Http]
     *      - [EvroVioResponseError.Server] for service error messages.
     *
     * The result of the server request is delivered on the main dispatcher.
     *
     * @param onFinishCallback call after registration finishes.
     */
    fun refreshDeviceRegistration(onFinishCallback: (EvroVioResponse<Unit, EvroVioError>) -> Unit) {
        // A null app id and an empty one both count as missing. The callback then fires
        // immediately, and no request is made.
        EvroVioProvider.appId?.takeIf(String::isNotEmpty) ?: run {
            onFinishCallback(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))
            return
        }

        EvroVioProvider.partnerId?.takeIf(String::isNotEmpty) ?: run {
            onFinishCallback(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.PartnerId))
            return
        }

        if (ConnectSessionState.isLoggedIn().not()) {
            onFinishCallback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
            return
        }

        scope.launch {
            val answer = ConnectLoginCloudComm.refreshDeviceRegistration()
            Logger.log("refreshDeviceRegistration finished with code: ${answer.code}")
            // Non-success codes split in two: codes EvroVioError classes as HTTP become Http(code),
            // and any other code, paired with the server's error text, becomes Server.
            val result = if (ConnectLoginCloudComm.isSuccessAnswer(answer)) {
                EvroVioResponse.Success(Unit)
            } else {
                if (EvroVioError.isHttpErrorCode(answer.code)) {
                    EvroVioResponse.Error(EvroVioResponseError.Http(answer.code))
                } else {
                    EvroVioResponse.Error(EvroVioResponseError.Server(EvroVioError.getServerError(
                        answer.code,
                        answer.error,
                    )))
                }
            }

            // Only results from the server reach the callback on Main, so it must not block the UI
            // thread.
            withContext(Dispatchers.Main) {
                onFinishCallback(result)
            }
        }
    }
}
