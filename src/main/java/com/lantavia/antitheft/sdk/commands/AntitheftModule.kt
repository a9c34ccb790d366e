/*
 * Copies the constructor values, three photos and no sound by default, into AntitheftSettings
 * during init, then registers the commands module listener.
 */
package com.lantavia.antitheft.sdk.commands

import com.lantavia.evrovio.sdk.core.Module

class AntitheftModule(
    private val maxPhotos: Int = 3,
    private val sound: String? = null
) : Module {

    override fun init() {
        AntitheftSettings.maxPhotos = maxPhotos
        AntitheftSettings.sound = sound
        CommandsHandlerImpl.registerModulesListener()
    }
}
