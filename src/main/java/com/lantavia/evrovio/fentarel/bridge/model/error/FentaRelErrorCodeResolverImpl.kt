/*
 * The web protection resolver handed to getCode: the code of a FentaRelError is its class name, as
 * for every feature error.
 */
package com.lantavia.evrovio.fentarel.bridge.model.error

import com.lantavia.evrovio.bridge.sdkmodules.model.error.FentaRelErrorCodeResolver

internal class FentaRelErrorCodeResolverImpl : FentaRelErrorCodeResolver
