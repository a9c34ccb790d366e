/*
 * Builds the class name of a feature SDK's internal Koin module provider from a source-directory
 * type, then loads that provider's module list by reflection, so there is no compile-time link to
 * the feature module. Any failure along the way gives an empty list instead of an exception.
 */
package com.lantavia.evrovio.di.util

import com.lantavia.evrovio.model.dependencies.SrcDirDependencyType
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import org.koin.core.module.Module as KoinModule

private const val commonSdksKoinModulesProviderClassName = "InternalKoinModules"
private const val commonSdksKoinModulesProviderMethodName = "getKoinModules"

fun getFeatureSdkModuleInternalKoinModules(
  srcDirDependencyType: SrcDirDependencyType,
): List<KoinModule> {
  // The provider class is looked up under the feature package named by srcDirName, in its
  // bridge.di subpackage.
  val featureSdkClassName = "com.lantavia.evrovio.${srcDirDependencyType.srcDirName}"
  val koinModulesProviderClassName =
    "$featureSdkClassName.bridge.di.$commonSdksKoinModulesProviderClassName"
  DebugLogger.i(
    PLUGIN_TAG,
    "Init Koin - getFeatureSdkModuleInternalKoinModules classNameForSrcType: $koinModulesProviderClassName",
  )
  return loadKoinModulesListByReflection(
    className = koinModulesProviderClassName,
    methodName = commonSdksKoinModulesProviderMethodName,
  )
}

private fun loadKoinModulesListByReflection(className: String, methodName: String): List<KoinModule> {
  return try {
    // getMethod finds only a public no-argument method, and invoke(null) works only if it is
    // static; a missing class, a missing method or an instance method all throw and end in the
    // catch branch.
    val clazz = Class.forName(className)
    (clazz.getMethod(methodName).invoke(null))?.let {
      // A null result and a non-list result both become an empty list.
      if (it is List<*>) {
        it as List<KoinModule>
      } else {
        null
      }
    } ?: emptyList()
  } catch (e: Exception) {
    DebugLogger.w(
      PLUGIN_TAG,
      "Init Koin - loadKoinModulesListByReflection for className: $className and method: $methodName failed: $e",
    )
    emptyList<KoinModule>()
  }
}
