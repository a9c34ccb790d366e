/*
 * Routes Flutter method-channel calls for app anomaly commands to AppAnomalyService and answers
 * each one through the channel Result. The method name is parsed first, and unsupported names
 * return false. Each command passes a callback that replies with true, a Boolean, or a JSON string
 * of names. On error, the callback replies with a code from errorCodeResolver plus the message,
 * and in most branches also logs it.
 */
package com.lantavia.evrovio.appanomaly.bridge.repository.commands

import appanomaly.AppAnomalyService
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AppAnomalyErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AppAnomalyRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.AppAnomalyMethods.*
import com.lantavia.evrovio.model.method.commands.AppAnomalyMethods.Companion.fromString
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AppAnomalyRepositoryImpl(
	private val service: AppAnomalyService,
	private val moshi: Moshi,
	private val errorCodeResolver: AppAnomalyErrorCodeResolver
) : AppAnomalyRepository
{

	/**
	 * Method call handler handling AppAnomaly methods
	 */
	override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean
	{
		// fromString yields NOT_SUPPORTED for names it doesn't know. Returning false here leaves
		// the Result untouched.
		val method = fromString(call.method)
		if (method == NOT_SUPPORTED)
		{
			return false
		}

		when (method)
		{

			CMD_ADD_EXCEPTION ->
			{
				// A missing or non-string packageName becomes an empty string, which is passed to
				// the service as is.
				service.addException((call.argument<Any>("packageName") as? String) ?: "")
				{
					when (it)
					{
						is EvroVioResponse.Success -> result.success(true)
						is EvroVioResponse.Error ->
						{
							// The code comes from getCode with errorCodeResolver and the message
							// from the error itself. No details object is sent.
							result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
							DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
						}

					}
				}
			}
			CMD_REMOVE_EXCEPTION ->
			{
				service.removeException((call.argument<Any>("packageName") as? String) ?: "")
				{
					when (it)
					{
						is EvroVioResponse.Success -> result.success(true)
						is EvroVioResponse.Error ->
						{
							result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
							DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
						}

					}
				}

			}
			CMD_GET_EXCEPTIONS ->
			{
				service.getExceptions {
					when (it)
					{
						is EvroVioResponse.Success ->
						{
							// The list is sent as a JSON array string, e.g. ["com.a","com.b"], not
							// as a native list, so the Dart side must decode it.
							val adapter = moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
							result.success(adapter.toJson(it.response.map { it1 -> it1 }))

						}
						is EvroVioResponse.Error ->
						{
							result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
							DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
						}
					}
				}
			}
			CMD_GET_MISSING_PERMISSIONS ->
			{
				service.getMissingPermissions {
					when (it)
					{
						is EvroVioResponse.Success ->
						{
							val adapter = moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
							// Only each permission's name goes into the array, so two missing
							// permissions become a two-element string array.
							result.success(adapter.toJson(it.response.map { permission -> permission.name }))
						}
						is EvroVioResponse.Error -> result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
					}
				}
			}
			CMD_IS_AVAILABLE ->
			{
				service.isAvailable {
					when (it)
					{
						is EvroVioResponse.Success -> result.success(it.response)
						is EvroVioResponse.Error ->
						{
							result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
							DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
						}

					}
				}
			}
			CMD_IS_FEATURE_ON ->
			{
				service.isFeatureOn {
					when (it)
					{
						is EvroVioResponse.Success -> result.success(it.response)
						is EvroVioResponse.Error ->
						{
							result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
							DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
						}

					}
				}
			}
			CMD_ENABLE ->
			{
				service.enable{
					when (it)
					{
						is EvroVioResponse.Success -> result.success(true)
						is EvroVioResponse.Error ->
						{
							result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
							DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
						}

					}
				}
			}
			CMD_DISABLE ->
			{
				service.disable {

					when (it)
					{
						is EvroVioResponse.Success -> result.success(true)
						is EvroVioResponse.Error ->
						{
							result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
							DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
						}

					}
				}

			}

			else ->
			{
				// This should never happen
				return false
			}
		}

		// True only means the call was claimed. The actual reply is delivered through result when
		// the service callback runs.
		return true
	}

}
