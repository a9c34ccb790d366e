/*
 * The app lock resolver handed to getCode; app lock errors need no mapping of their own, so the
 * code is the one getCode works out from the error.
 */
package com.lantavia.evrovio.applock.bridge.model.error

import com.lantavia.evrovio.bridge.sdkmodules.model.error.AppLockErrorCodeResolver

internal class AppLockErrorCodeResolverImpl : AppLockErrorCodeResolver
