/*
 * Suspending helper that uploads the file at path.element under "apk-reaper" via BelreroManager,
 * passing source and params re-wrapped from their JSON string.
 */
package com.lantavia.scanner

import app.belrero.BelreroManager
import kotlin.jvm.internal.Ref
import json.JsonObjectWrapper
import org.json.JSONObject

internal suspend fun uploadResponseCoroutine(path: Ref.ObjectRef<String>, source: JsonObjectWrapper, params: JSONObject) =
    BelreroManager.uploadFile(
        "apk-reaper",
        path.element,
        source,
        JsonObjectWrapper(
            params.toString()
        )
    )
