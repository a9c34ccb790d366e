/*
 * A photo snapped by a module (anti-theft on a failed device unlock, app lock on a failed app
 * unlock): its file, the time it was taken and, for app lock, the app being unlocked.
 */
package com.lantavia.evrovio.sdk.core

import java.io.File

data class PhotoDetails(
    val fileName: String,
    val file: File,
    val time: Long,
    val appName: String? = null,
    val packageName: String? = null
)
