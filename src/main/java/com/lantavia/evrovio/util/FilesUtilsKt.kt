/*
 * Provides file helpers that never throw: deleting a path returns false on any problem, and
 * reading an asset logs the error and returns null.
 */
@file:JvmName("FilesUtilsKt")

package com.lantavia.evrovio.util

import android.content.Context
import java.io.File

/**
 * Returns true only when the file existed and delete() succeeded. A missing path, a failed delete
 * or any thrown exception all give false.
 */
fun deleteFile(filePath: String): Boolean {
  try {
    val file = File(filePath)
    if (file.exists()) {
      return file.delete()
    }
    return false
  } catch (e: Exception) {
    return false
  }
}

/**
 * Reads a text file from the app assets, or returns null if it cannot be read.
 */
fun openAsset(fileName: String, context: Context): String? {
  return try {
    // use closes the reader after reading, even if readText throws. The whole asset is loaded into
    // one string.
    context.assets.open(fileName)
      .bufferedReader()
      .use { it.readText() }
  } catch (e: Exception) {
    DebugLogger.e("$PLUGIN_TAG FileUtils", "openAsset error $e")
    null
  }
}
