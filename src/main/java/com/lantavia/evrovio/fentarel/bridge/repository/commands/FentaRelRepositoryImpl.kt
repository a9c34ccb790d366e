/*
 * Routes Flutter method-channel calls for web protection to a WebProtectionService and sends the
 * service's asynchronous replies back over the channel. resolveMethodCall turns the method name
 * into a FentaRelMethods value, pulls loosely typed arguments out of the call with safe casts
 * and defaults, and starts exactly one service call. Each callback then answers the
 * MethodChannel.Result: on success with a plain value, a toString() form or a Moshi-encoded JSON
 * string, and on error with a code from getCode and errorCodeResolver plus the error message.
 * Moshi is also used the other way round, to parse incoming whitelist entries. Returning false
 * means the method is not handled here.
 */
package com.lantavia.evrovio.fentarel.bridge.repository.commands

import android.app.Activity
import com.lantavia.evrovio.bridge.sdkmodules.model.error.FentaRelErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.FentaRelRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.FentaRelMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.webprotectiondns.sdk.commands.PauseStatus
import com.lantavia.webprotectiondns.sdk.commands.WhitelistedDomain
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import service.WebProtectionService

/**
 * Holds no mutable state of its own; the service, the Moshi instance and the error resolver come
 * in through the constructor and are shared by every call handled.
 */
internal class FentaRelRepositoryImpl constructor(
    private val service: WebProtectionService,
    private val moshi: Moshi,
    private val errorCodeResolver: FentaRelErrorCodeResolver
) : FentaRelRepository {

    /**
     * The unchecked casts are the `as? List<String>` checks: only the list itself is checked at
     * runtime, so a list holding non-String elements passes the cast and fails only when an
     * element is used as a String.
     */
    @Suppress("UNCHECKED_CAST")
    override fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?
    ): Boolean {
        val methods = FentaRelMethods.fromString(call.method)
        // Names that FentaRelMethods does not recognise come back as NOT_SUPPORTED, and the
        // method returns before touching result, so nothing is answered from here for them.
        if (methods == FentaRelMethods.NOT_SUPPORTED) {
            return false
        }

        // Every branch only starts a service call and falls through to `return true`. The channel
        // reply is sent later from the callback, and each callback path answers result once, with
        // either success or error.
        when (methods) {
            // On success, the name of the returned tunnel status goes to Dart as a string rather
            // than the status object itself.
            FentaRelMethods.GET_WEB_PROTECTION_STATUS_ANDROID ->
                service.getTunnelStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(response.response.name)
                        is EvroVioResponse.Error -> result.error(
                            getCode(response.error, errorCodeResolver),
                            response.error.message,
                            null
                        )
                    }
                }
            FentaRelMethods.START_WEB_PROTECTION ->
                service.startFentaRel { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> result.error(
                            getCode(response.error, errorCodeResolver),
                            response.error.message,
                            null
                        )
                    }
                }
            FentaRelMethods.STOP_WEB_PROTECTION ->
                service.stopFentaRel { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> result.error(
                            getCode(response.error, errorCodeResolver),
                            response.error.message,
                            null
                        )
                    }
                }
            // A successful call can still report false. Dart gets true only when the returned
            // status equals PauseStatus.PAUSED, and false for any other status.
            FentaRelMethods.PAUSE_WEB_PROTECTION ->
                service.pauseFentaRel { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(response.response == PauseStatus.PAUSED)
                        is EvroVioResponse.Error -> result.error(
                            getCode(response.error, errorCodeResolver),
                            response.error.message,
                            null
                        )
                    }
                }
            // A missing or non-Int count becomes 0. The dates are passed as null when absent or
            // not strings, unlike GET_SCAN_REPORT below, which substitutes empty strings.
            FentaRelMethods.GET_THREATS ->
                service.getThreats(
                    call.argument<Any>("count") as? Int ?: 0,
                    call.argument<Any>("fromDate") as? String,
                    call.argument<Any>("toDate") as? String
                ) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(
                            response.response.toString()
                        )
                        is EvroVioResponse.Error -> result.error(
                            getCode(response.error, errorCodeResolver),
                            response.error.message,
                            null
                        )
                    }
                }
            // Both dates fall back to "" when missing or not strings. The report is sent back as
            // response.toString(), so its format is whatever that string form of the returned
            // object is.
            FentaRelMethods.GET_SCAN_REPORT ->
                service.getScanReport(
                    call.argument<Any>("fromDate") as? String ?: "",
                    call.argument<Any>("toDate") as? String ?: ""
                ) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(
                            response.response.toString()
                        )
                        is EvroVioResponse.Error -> result.error(
                            getCode(response.error, errorCodeResolver),
                            response.error.message,
                            null
                        )
                    }
                }
            // Missing arguments become "" for date and 0 for limit. For example, a call carrying
            // only a date string is sent to the service with limit 0.
            FentaRelMethods.GET_TOP_CATEGORIES ->
                service.getTopCategories(
                    call.argument<Any>("date") as? String ?: "",
                    call.argument<Any>("limit") as? Int ?: 0
                ) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(
                            response.response.toString()
                        )
                        is EvroVioResponse.Error -> result.error(
                            getCode(response.error, errorCodeResolver),
                            response.error.message,
                            null
                        )
                    }
                }
            FentaRelMethods.ADD_WHITELIST_DOMAINS -> {
                // A missing or non-list "domains" argument gives an empty list, so the service is
                // still called with an empty set rather than an error being returned.
                val domainList =
                    call.argument<Any>("domains") as? List<String> ?: listOf()

                // Each entry is a JSON-encoded WhitelistedDomain; unparsable entries are skipped
                service.addWhitelistDomains(
                    domainList.mapNotNull {
                        // A new adapter is requested from Moshi for every element. A JSON `null`
                        // entry parses to null and is dropped by mapNotNull, and toSet then
                        // collapses entries that are equal under WhitelistedDomain's equality.
                        moshi.adapter(WhitelistedDomain::class.java).fromJson(it)
                    }.toSet()
                ) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error ->
                            result.error(
                                getCode(response.error, errorCodeResolver),
                                response.error.message,
                                null
                            )
                    }
                }
            }
            // Types.newParameterizedType is needed because List<WhitelistedDomain> loses its
            // element type at runtime. Without it, Moshi could not pick the element adapter for
            // the list.
            FentaRelMethods.GET_WHITELIST_DOMAINS ->
                service.getWhitelistDomains { response ->
                    when (response) {
                        is EvroVioResponse.Success ->
                            result.success(
                                moshi.adapter<List<WhitelistedDomain>>(
                                    Types.newParameterizedType(
                                        List::class.java,
                                        WhitelistedDomain::class.java
                                    )
                                ).toJson(
                                    response.response.map {
                                        // Each item is rebuilt from just its domain and timeout,
                                        // so the JSON sent to Dart carries only those two values.
                                        // For example, three returned items encode as a JSON array
                                        // of three objects.
                                        WhitelistedDomain(
                                            it.domain,
                                            it.timeout
                                        )
                                    }
                                )
                            )
                        is EvroVioResponse.Error ->
                            result.error(
                                getCode(response.error, errorCodeResolver),
                                response.error.message,
                                null
                            )
                    }
                }
            // Unlike ADD_WHITELIST_DOMAINS, removal takes plain domain strings, not JSON entries.
            // Duplicates collapse in toSet, so ["a.com", "a.com"] reaches the service as a single
            // domain.
            FentaRelMethods.REMOVE_WHITELIST_DOMAINS -> {
                service.removeWhitelistDomains(
                    (call.argument<Any>("domains") as? List<String> ?: listOf()).toSet()
                ) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error ->
                            result.error(
                                getCode(response.error, errorCodeResolver),
                                response.error.message,
                                null
                            )
                    }
                }
            }
            FentaRelMethods.REQUEST_VPN_PERMISSION -> {
                // The service call needs an Activity. When none is attached, the result is
                // success(false) rather than an error, so Dart sees a plain false with no error
                // code.
                if (activity == null) {
                    DebugLogger.i("$PLUGIN_TAG $methods", "$methods no activity available")
                    result.success(false)
                } else {
                    service.requestVpnPermission(activity) { response ->
                        when (response) {
                            is EvroVioResponse.Success -> {
                                // The success log is written only after the result has been
                                // delivered, so it never delays the reply to Dart.
                                result.success(true)
                                DebugLogger.i("$PLUGIN_TAG $methods", "$methods successful")
                            }
                            is EvroVioResponse.Error ->
                                result.error(
                                    getCode(response.error, errorCodeResolver),
                                    response.error.message,
                                    null
                                ).apply { DebugLogger.e("$PLUGIN_TAG $methods", response.error.message) }
                        }
                    }
                }
            }
            // The service's value is passed to result.success unchanged, with no JSON step. The
            // `.apply` after result.error only adds logging once the error has been sent.
            FentaRelMethods.CHECK_PROFILE_INSTALLED ->
                service.checkProfileInstalled { response ->
                    when (response) {
                        is EvroVioResponse.Success ->
                            result.success(response.response)
                        is EvroVioResponse.Error ->
                            result.error(
                                getCode(response.error, errorCodeResolver),
                                response.error.message,
                                null
                            ).apply { DebugLogger.e("$PLUGIN_TAG $methods", response.error.message) }
                    }
                }
            FentaRelMethods.ADD_EXCLUDED_APPS -> {
                // Package names are taken as-is and deduplicated by toSet. A missing or non-list
                // argument means an empty set is sent to the service.
                val packageNames = call.argument<Any>("packageNames") as? List<String> ?: listOf()

                service.addExcludedApps(packageNames.toSet()) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                            DebugLogger.i("$PLUGIN_TAG $methods", "$methods successful")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error, errorCodeResolver),
                                response.error.message,
                                null
                            )
                            // The error is logged after result.error, in the same way as the other
                            // branches that log.
                            DebugLogger.e("$PLUGIN_TAG $methods", response.error.message)
                        }
                    }
                }
            }
            FentaRelMethods.REMOVE_EXCLUDED_APPS -> {
                // This reads the same "packageNames" argument with the same defaults as
                // ADD_EXCLUDED_APPS, so both calls accept identical payloads from Dart.
                val packageNames = call.argument<Any>("packageNames") as? List<String> ?: listOf()

                service.removeExcludedApps(packageNames.toSet()) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                            DebugLogger.i("$PLUGIN_TAG $methods", "$methods successful")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error, errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG $methods", response.error.message)
                        }
                    }
                }
            }
            FentaRelMethods.GET_EXCLUDED_APPS -> {
                service.getExcludedApps { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The returned collection is copied into a List with map and encoded
                            // as a JSON array of strings. For example, two excluded packages
                            // become `["com.example.a","com.example.b"]`.
                            val excludedAppsJson = moshi.adapter<List<String>>(
                                Types.newParameterizedType(
                                    List::class.java,
                                    String::class.java
                                )
                            ).toJson(
                                response.response.map { it }
                            )
                            result.success(excludedAppsJson)
                            // The full JSON string is logged, so the log line grows with the
                            // number of excluded apps.
                            DebugLogger.i("$PLUGIN_TAG $methods", "excludedAppsJson: $excludedAppsJson")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error, errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG $methods", response.error.message)
                        }
                    }
                }
            }
            else -> return false
        }

        // true only means the method was recognised and a service call was started. The actual
        // outcome reaches Dart later through result.
        return true
    }
}
