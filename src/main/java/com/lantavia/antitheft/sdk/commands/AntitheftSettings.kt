/*
 * Process-wide mutable settings, written by AntitheftModule.init and static for Java callers.
 */
package com.lantavia.antitheft.sdk.commands

object AntitheftSettings {
    @JvmStatic
    var sound: String? = null
    @JvmStatic
    var maxPhotos: Int = 3
}
