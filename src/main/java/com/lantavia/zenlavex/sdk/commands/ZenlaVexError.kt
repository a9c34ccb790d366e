/*
 * Failures that scam alert commands report through the shared EvroVioError base.
 */
package com.lantavia.zenlavex.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

sealed class ZenlaVexError : EvroVioError()
