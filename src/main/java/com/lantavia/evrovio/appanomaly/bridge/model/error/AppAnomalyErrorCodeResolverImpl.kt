/*
 * The app anomaly resolver handed to getCode: the code of an AppAnomalyError is its class name, as
 * for every feature error.
 */
package com.lantavia.evrovio.appanomaly.bridge.model.error

import com.lantavia.evrovio.bridge.sdkmodules.model.error.AppAnomalyErrorCodeResolver

internal class AppAnomalyErrorCodeResolverImpl : AppAnomalyErrorCodeResolver
