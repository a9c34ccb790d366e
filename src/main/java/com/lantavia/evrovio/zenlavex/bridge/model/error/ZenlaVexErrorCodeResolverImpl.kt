/*
 * The scam alert resolver handed to getCode: ZenlaVexError has no cases of its own, so every error
 * gets its common code.
 */
package com.lantavia.evrovio.zenlavex.bridge.model.error

import com.lantavia.evrovio.bridge.sdkmodules.model.error.ZenlaVexErrorCodeResolver

internal class ZenlaVexErrorCodeResolverImpl : ZenlaVexErrorCodeResolver
