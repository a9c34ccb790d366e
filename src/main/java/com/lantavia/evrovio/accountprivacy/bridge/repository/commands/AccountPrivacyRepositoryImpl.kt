/*
 * Serves Flutter method-channel calls for account privacy. The call's method name is mapped to an
 * AccountPrivacyMethods value, and the named arguments are read with defaults. The matching
 * AccountPrivacyManager operation runs, and its callback answers the channel result. A success
 * replies true, or a JSON string built with Moshi. A failure replies with a code from getCode,
 * using the injected resolver, plus the error message. Calls that are not handled return false,
 * and no reply is sent for them.
 */
package com.lantavia.evrovio.accountprivacy.bridge.repository.commands

import app.privacy.AccountPrivacyManager
import app.privacy.AccountPrivacyManager.describeLeak
import com.lantavia.accountprivacy.sdk.commands.Leak
import com.lantavia.accountprivacy.sdk.commands.ListResponse
import com.lantavia.evrovio.accountprivacy.internal.model.OPAccountPrivacyPeriodicCheck
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AccountPrivacyErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AccountPrivacyRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.AccountPrivacyMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * The moshi instance must be able to adapt OPAccountPrivacyPeriodicCheck, Leak and ListResponse,
 * because all three are looked up from it per call.
 */
internal class AccountPrivacyRepositoryImpl(
    private val service: AccountPrivacyManager,
    private val moshi: Moshi,
    private val errorCodeResolver: AccountPrivacyErrorCodeResolver,
) : AccountPrivacyRepository {

    /**
     * Returning true only means the call was dispatched. The reply usually arrives later, from a
     * service callback. Each outcome path calls result exactly once, either success or error.
     */
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        // *************************** Parameters ***************************
        val emailParam = "email"
        // These keys must match the argument names the Dart side puts in the call.
        val codeParam = "code"
        val leakParam = "leak"
        val shouldCheckTimeLimitParam = "shouldCheckTimeLimit"
        val statusParam = "status"
        val daysParam = "days"

        // A NOT_SUPPORTED value stops here with false. The else branch also returns false for any
        // value not listed, so only the ten handled methods reach true.
        val method = AccountPrivacyMethods.fromString(call.method)

        // Method not handled by this repository
        if (method == AccountPrivacyMethods.NOT_SUPPORTED) {
            return false
        }

        when (method) {
            AccountPrivacyMethods.ADD_ACCOUNT -> {
                // A missing or non-string email becomes "" and is still passed to the service.
                val email = call.argument<Any>(emailParam) as? String ?: ""
                service.addAccount(email) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            // The error code comes from getCode with the resolver, so account
                            // privacy errors can surface as their mapped type. The message is sent
                            // as the error message, and details are always null.
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e(PLUGIN_TAG + " addAccount", response.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.CHECK_AP_ANDROID -> {
                // If the flag is absent or not a Boolean, it defaults to false.
                val shouldCheckTimeLimit = call.argument<Any>(shouldCheckTimeLimitParam) as? Boolean ?: false
                service.checkAccounts(shouldCheckTimeLimit) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e(PLUGIN_TAG + " checkAPAndroid", response.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.GET_PERIODIC_CHECK -> {
                service.getPeriodicCheck { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            val resp = response.response

                            // Status and interval are copied into the plugin's own model. This way
                            // the JSON sent to Dart has that model's shape, not the shape of the
                            // service's response type.
                            val periodicCheck = OPAccountPrivacyPeriodicCheck(
                                resp.status,
                                resp.interval
                            )

                            // The reply is a JSON string, not a map, so the Dart side has to
                            // decode it.
                            val periodicCheckJson = moshi.adapter(
                                OPAccountPrivacyPeriodicCheck::class.java
                            ).toJson(periodicCheck)

                            result.success(periodicCheckJson)
                            DebugLogger.i(PLUGIN_TAG + " getPeriodicCheck json: ", periodicCheckJson.toString())
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e(PLUGIN_TAG + " getPeriodicCheck error: ", response.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.SET_PERIODIC_CHECK -> {
                // A missing status means false. days stays null when absent or not an Int. For
                // example, 7 sent from Dart arrives as an Int, but a value too large for 32 bits
                // arrives as a Long and becomes null here.
                val status = call.argument<Any>(statusParam) as? Boolean ?: false
                val days = call.argument<Any>(daysParam) as? Int

                service.setPeriodicCheck(status, days) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e(PLUGIN_TAG + " setPeriodicCheck", response.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.SOLVE_LEAK -> {
                // The try covers both building the JSON and the Moshi parse. A map that cannot be
                // serialized, or JSON the Leak adapter rejects, becomes null instead of throwing
                // out of the handler.
                val leak = try {
                    // An absent or non-map argument becomes an empty map, that is "{}". Whether
                    // that parses depends on the Leak adapter.
                    val leakJson = JSONObject(call.argument<Any>(leakParam) as? Map<*, *> ?: mapOf<Any, Any>())

                    DebugLogger.i(
                        PLUGIN_TAG + " solveLeak leakJson",
                        leakJson.toString()
                    )

                    val leakAdapter = moshi.adapter(Leak::class.java)
                    // fromJson can also return null. Both a null result and a caught exception
                    // lead to the "-1" reply below.
                    leakAdapter.fromJson(leakJson.toString())
                } catch (e: Exception) {
                    DebugLogger.e(PLUGIN_TAG + " solveLeak ", "leak parse error", e)
                    null
                }

                if (leak != null) {
                    DebugLogger.i(
                        PLUGIN_TAG + " solveLeak parsed leak object",
                        leak.describeLeak()
                    )

                    service.solveLeak(leak) { response ->
                        when (response) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                            }

                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(errorCodeResolver),
                                    response.error.message,
                                    null
                                )
                                DebugLogger.e(PLUGIN_TAG + " solveLeak", response.error.message)
                            }
                        }
                    }
                } else {
                    // "-1" is a fixed local code and is not produced by the resolver. This reply
                    // is sent right away, before the method returns true.
                    result.error(
                        "-1",
                        "solveLeak Invalid Leak",
                        null
                    )
                    DebugLogger.e(PLUGIN_TAG + " solveLeak", "solveLeak Invalid Leak")
                }
            }

            AccountPrivacyMethods.UNSOLVE_LEAK -> {
                // Parsing works the same way as in SOLVE_LEAK. An empty, malformed or unparseable
                // leak ends in the "-1" reply.
                val leak = try {
                    val leakJson = JSONObject(call.argument<Any>(leakParam) as? Map<*, *> ?: mapOf<Any, Any>())

                    DebugLogger.i(
                        PLUGIN_TAG + " unsolve leakJson",
                        leakJson.toString()
                    )

                    val leakAdapter = moshi.adapter(Leak::class.java)
                    leakAdapter.fromJson(leakJson.toString())
                } catch (e: Exception) {
                    DebugLogger.e(PLUGIN_TAG + " unsolve ", "leak parse error", e)
                    null
                }

                if (leak != null) {
                    DebugLogger.i(
                        PLUGIN_TAG + " unsolve parsed leak object",
                        leak.describeLeak()
                    )

                    // This is the same success and error handling as solveLeak, but it calls
                    // unsolveLeak on the service.
                    service.unsolveLeak(leak) { response ->
                        when (response) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                            }

                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(errorCodeResolver),
                                    response.error.message,
                                    null
                                )
                                DebugLogger.e(PLUGIN_TAG + " unsolve", response.error.message)
                            }
                        }
                    }
                } else {
                    result.error(
                        "-1",
                        "unsolve Invalid Leak",
                        null
                    )
                    DebugLogger.e(PLUGIN_TAG + " unsolve", "solveLeak Invalid Leak")
                }
            }

            AccountPrivacyMethods.LIST_AP_ANDROID -> {
                service.listAccounts { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The whole ListResponse is serialized as is, and Dart receives it as
                            // a JSON string.
                            val listJson = moshi.adapter(
                                ListResponse::class.java
                            ).toJson(response.response)
                            result.success(listJson)
                            DebugLogger.i(PLUGIN_TAG + " listAPAndroid listJson", listJson.toString())
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e(PLUGIN_TAG + " listAPAndroid", response.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.REMOVE_ACCOUNT -> {
                // As in ADD_ACCOUNT, a missing email becomes "" and still reaches the service.
                val email = call.argument<Any>(emailParam) as? String ?: ""
                service.removeAccount(email) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e(PLUGIN_TAG + " removeAccount", response.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.RESEND_VALIDATION -> {
                // Resending takes only the email. A missing value is sent as "".
                val email = call.argument<Any>(emailParam) as? String ?: ""
                service.resendValidation(email) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e(PLUGIN_TAG + " resendValidation", response.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.VALIDATE_ACCOUNT -> {
                // Email and code are each read on their own. Either one defaults to "" when it is
                // absent or not a String.
                val email = call.argument<Any>(emailParam) as? String ?: ""
                val code = call.argument<Any>(codeParam) as? String ?: ""
                service.validateAccount(email, code) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e(PLUGIN_TAG + " validateAccount", response.error.message)
                        }
                    }
                }
            }

            else -> return false
        }
        // Reached for every handled method. The channel answer may still be pending when this
        // returns.
        return true
    }
}
