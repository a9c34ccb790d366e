/*
 * The anti-theft resolver handed to getCode: the code of an AntiTheftError is its class name, as
 * for every feature error.
 */
package com.lantavia.evrovio.antitheft.bridge.model.error

import com.lantavia.evrovio.bridge.sdkmodules.model.error.AntiTheftErrorCodeResolver

internal class AntiTheftErrorCodeResolverImpl : AntiTheftErrorCodeResolver
