/*
 * Offers a call of the evrovio channel to the SDK's commands.
 */
package com.lantavia.evrovio.bridge.sdkmodules.repository.commands

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface AppAnomalyRepository {
    /**
     * True when the method belongs to this SDK and the call was answered on result.
     */
    fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean
}
