/*
 * Runs the ZenlaVex side of the EvroVio SDK and handles its commands. ZenlaVexModule.init first
 * calls registerModuleListener and then initialize. After that, the listener reacts to changes in
 * the "scam_alert" feature by starting or stopping SensorsController. Each command goes through
 * sendZenlaVexCommand to a handler that reads or writes ScanStatusStore, logs an EvroVioResponse
 * and invokes the command callback. The sensors are then refreshed. EvroVioSettings.zenlaVexState,
 * ScanStatusStore and SensorsController make up the state shared across these paths.
 */
package com.lantavia.zenlavex.sdk.commands

import app.alert.ZenlaVexApi
import android.content.Context
import android.content.pm.PackageManager
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ModulesManager
import app.consent.Feature
import app.consent.FeatureState
import app.consent.FeatureStateBuilder
import java.util.ArrayList
import scan.ScanStatusStore
import scan.SensorsController

object CommandsHandlerImpl : CommandsHandler {
    /**
     * Becomes true only in registerModuleListener, and no shown code resets it.
     */
    var isModuleInitialized = false
        private set

    private val moduleListener: ModulesManager.ModuleListener =
        object : ModulesManager.ModuleListener {
            override fun eventReceived(o: Any) {
                super.eventReceived(o)
            }

            override fun onPushAuthoritiesChanged(s: String) {
                super.onPushAuthoritiesChanged(s)
            }

            override fun onFeaturesUpdated(features: Set<String>) {
                // Acts only when the feature flips: with a stored false and a set that contains
                // "scam_alert", this is true and the enable branch runs. A repeat of the same set
                // does nothing.
                val featureSettingsChanged =
                    features.contains("scam_alert") != EvroVioSettings.getZenlaVexState()
                if (featureSettingsChanged) {
                    val context: Context = EvroVioProvider.context.getApplicationContext()
                    val enabled = features.contains("scam_alert")
                    EvroVioSettings.setZenlaVexState(enabled)
                    if (enabled) {
                        // When the legacy path is active, the scan service is restarted and the
                        // listener is re-registered instead of running
                        // SensorsController.initialize again. The same split appears in
                        // initialize.
                        if (ZenlaVexApi.isActiveLegacy()) {
                            refreshSensors()
                        } else {
                            SensorsController.initialize(context)
                        }
                        SensorsController.start()
                    } else {
                        disableFeaturesInSDK()
                    }
                    // Runs after both enabling and disabling, so SensorsController always sees the
                    // new setting.
                    SensorsController.updateState(context)
                }
            }

            // On dispose, scanning stops, both protections are registered as disabled, and the
            // scan status store is released.
            override fun dispose() {
                disableFeaturesInSDK()
                ScanStatusStore.release()
            }

            override fun getModuleState(): ModuleState {
                return zenlaVexState
            }
        }

    /**
     * Stops the sensors first, then registers a feature state with SMS and notification protection
     * both disabled.
     */
    private fun disableFeaturesInSDK() {
        SensorsController.stop()
        val builder: FeatureStateBuilder = FeatureStateBuilder()
            .setFeatureState(Feature.SMS_PROTECTION, FeatureState.DISABLED)
            .setFeatureState(Feature.NOTIFICATION_PROTECTION, FeatureState.DISABLED)

        ZenlaVexApi.registerListener(EvroVioProvider.context, builder)
    }

    /**
     * Sends the getMissingPermissions command.
     */
    override fun sendGetMissingPermissionsCommand(cmd: SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS) {
        // The context may be null. getMissingPermissions then returns an empty list, and the
        // response is still a Success.
        val context: Context? = EvroVioProvider.context
        val missing = getMissingPermissions(context)
        val code: EvroVioResponse<List<ZenlaVexPermission>, ZenlaVexError> =
            EvroVioResponse.Success(missing)

        cmd.log(code)
        cmd.callback.invoke(code)
    }

    /**
     * A general permission entry is added at most once, and only if some missing key contains the
     * entry's name and the app declares that key. For example, a missing
     * "android.permission.READ_SMS" that is declared in the manifest adds SMS. After that, the
     * special permission ids are mapped, and ids with no mapping are skipped.
     */
    private fun getMissingPermissions(context: Context?): List<ZenlaVexPermission> {
        val missing: MutableList<ZenlaVexPermission> = ArrayList()
        if (context == null) {
            return missing
        }
        val permissionsSet = ZenlaVexApi.getSetAsArray(context)
        // check general permissions
        for (permission in ZenlaVexPermission.entries) {
            for (key in permissionsSet) {
                // permission.toString() is the enum constant name, such as "SMS", so this is a
                // substring match against full permission names.
                if (key.contains(permission.toString()) && isPermissionDeclared(context, key)) {
                    missing.add(permission)
                    break
                }
            }
        }

        // check the special permissions

        val specialPermissionIds = ZenlaVexApi.getHashIds(context)
        for (id in specialPermissionIds) {
            val specialPermissions = getSpecialPermissionsMapping(id)
            if (specialPermissions != null) {
                missing.add(specialPermissions)
            }
        }
        return missing
    }

    /**
     * Maps a special permission id to its ZenlaVexPermission.
     */
    private fun getSpecialPermissionsMapping(id: Int): ZenlaVexPermission? {
        // Only id 0 has a mapping; every other id yields null and is dropped by the caller.
        return when (id) {
            0 -> ZenlaVexPermission.NOTIFICATION_ACCESS
            else -> null
        }
    }

    /**
     * Checks if the permission is declared in the app manifest.
     */
    private fun isPermissionDeclared(context: Context?, permission: String): Boolean {
        // Looks through the permissions this app's own package requests. If the package is not
        // found, it returns false.
        if (context == null) {
            return false
        }
        try {
            val pm = context.getPackageManager()
            val packageName: String = context.getPackageName()
            val pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            // requestedPermissions is null when the package requests no permissions, so this check
            // keeps the loop from running on null.
            if (pkgInfo.requestedPermissions != null) {
                for (requested in pkgInfo.requestedPermissions) {
                    if (requested == permission) {
                        return true
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // ignore
        }
        return false
    }

    /**
     * Enable/disable SMS scanning.
     */
    override fun sendSetSmsScanStatus(cmd: SCAM_ALERT.CMD_SET_SMS_SCAN_STATUS) {
        // Stores the requested flag and always answers Success; no check is made on whether
        // scanning can actually run.
        val desiredState = cmd.status
        ScanStatusStore.setSmsScanEnabled(desiredState)

        val code: EvroVioResponse<Unit, ZenlaVexError> = EvroVioResponse.Success(Unit)
        cmd.log(code)
        cmd.callback.invoke(code)
    }

    /**
     * Enable/disable notification scanning.
     */
    override fun sendSetNotificationScanStatus(cmd: SCAM_ALERT.CMD_SET_NOTIFICATION_SCAN_STATUS) {
        val desiredState = cmd.status
        ScanStatusStore.setNotificationScanEnabled(desiredState)

        val code: EvroVioResponse<Unit, ZenlaVexError> = EvroVioResponse.Success(Unit)
        cmd.log(code)
        cmd.callback.invoke(code)
    }

    /**
     * Returns whether notification scanning is active.
     */
    override fun sendGetNotificationScanStatus(cmd: SCAM_ALERT.CMD_GET_NOTIFICATION_SCAN_STATUS) {
        // Reads the stored flag, which is not necessarily the live state of the scanner.
        val status: Boolean = ScanStatusStore.isNotificationScanEnabled()
        val code: EvroVioResponse<Boolean, ZenlaVexError> = EvroVioResponse.Success(status)
        cmd.log(code)
        cmd.callback.invoke(code)
    }

    /**
     * Returns whether SMS scanning is active.
     */
    override fun sendGetSmsScanStatus(cmd: SCAM_ALERT.CMD_GET_SMS_SCAN_STATUS) {
        val status = ScanStatusStore.isSmsScanEnabled()
        val resp: EvroVioResponse<Boolean, ZenlaVexError> = EvroVioResponse.Success(status)
        cmd.log(resp)
        cmd.callback.invoke(resp)
    }

    /**
     * Checks if the module is available.
     */
    override fun sendIsAvailableCommand(cmd: SCAM_ALERT.CMD_IS_AVAILABLE) {
        // Whatever SensorsController reports, including an error response, is logged and passed on
        // unchanged.
        val availableResponse: EvroVioResponse<Boolean, ZenlaVexError> = SensorsController.isAvailable()
        cmd.log(availableResponse)

        cmd.callback.invoke(availableResponse)
    }

    /**
     * Shorthand method that redirects inputted commands to the corresponding handlers
     */
    override fun sendZenlaVexCommand(cmd: SCAM_ALERT<*>) {
        // A command type not listed here gets no callback, but refreshSensors still runs.
        if (cmd is SCAM_ALERT.CMD_IS_AVAILABLE) {
            sendIsAvailableCommand(cmd)
        } else if (cmd is SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS) {
            sendGetMissingPermissionsCommand(cmd)
        } else if (cmd is SCAM_ALERT.CMD_SET_SMS_SCAN_STATUS) {
            sendSetSmsScanStatus(cmd)
        } else if (cmd is SCAM_ALERT.CMD_GET_SMS_SCAN_STATUS) {
            sendGetSmsScanStatus(cmd)
        } else if (cmd is SCAM_ALERT.CMD_SET_NOTIFICATION_SCAN_STATUS) {
            sendSetNotificationScanStatus(cmd)
        } else if (cmd is SCAM_ALERT.CMD_GET_NOTIFICATION_SCAN_STATUS) {
            sendGetNotificationScanStatus(cmd)
        }
        // Runs after every command, getters included, so ScanStatusStore changes reach the scan
        // service right away.
        refreshSensors()
    }

    /**
     * Restarts the scan service and re-applies the current feature states.
     */
    private fun refreshSensors() {
        // Restarts the scan service, then registers the feature states that SensorsController
        // builds from the current settings.
        val context = EvroVioProvider.context
        ZenlaVexApi.startScanService(context)
        ZenlaVexApi.registerListener(context, SensorsController.buildFeatureStates())
    }

    fun registerModuleListener() {
        ModulesManager.registerListener(moduleListener)
        this.isModuleInitialized = true
    }

    /**
     * refreshState marks each permission true when it is not missing. For example, a missing list
     * of [SMS] gives SMS=false and NOTIFICATION_ACCESS=true. It also copies both scan flags into
     * configurationSettings under fixed keys.
     */
    val zenlaVexState: ModuleState = object : ModuleState("ZenlaVex", "6.2.160") {
        public override fun refreshState() {
            val missing = getMissingPermissions(EvroVioProvider.context)
            for (permission in ZenlaVexPermission.entries) {
                val state = !missing.contains(permission)
                permissionStates.put(permission, state)
            }
            val store: ScanStatusStore = ScanStatusStore
            configurationSettings.put(
                "sms_scan_status",
                ConfigValue.BooleanValue(store.isSmsScanEnabled())
            )

            configurationSettings.put(
                "notification_scan_status",
                ConfigValue.BooleanValue(store.isNotificationScanEnabled())
            )
        }
    }

    /**
     * Sensors are initialized here only when the legacy path is not active, the same condition
     * used in the feature listener.
     */
    fun initialize() {
        val context: Context = EvroVioProvider.context.getApplicationContext()
        if (!ZenlaVexApi.isActiveLegacy()) {
            SensorsController.initialize(context)
        }
    }
}
