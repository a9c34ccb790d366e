/*
 * The chat protection resolver handed to getCode: a BelbeDexError gets no code of its own here,
 * so every error gets its common code.
 */
package com.lantavia.evrovio.belbedex.bridge.model.error

import com.lantavia.evrovio.bridge.sdkmodules.model.error.BelbeDexErrorCodeResolver

internal class BelbeDexErrorCodeResolverImpl : BelbeDexErrorCodeResolver
