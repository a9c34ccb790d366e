/*
 * Threat-removal event carrying an optional deleted file path or app package to uninstall, plus an
 * app-anomaly exception flag.
 */
package com.lantavia.evrovio.model

import com.lantavia.evrovio.sdk.core.Events
import com.squareup.moshi.Json

/**
 * The exception flag defaults to false but may still be null.
 */
internal data class OPAppThreatRemovalEvent(
    @Json(name = "deleted_file_path")
    val deletedFilePath: String? = null,

    @Json(name = "app_package_to_be_uninstalled")
    val appPackageToBeUninstalled: String? = null,

    @Json(name = "is_from_app_anomaly_add_to_exception")
    val isFromAppAnomalyAddToException: Boolean? = false,
) : Events()
