/*
 * Turns a fixed comma separated list of "dependency;srcDir" entries into a map from dependency
 * coordinate to source directory name. It logs both the raw string and the resulting map.
 */
package com.lantavia.evrovio.datasource.services.dependencies

import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

object SdksDependenciesService {
    fun getSdksDependencies(): Map<String, String> {
        // Comma separated "dependency;srcDir" entries
        val sdksDependenciesWithSrcDir =
            "com.lantavia.sdk:AntitheftSDK;antitheft,com.lantavia.sdk:FentaRelDNSSDK;fentarel,com.lantavia.sdk:AccountPrivacySDK;accountprivacy,com.lantavia.sdk:ZenlaVexSDK;zenlavex,com.lantavia.sdk:ScanSDK-mlEvrovioRelease;scan,com.lantavia.sdk:AppLockSDK;applock,com.lantavia.sdk:AppAnomalySDK;appanomaly,com.lantavia.sdk:BelbeDexSDK;belbedex"
        DebugLogger.i(PLUGIN_TAG, "getSdksDependencies Build Config SDKs dependencies and srcDir mapAsString: $sdksDependenciesWithSrcDir")
        val mapAsString = sdksDependenciesWithSrcDir
        // Each entry is split at ';' into coordinate and directory, and both are trimmed, so
        // "com.lantavia.sdk:ScanSDK-mlEvrovioRelease;scan" maps that coordinate to "scan".
        // associate keeps the last value when a key repeats, and the filter afterwards drops pairs
        // with an empty side.
        val dependenciesMap =
            mapAsString.split(",").map { it.split(";") }.associate { it[0].trim() to it[1].trim() }
                .filter { it.key.isNotEmpty() && it.value.isNotEmpty() }
        DebugLogger.i(PLUGIN_TAG,"getSdksDependencies SDKs active dependencies Map: $dependenciesMap")
        return dependenciesMap
    }
}
