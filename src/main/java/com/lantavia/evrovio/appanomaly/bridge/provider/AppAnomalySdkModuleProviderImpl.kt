/*
 * Supplies the app anomaly SDK module, creating a new AppAnomalyModule on each call regardless of
 * the config passed.
 */
package com.lantavia.evrovio.appanomaly.bridge.provider

import com.lantavia.appanomaly.sdk.commands.AppAnomalyModule
import com.lantavia.evrovio.bridge.sdkmodules.config.AppAnomalySdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.AppAnomalySdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module

class AppAnomalySdkModuleProviderImpl : AppAnomalySdkModuleProvider
{
	override fun getSdkModule(config: AppAnomalySdkModuleConfig): Module
	{

		return AppAnomalyModule()
	}
}
