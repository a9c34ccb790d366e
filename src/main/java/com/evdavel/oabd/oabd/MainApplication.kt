/*
 * The app's Application. In the main process it starts the Evrovio dependency graph and SDKs with
 * this build's sensitive config, then the password manager's Koin graph and its SecurePass settings, then the process-wide
 * objects of the detection code. The web-protection tunnel process (:bd.wp.tunnel) starts none
 * of them.
 */
package com.evdavel.oabd.oabd

import android.app.Application
import app.koin.KoinBootstrap
import app.securepass.init.SecurePassInitializer
import com.lantavia.evrovio.datasource.services.commands.KarmaService
import com.lantavia.evrovio.application.EvrovioInitManager
import com.lantavia.evrovio.model.app_config.SensitiveAppConfig
import startup.AppInitializer

open class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        if (EvrovioInitManager.isTunnelProcess(this)) {
            return
        }
        EvrovioInitManager().initRootDependenciesAndEvrovioSdks(
            this,
            SensitiveAppConfig(firebaseId = getString(R.string.firebaseId), clientId = getString(R.string.clientId))
        )
        // EvrovioInitManager has started Koin, so this loads the password manager's modules into it.
        KoinBootstrap.start(this)
        // Configures the password manager's AuthConfig (its vault calls go to the loginServer setting) and
        // hands its analytics events to Karma.
        SecurePassInitializer().initialize(this, "super_app_secured_storage", getString(R.string.app_name),
            apiBaseUrl = getString(R.string.loginServer)) { name, _, extra, flag ->
            @Suppress("UNCHECKED_CAST")
            KarmaService.trackEvent(name, extra?.filterValues { it != null } as Map<String, Any>?, flag); true
        }
        AppInitializer.initialize(this)
    }
}
