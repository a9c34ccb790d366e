/*
 * Bridges Flutter method-channel calls for the anti-theft features to an AntiTheftService. It
 * picks a branch from the method name and reads any argument from the call. It then starts the
 * matching service operation and answers the channel's Result later, from that operation's
 * callback. Every callback turns an EvroVioResponse into one reply: success with a value, or error
 * with a code from errorCodeResolver and the error message, which is also logged. Moshi turns list
 * responses into JSON strings. The two notification branches skip the service and reply at once.
 * Unknown methods return false and leave the Result unanswered.
 */
package com.lantavia.evrovio.antitheft.bridge.repository.commands

import android.app.Activity

import com.lantavia.evrovio.bridge.sdkmodules.model.error.AntiTheftErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AntiTheftRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.AntiTheftMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.PhotoDetails
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

import antitheft.AntiTheftService

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import engagement2.EngagementNotifier

/**
 * Holds no mutable state of its own, so one instance can serve every call. The constructor
 * supplies all four dependencies.
 */
internal class AntiTheftRepositoryImpl(
    private val service: AntiTheftService,
    private val moshi: Moshi,
    private val errorCodeResolver: AntiTheftErrorCodeResolver,
    private val scheduledNotificationsManager: EngagementNotifier
) : AntiTheftRepository {

    /**
     * A true return means this repository has taken the call and will answer result itself, often
     * after returning, from a service callback. A false return means result was not touched, so
     * the caller must answer it some other way. Each handled branch answers result exactly once,
     * through success or error. If a service never calls back, the Dart side gets no reply.
     */
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result, activity: Activity?): Boolean =
        when (AntiTheftMethods.fromString(call.method)) {

            // The service receives the activity exactly as given, possibly null; this branch does
            // not check it.
            AntiTheftMethods.ENABLE_DEVICE_ADMIN -> {
                service.enableDeviceAdmin(activity) { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            // Success replies with a fixed true and ignores any payload in the
                            // response.
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            // The code comes from getCode, resolved by errorCodeResolver. The
                            // message is passed through unchanged and the details argument is
                            // always null.
                            result.error(status.error.getCode(errorCodeResolver) , status.error.message, null)
                            // The log happens after the reply. The tag joins PLUGIN_TAG with the
                            // operation name, so failures can be told apart in the log.
                            DebugLogger.e(PLUGIN_TAG+ " enableDeviceAdmin", status.error.message)
                        }
                    }
                }
                // Returned at once, before the callback has necessarily run. The answer to the
                // Dart caller comes only through result.
                true
            }

            AntiTheftMethods.GET_DEVICE_ADMIN_STATE -> {
                service.getDeviceAdminState { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            // The service's value goes straight to the channel, so it must be a
                            // type the channel codec can encode.
                            result.success(status.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " getDeviceAdminState", status.error.message)
                        }
                    }
                }
                true
            }

            // Unlike the other query branches, this one replies with a JSON string, not a native
            // value.
            AntiTheftMethods.GET_MISSING_PERMISSIONS -> {
                service.getMissingPermissions { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            // A new adapter is built on every success. Types.newParameterizedType
                            // is needed because List<String> cannot be written as a plain class
                            // literal for Moshi.
                            val adapter = moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
                            // Only each element's name is kept. For example, two elements named A
                            // and B become the list [A, B], which is sent as the string ["A","B"];
                            // an empty response sends "[]".
                            val list: List<String> = status.response.map { it.name }
                            result.success(adapter.toJson(list))
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            // This log tag reads getNeededPermissions, not the method name, so
                            // search the logs under that word.
                            DebugLogger.e(PLUGIN_TAG+ " getNeededPermissions", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.IS_DEVICE_LOCK_SCREEN_SET -> {
                service.isDeviceLockScreenSet { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            // The service's value is passed through as-is, as in the other status
                            // queries.
                            result.success(status.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " isDeviceLockScreenSet", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.IS_LOCATE_ENABLED -> {
                service.isLocateEnabled { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(status.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " isLocateEnabled", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.IS_LOCATION_ENABLED -> {
                service.isLocationEnabled { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(status.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " isLocationEnabled", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.IS_LOCK_ENABLED -> {
                service.isLockEnabled { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            // Same pattern as above: the service's value goes straight to the
                            // channel, and failures become an error reply plus a log entry.
                            result.success(status.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " isLockEnabled", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.IS_WIPE_ENABLED -> {
                service.isWipeEnabled { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(status.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " isWipeEnabled", status.error.message)
                        }
                    }
                }
                true
            }

            // The photo capture and photo upload flags each have a query here and a setter branch
            // further down.
            AntiTheftMethods.GET_SNAP_PHOTO_STATUS -> {
                service.getSnapPhotoStatus { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            // Whatever getSnapPhotoStatus produces reaches Dart unchanged.
                            result.success(status.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " getSnapPhotoStatus", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.GET_UPLOAD_PHOTO_STATUS -> {
                service.getUploadPhotoStatus { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(status.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " getUploadPhotoStatus", status.error.message)
                        }
                    }
                }
                true
            }

            // Unlike GET_MISSING_PERMISSIONS, this branch passes the service's value through
            // directly rather than as a JSON list.
            AntiTheftMethods.NEED_PERMISSIONS -> {
                service.needPermissions { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(status.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " needPermissions", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.SAVE_LOCATE_STATE -> {
                // The cast binds before the comparison. A missing argument, null, or a non-Boolean
                // such as "true" or 1 all become false. A call without the flag therefore turns
                // the feature off rather than failing.
                val param = call.argument<Any>("enabled") as? Boolean == true
                service.saveLocateState(param) { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            // The reply is a fixed true once the service reports success; it does
                            // not echo the value that was saved.
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " saveLocateState", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.SAVE_LOCK_STATE -> {
                // Same coercion as the locate flag, so anything except a real Boolean true saves
                // false.
                val param = call.argument<Any>("enabled") as? Boolean == true
                service.saveLockState(param) { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " saveLockState", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.SAVE_WIPE_STATE -> {
                // Same coercion again: leaving out enabled saves false for wipe.
                val param = call.argument<Any>("enabled") as? Boolean == true
                service.saveWipeState(param) { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " saveWipeState", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.SET_SNAP_PHOTO_STATUS -> {
                // A missing or mistyped enabled argument turns photo capture off.
                val param = call.argument<Any>("enabled") as? Boolean == true
                service.setSnapPhotoStatus(param) { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " setSnapPhotoStatus", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.SET_UPLOAD_PHOTO_STATUS -> {
                // A missing or mistyped enabled argument turns photo upload off.
                val param = call.argument<Any>("enabled") as? Boolean == true
                service.setUploadPhotoStatus(param) { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " setUploadPhotoStatus", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.SET_SCREAM_SOUND_FILE_NAME -> {
                // A missing or non-String assetsFileName becomes the empty string. It is still
                // passed to the service, which decides how to treat it.
                val assetsFileName = call.argument<Any>("assetsFileName") as? String ?: ""
                service.setScreamSoundFileName(assetsFileName) { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " setScreamSoundFileName", status.error.message)
                        }
                    }
                }
                true
            }

            // Takes no arguments. Success replies true, as the stop branch does.
            AntiTheftMethods.START_ALERT_SOUND -> {
                service.startAlertSound { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " startAlertSound", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.STOP_ALERT_SOUND -> {
                service.stopAlertSound { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " stopAlertSound", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.DELETE_SAVED_PHOTO -> {
                // A missing or non-String fileName is sent to the service as the empty string. The
                // outcome then depends only on the service's own handling.
                val fileName = call.argument<Any>("fileName") as? String ?: ""
                service.deleteSavedPhoto(fileName) { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " deleteSavedPhoto", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.GET_ALL_SAVED_PHOTOS -> {
                service.getAllSavedPhotos { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            // As with the permissions list, the list is sent as one JSON string.
                            // The moshi instance must be able to adapt PhotoDetails; if it cannot,
                            // adapter() throws inside the callback and no reply is sent.
                            val adapter = moshi.adapter<List<PhotoDetails>>(Types.newParameterizedType(List::class.java, PhotoDetails::class.java))
                            result.success(adapter.toJson(status.response))
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " getAllSavedPhotos", status.error.message)
                        }
                    }
                }
                true
            }

            // Unlike enableDeviceAdmin, this call gets no activity.
            AntiTheftMethods.DISABLE_DEVICE_ADMIN -> {
                service.disableDeviceAdmin { status ->
                    when (status) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(status.error.getCode(errorCodeResolver), status.error.message, null)
                            DebugLogger.e(PLUGIN_TAG+ " disableDeviceAdmin", status.error.message)
                        }
                    }
                }
                true
            }

            AntiTheftMethods.SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                // Logged at info level before anything is done, so the log shows each request even
                // if the call that follows throws.
                DebugLogger.i(PLUGIN_TAG, "AntiTheftRepository calling scheduleFeatureActivationNotifications")
                // This runs synchronously, and the reply is true whatever reschedule does. If
                // reschedule throws, the exception leaves resolveMethodCall before result is
                // answered.
                scheduledNotificationsManager.reschedule()
                // The reply is sent here, before returning, unlike the service branches, which
                // answer from a callback.
                result.success(true)
                true
            }

            AntiTheftMethods.CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                DebugLogger.i(PLUGIN_TAG, "AntiTheftRepository calling cancelScheduledFeatureActivationNotifications")
                // Also synchronous and also unconditionally true; the same reasoning applies as
                // for scheduling.
                scheduledNotificationsManager.cancel()
                result.success(true)
                true
            }

            // NOT_SUPPORTED and any other method not handled here
            else -> false
        }

}
