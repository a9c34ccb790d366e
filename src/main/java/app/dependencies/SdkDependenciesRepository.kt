/*
 * Which feature SDKs this build holds, read once from the build's dependency list: each entry's
 * source directory names its SdkDependencyType. An SDK in the list is available and enabled;
 * the others are not.
 */
package app.dependencies

import com.lantavia.evrovio.datasource.services.dependencies.SdksDependenciesService
import com.lantavia.evrovio.model.dependencies.SdkDependencyType
import com.lantavia.evrovio.model.dependencies.SrcDirDependencyType

class SdkDependenciesRepository(sdksDependenciesService: SdksDependenciesService) {

    val dependencies: Map<SdkDependencyType, Boolean> =
        sdksDependenciesService.getSdksDependencies().values.mapNotNull { srcDir ->
            SrcDirDependencyType.entries.firstOrNull { it.srcDirName == srcDir }
        }.associate { SdkDependencyType.valueOf(it.name) to true }

    fun hasDependency(type: SdkDependencyType): Boolean = dependencies.containsKey(type)

    fun isEnabled(type: SdkDependencyType): Boolean = dependencies[type] == true

    fun isSdkAvailable(type: SdkDependencyType): Boolean = isEnabled(type)
}
