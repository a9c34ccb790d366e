/*
 * Routes method-channel calls for chat protection to BelbeDexService or
 * ScheduledNotificationsManager and reports the outcome on the call's result. resolveMethodCall
 * maps the method name to a BelbeDexMethods value, starts the matching service call and
 * replies from its callback. On success it sends true or a plain value, or a JSON string for list
 * answers. On failure it sends an error code, a message and null details. The two notification
 * commands reply at once, and the Boolean return tells the caller whether this repository
 * recognised the method at all.
 */
package com.lantavia.evrovio.belbedex.bridge.repository.commands

import com.lantavia.evrovio.bridge.sdkmodules.model.error.BelbeDexErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.BelbeDexRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.BelbeDexMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import j10.BelbeDexService
import l10.ScheduledNotificationsManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Uses the service for SDK commands, Moshi to turn list answers into JSON strings, the resolver to
 * map SDK errors to channel error codes, and the notifications manager for the scheduling
 * commands.
 */
internal class BelbeDexRepositoryImpl(
    private val service: BelbeDexService,
    private val moshi: Moshi,
    private val errorCodeResolver: BelbeDexErrorCodeResolver,
    private val scheduledNotificationsManager: ScheduledNotificationsManager
) : BelbeDexRepository {

    /**
     * Every matched branch replies through result, either inside a service callback or directly;
     * the else branch never touches result.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {

        // Method names that no branch below matches reach the else branch, which is the only way
        // this method returns false.
        val method = BelbeDexMethods.fromString(call.method)
        var handled = true

        when (method) {

            BelbeDexMethods.CMD_ADD_EXCEPTION -> {
                // A missing or non-String url argument becomes an empty string, which is still
                // passed to the service rather than rejected.
                val url = (call.argument<Any>("url") as? String).orEmpty()
                service.addException(url) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            // Errors carry the resolver-mapped code and the SDK message with no
                            // details, then are logged under the plugin tag followed by the
                            // method, for example the tag plus CMD_ADD_EXCEPTION; later branches
                            // repeat this pattern.
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG $method", response.error.message)
                        }
                    }
                }
            }

            BelbeDexMethods.CMD_GET_EXCEPTIONS -> {
                service.getExceptions { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The list is sent as one JSON string, not a native list, so the
                            // receiver must decode it; exceptions "a" and "b" arrive as ["a","b"].
                            val listType = Types.newParameterizedType(
                                List::class.java,
                                String::class.java
                            )
                            val adapter = moshi.adapter<List<String>>(listType)
                            result.success(adapter.toJson(response.response.map { it }))
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG $method", response.error.message)
                        }
                    }
                }
            }

            BelbeDexMethods.CMD_GET_MISSING_PERMISSIONS -> {
                service.getMissingPermissions { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            val listType = Types.newParameterizedType(
                                List::class.java,
                                String::class.java
                            )
                            val adapter = moshi.adapter<List<String>>(listType)
                            // Each missing permission is reduced to its name before encoding, so
                            // three permissions arrive as a JSON array of three name strings.
                            result.success(adapter.toJson(response.response.map { it.name }))
                        }
                        is EvroVioResponse.Error -> {
                            // This error branch replies but writes no log, unlike the others.
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                        }
                    }
                }
            }

            BelbeDexMethods.CMD_IS_AVAILABLE -> {
                // The service value is forwarded unchanged, whereas add, remove, start and stop
                // always reply true on success.
                service.isAvailable { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(response.response)
                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG $method", response.error.message)
                        }
                    }
                }
            }

            BelbeDexMethods.CMD_IS_FEATURE_ON -> {
                service.isFeatureOn { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(response.response)
                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG $method", response.error.message)
                        }
                    }
                }
            }

            BelbeDexMethods.CMD_REMOVE_EXCEPTION -> {
                // Same empty-string fallback as the add command: a missing url still reaches
                // removeException.
                val url = (call.argument<Any>("url") as? String).orEmpty()

                service.removeException(url) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG $method", response.error.message)
                        }
                    }
                }
            }

            BelbeDexMethods.CMD_START -> {
                service.start { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG $method", response.error.message)
                        }
                    }
                }
            }

            BelbeDexMethods.CMD_STOP -> {
                service.stop { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG $method", response.error.message)
                        }
                    }
                }
            }

            // Unlike the service commands, this branch replies right after calling the manager,
            // without waiting for any callback.
            BelbeDexMethods.SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                DebugLogger.i(PLUGIN_TAG,
                    "BelbeDexRepository calling scheduleFeatureActivationNotifications"
                )
                // as? binds tighter than ==, so a null or non-Boolean argument gives false and
                // only an explicit true forces rescheduling.
                val forceRescheduling =
                    call.argument<Any>("forceRescheduling") as? Boolean == true
                // Any value that is not an Int, including a missing one, yields null.
                val daysUntilTrigger = call.argument<Any>("daysUntilTrigger") as? Int

                // With no usable day count nothing is scheduled, yet the call below still reports
                // success; with 3, the manager receives 3 together with the forceRescheduling
                // flag.
                daysUntilTrigger?.let {
                    scheduledNotificationsManager.scheduleFeatureActivationNotifications(
                        it,
                        forceRescheduling
                    )
                }

                result.success(true)
            }

            BelbeDexMethods.CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                DebugLogger.i(PLUGIN_TAG,
                    "BelbeDexRepository calling cancelScheduledFeatureActivationNotifications"
                )
                // Cancelling is requested without reading any argument and is always answered
                // true.
                scheduledNotificationsManager.cancelScheduledFeatureActivationNotifications()
                result.success(true)
            }

            else -> {
                // The false return tells the caller this repository did not handle the call, and
                // result is left unanswered.
                handled = false
            }
        }

        // True means a branch matched, not that the operation succeeded; the actual outcome is
        // delivered through result.
        return handled
    }
}
