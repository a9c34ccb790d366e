/*
 * Bridges method-channel calls to an AppLockService. resolveMethodCall maps the method name to an
 * AppLockMethods value, reads that method's arguments from the MethodCall, calls the matching
 * service operation and replies through MethodChannel.Result from inside the service's callback.
 * Each callback gets an EvroVioResponse. A Success is sent back as true, as the raw value, as an
 * enum name or as a JSON string built with the shared Moshi instance. An Error becomes
 * result.error, with a code from getCode and the error's message. Object arguments for Wi-Fi and
 * Bluetooth entries go through extractObjectArgFromMethodCall, which turns a map into a typed
 * model by way of JSON. The class keeps no state beyond its three injected collaborators.
 */
package com.lantavia.evrovio.applock.bridge.repository.commands

import com.lantavia.applock.sdk.commands.AppDetails
import com.lantavia.applock.sdk.commands.BluetoothDevice
import com.lantavia.applock.sdk.commands.LockMode
import com.lantavia.applock.sdk.commands.TrustedWifi
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AppLockErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AppLockRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.AppLockMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.PhotoDetails
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import applock.AppLockService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * All collaborators come in through the constructor. The same Moshi instance decodes incoming
 * object arguments and encodes list results, so both directions share one set of adapters.
 */
internal class AppLockRepositoryImpl(
    private val service: AppLockService,
    private val moshi: Moshi,
    private val errorCodeResolver: AppLockErrorCodeResolver
) : AppLockRepository {

    // Converts a map argument to the given type through its JSON form; null when conversion fails.
    private fun <T> extractObjectArgFromMethodCall(
        methodCall: MethodCall,
        argumentKey: String,
        type: Class<T>
    ) = try {
        ((methodCall.argument<Any?>(argumentKey) as? Map<*, *>)?.let { JSONObject(it) } ?: JSONObject()).let {
            // Logs the intermediate JSON under a tag that includes the argument key, so a failed
            // decode can be matched to the exact payload that was received.
            DebugLogger.i(
                PLUGIN_TAG + " extractObjectArgFromMethodCall $argumentKey",
                it.toString()
            )
            // An absent or non-map argument reaches this line as an empty object "{}", not as
            // null. Whether it then ends as null therefore depends on whether the adapter for the
            // type accepts an empty object or throws.
            moshi.adapter(type).fromJson(it.toString())
        }
    } catch (exc: Exception) {
        // Any exception from building the JSONObject, creating the adapter or parsing is caught
        // here and logged. Callers only ever see null, and each answers with its own not-provided
        // error.
        DebugLogger.e(PLUGIN_TAG, "extractObjectArgFromMethodCall $argumentKey parse error", exc)
        null
    }

    /**
     * Returns true once a branch has taken the call, and false for methods this repository does
     * not serve. For handled methods the reply is sent later from inside the service callback, so
     * true is returned whether or not that callback has run yet. Each callback path calls result
     * exactly once, with either success or error.
     */
    override fun resolveMethodCall(methodCall: MethodCall, result: MethodChannel.Result): Boolean {
        // The method name is mapped only once. Every branch below keys off the resulting enum
        // value, not the raw string.
        val method = AppLockMethods.fromString(methodCall.method)
        // Used as a statement, so it need not be exhaustive. The else branch catches any enum
        // value without a branch of its own and reports it as unhandled.
        when (method) {
            AppLockMethods.IS_PIN_SET -> {
                // Getters like this one pass the response value through unchanged, so its type
                // must be one the channel codec can encode.
                service.isPinSet {
                    when (it) {
                        is EvroVioResponse.Success -> result.success(it.response)
                        is EvroVioResponse.Error -> result.error(
                            getCode(it.error, errorCodeResolver),
                            it.error.message,
                            null
                        )
                    }
                }
            }
            AppLockMethods.SET_PIN -> {
                // A missing or non-string pin becomes the empty string and is still passed to
                // setPin. This branch does no validation of its own.
                service.setPin(methodCall.argument<Any?>("pin") as? String ?: "") {
                    when (it) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            // Error replies have the same shape in every branch: the code comes
                            // from getCode with the resolver, the message comes from the error,
                            // and details are always null. The reply goes out before the log call,
                            // so logging cannot hold it back.
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e(PLUGIN_TAG, "setPin error: ${it.error.message}")
                        }
                    }
                }
            }

            AppLockMethods.LOCK_APP -> {
                // As with the pin, an absent package name is sent as "" instead of being rejected
                // here.
                val pkgName = methodCall.argument<Any?>("packageName") as? String ?: ""
                service.lockApp(pkgName) {
                    when (it) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG lockApp", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.UNLOCK_APP -> {
                // Mirrors LOCK_APP: same "packageName" key, same "" default, and true on success.
                val pkgName = methodCall.argument<Any?>("packageName") as? String ?: ""
                service.unlockApp(pkgName) {
                    when (it) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG unlockApp", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.IS_ANY_APP_LOCKED -> {
                // Takes no argument. The boolean answer from the service is forwarded as is.
                service.isAnyAppLocked {
                    when (it) {
                        is EvroVioResponse.Success -> result.success(it.response)
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG isAnyAppLocked", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_ALL_APPS -> {
                service.getAllApps {
                    // The response is a Set, and it goes back as one JSON string, not as a
                    // structured list, so the receiving side must decode it.
                    // Types.newParameterizedType builds Set<AppDetails> at runtime because the
                    // generic element type is erased, and Moshi needs it to pick the element
                    // adapter.
                    when (it) {
                        is EvroVioResponse.Success -> result.success(
                            moshi.adapter<Set<AppDetails>>(
                                Types.newParameterizedType(
                                    Set::class.java,
                                    AppDetails::class.java
                                )
                            ).toJson(it.response)
                        )
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getAllApps", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SET_LOCK_MODE -> {
                // Logs the whole argument set before parsing, so a rejected lockMode can be traced
                // in the log.
                DebugLogger.e("$PLUGIN_TAG setLockMode arguments", methodCall.arguments.toString())
                // The string must match a LockMode constant name exactly, case included, because
                // valueOf looks up by name. An absent lockMode gives null, which falls through to
                // the "-1" error reply. GET_LOCK_MODE sends back the same name, so a value read
                // there can be passed here unchanged.
                methodCall.argument<String?>("lockMode")?.let {
                    runCatching { LockMode.valueOf(it) }.getOrNull()
                }?.let {
                    service.setLockMode(it) {
                        // Inside this callback, it is the EvroVioResponse, which shadows the
                        // LockMode of the outer let.
                        when (it) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                            }
                            is EvroVioResponse.Error -> {
                                result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                                DebugLogger.e("$PLUGIN_TAG setLockMode", it.error.message)
                            }
                        }
                    }
                } ?: result.error("-1", "Invalid lock mode argument", null)
            }

            AppLockMethods.GET_LOCK_MODE -> {
                service.getLockMode {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            // Sends the enum's name string, not the enum itself, which is the form
                            // SET_LOCK_MODE expects.
                            result.success(it.response.name)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getLockMode", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SET_USE_RANDOM_KEYBOARD_STATUS -> {
                // A missing "enabled" flag, or one sent as a non-boolean such as the string
                // "true", fails the as? Boolean cast and becomes false. The feature is then
                // switched off instead of the call being rejected. Every set…Status and setUse…
                // branch below follows this rule.
                service.setUseRandomKeyboardStatus(methodCall.argument<Any?>("enabled") as? Boolean ?: false) {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG setUseRandomKeyboardStatus", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_USE_RANDOM_KEYBOARD_STATUS -> {
                // Reads the stored flag and forwards the boolean untouched. The pairing with the
                // setter above is the only link between them in this class.
                service.getUseRandomKeyboardStatus {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(it.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getUseRandomKeyboardStatus", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SET_SMART_WIFI_STATUS -> {
                // Same false default as the other toggles: a call without "enabled" turns smart
                // Wi-Fi off.
                service.setSmartWifiStatus(methodCall.argument<Any?>("enabled") as? Boolean ?: false) {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG setSmartWifiStatus", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_SMART_WIFI_STATUS -> {
                // Takes no argument and returns the service's value unchanged.
                service.getSmartWifiStatus {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(it.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getSmartWifiStatus", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.IS_CURRENT_WIFI_TRUSTED -> {
                // Reads no argument, so the service alone decides which network counts as current.
                service.isCurrentWifiTrusted {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(it.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG isCurrentWifiTrusted", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.ADD_CURRENT_WIFI_TRUSTED -> {
                // Needs no argument, unlike ADD_TRUSTED_WIFI, which needs a full network object
                // decoded from the call.
                service.addCurrentWifiTrusted {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG addCurrentWifiTrusted", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.REMOVE_CURRENT_WIFI_TRUSTED -> {
                // Like the add call, this acts on whatever the service treats as the current
                // network, and true is sent on success.
                service.removeCurrentWifiTrusted {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG removeCurrentWifiTrusted", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_CURRENT_WIFI_SSID -> {
                // The SSID value from the service is forwarded as is, with no formatting applied
                // here.
                service.getCurrentWifiSsid {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(it.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getCurrentWifiSsid", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.ADD_TRUSTED_WIFI -> {
                (extractObjectArgFromMethodCall(
                    methodCall,
                    "wifiInfo",
                    TrustedWifi::class.java
                ))?.let { wifi ->
                    service.addTrustedWifi(wifi) {
                        when (it) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                            }
                            is EvroVioResponse.Error -> {
                                result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                                DebugLogger.e("$PLUGIN_TAG addTrustedWifi", it.error.message)
                            }
                        }
                    }
                } ?: run {
                    result.error("wifiNotProvided", "wifi not provided", null)
                    DebugLogger.e("$PLUGIN_TAG addTrustedWifi", "wifi not provided")
                }
            }

            AppLockMethods.REMOVE_TRUSTED_WIFI -> {
                // Both identifiers default to "" when absent, so a call that supplies only one of
                // them still reaches the service.
                val ssid = methodCall.argument<Any?>("ssid") as? String ?: ""
                val bssid = methodCall.argument<Any?>("bssid") as? String ?: ""
                // The service takes the bssid first, then the ssid.
                service.removeTrustedWifi(bssid, ssid) {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG removeTrustedWifi", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_TRUSTED_WIFIS -> {
                service.getTrustedWifis {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            // Trusted networks go back as one JSON array string built from
                            // List<TrustedWifi>. For example, a response with two entries becomes
                            // a string holding a two-element array, and an empty response becomes
                            // "[]".
                            val adapter = moshi.adapter<List<TrustedWifi>>(
                                Types.newParameterizedType(
                                    List::class.java, TrustedWifi::class.java
                                )
                            )
                            val listJson = adapter.toJson(it.response)
                            result.success(listJson)
                            DebugLogger.i("$PLUGIN_TAG getTrustedWifis listJson", adapter.toString())
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getTrustedWifis", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.ADD_TRUSTED_BLUETOOTH_DEVICE -> {
                (extractObjectArgFromMethodCall(
                    methodCall,
                    "device",
                    BluetoothDevice::class.java
                ))?.let { device ->
                    service.addTrustedBluetoothDevice(device) {
                        when (it) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                            }
                            is EvroVioResponse.Error -> {
                                result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                                DebugLogger.e("$PLUGIN_TAG addTrustedBluetoothDevice", it.error.message)
                            }
                        }
                    }
                } ?: run {
                    result.error("deviceNotProvided", "device not provided", null)
                    DebugLogger.e("$PLUGIN_TAG addTrustedBluetoothDevice", "device not provided")
                }
            }

            AppLockMethods.GET_BLUETOOTH_DEVICES -> {
                service.getBluetoothDevices {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            // Devices are encoded the same way as trusted networks: one JSON array
                            // string, built with a parameterized List type because the element
                            // type is erased at runtime.
                            val adapter = moshi.adapter<List<BluetoothDevice>>(
                                Types.newParameterizedType(
                                    List::class.java, BluetoothDevice::class.java
                                )
                            )
                            val listJson = adapter.toJson(it.response)
                            result.success(listJson)
                            DebugLogger.i("$PLUGIN_TAG getBluetoothDevices listJson", adapter.toString())
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getBluetoothDevices", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_SMART_BLUETOOTH_STATUS -> {
                // Takes no argument and returns the flag unchanged.
                service.getSmartBluetoothStatus {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(it.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getSmartBluetoothStatus", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.REMOVE_TRUSTED_BLUETOOTH_DEVICE -> {
                (extractObjectArgFromMethodCall(
                    methodCall,
                    "device",
                    BluetoothDevice::class.java
                ))?.let { identifier ->
                    service.removeTrustedBluetoothDevice(identifier) {
                        when (it) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                            }
                            is EvroVioResponse.Error -> {
                                result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                                DebugLogger.e("$PLUGIN_TAG removeTrustedBluetoothDevice", it.error.message)
                            }
                        }
                    }
                } ?: run {
                    result.error("deviceNotProvided", "device not provided", null)
                    DebugLogger.e("$PLUGIN_TAG removeTrustedBluetoothDevice", "device not provided")
                }
            }

            AppLockMethods.SET_SMART_BLUETOOTH_STATUS -> {
                // Follows the toggle rule: a missing or non-boolean "enabled" becomes false.
                service.setSmartBluetoothStatus(methodCall.argument<Any?>("enabled") as? Boolean ?: false) {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG setSmartBluetoothStatus", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SET_SNAP_PHOTO_STATUS -> {
                // Same false default as the other toggles when "enabled" is absent or not a
                // boolean.
                service.setSnapPhotoStatus(methodCall.argument<Any?>("enabled") as? Boolean ?: false) {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e(PLUGIN_TAG, "setSnapPhotoStatus error: ${it.error.message}")
                        }
                    }
                }
            }

            AppLockMethods.GET_ALL_SAVED_PHOTOS -> {
                service.getAllSavedPhotos {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            // Photo details go back as a JSON array string built from
                            // List<PhotoDetails>. An empty list yields "[]".
                            val adapter =
                                moshi.adapter<List<PhotoDetails>>(
                                    Types.newParameterizedType(
                                        List::class.java,
                                        PhotoDetails::class.java
                                    )
                                )
                            result.success(adapter.toJson(it.response))
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getAllSavedPhotos", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.DELETE_SAVED_PHOTO -> {
                // The file name defaults to "" when absent and is passed to deleteSavedPhoto
                // unchanged.
                service.deleteSavedPhoto(methodCall.argument<Any?>("fileName") as? String ?: "") {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG deleteSavedPhoto", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SET_USE_BIOMETRICS -> {
                // The callback parameter is named response instead of it. Otherwise the reply
                // logic matches the other toggles, including the false default.
                service.setUseBiometrics(methodCall.argument<Any?>("enabled") as? Boolean ?: false) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error, errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG setUseBiometrics", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_USE_BIOMETRICS -> {
                // Forwards the stored biometrics flag unchanged and uses the same error shape as
                // every other branch.
                service.getUseBiometrics { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(response.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error, errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG getUseBiometrics", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SET_UPLOAD_PHOTO_STATUS -> {
                // Same toggle rule: an absent or non-boolean "enabled" sends false to the service.
                service.setUploadPhotoStatus(methodCall.argument<Any?>("enabled") as? Boolean ?: false) {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG setUploadPhotoStatus", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_UPLOAD_PHOTO_STATUS -> {
                // Returns the service's value unchanged.
                service.getUploadPhotoStatus {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(it.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getUploadPhotoStatus", it.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_SNAP_PHOTO_STATUS -> {
                service.getSnapPhotoStatus {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(it.response)
                        }
                        is EvroVioResponse.Error -> {
                            // Unlike most branches, a failure here is only replied to, not logged.
                            // The same holds for GET_MISSING_PERMISSIONS.
                            result.error(getCode(it.error, errorCodeResolver), it.error.message, null)
                        }
                    }
                }
            }

            AppLockMethods.NOT_SUPPORTED -> {
                // Returning here skips the final return true. The caller is told the method was
                // not handled, and this repository sends no reply on result.
                return false
            }
            AppLockMethods.GET_MISSING_PERMISSIONS -> {
                service.getMissingPermissions {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            val permsAsString =
                                it.response.map { it.name }
                            val adapter = moshi.adapter<List<String>>(
                                Types.newParameterizedType(
                                    List::class.java, String::class.java
                                )
                            )
                            result.success(adapter.toJson(permsAsString))
                        }
                        is EvroVioResponse.Error -> {
                            result.error(getCode(it.error,errorCodeResolver),it.error.message, null)
                        }
                    }
                }
            }
            else -> return false
        }
        // Reached by every handled branch, including SET_LOCK_MODE after it has already replied
        // with the "-1" error.
        return true
    }
}
