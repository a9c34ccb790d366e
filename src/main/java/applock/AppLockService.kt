/*
 * The app lock commands. Settings live in the SDK's preferences ("applock_sdk"): the PIN (as its
 * SHA-256), the locked packages, the lock mode, the switches (random keyboard, smart Wi-Fi, smart
 * Bluetooth, snap photo, upload photo, biometrics) and the trusted networks and devices (JSON).
 * Locking the first app starts the polling service (through PollingStartingWorker); unlocking the
 * last one stops it. Locking needs the subscription's app lock feature (EvroVioSettings), else it
 * answers NoSubscription. Every command answers through its callback.
 */
package applock

import android.Manifest
import android.app.AppOpsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.bd.android.shared.accessibility.BdAccessibilityService
import com.lantavia.applock.sdk.commands.AppDetails
import com.lantavia.applock.sdk.commands.AppLockError
import com.lantavia.applock.sdk.commands.AppLockPermission
import com.lantavia.applock.sdk.commands.BluetoothDevice
import com.lantavia.applock.sdk.commands.LockMode
import com.lantavia.applock.sdk.commands.TrustedWifi
import com.lantavia.applock.sdk.commands.WiFiBand
import com.lantavia.applock.sdk.commands._appLockModule
import com.lantavia.applock.sdk.internal.PollingService
import com.lantavia.applock.sdk.internal.PollingStartingWorker
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.ServerError
import com.lantavia.evrovio.sdk.core.PhotoDetails
import com.lantavia.evrovio.sdk.core.wrapFullError
import com.lantavia.evrovio.util.resolveAppNameByPackage
import org.json.JSONArray
import org.json.JSONObject
import valriro.AppFilter
import java.io.File
import java.security.MessageDigest

object AppLockService {

    private const val PREFS = "applock_sdk"
    private const val PHOTOS_DIR = "applock_photos"

    private val context: Context
        get() = EvroVioProvider.context

    private fun prefs(): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun flag(key: String, default: Boolean = false) = prefs().getBoolean(key, default)

    private fun setFlag(key: String, enabled: Boolean, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        prefs().edit().putBoolean(key, enabled).apply()
        callback(EvroVioResponse.Success(Unit))
    }

    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---- PIN ----

    fun isPinSet(callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
        callback(EvroVioResponse.Success(prefs().contains("pin")))
    }

    fun setPin(pin: String, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        if (pin.isEmpty() || !pin.all { it.isDigit() }) {
            callback(wrapFullError(AppLockError.InvalidPin))
            return
        }
        prefs().edit().putString("pin", hash(pin)).apply()
        callback(EvroVioResponse.Success(Unit))
    }

    /** True when a PIN is set and [pin] is it. */
    fun checkPin(pin: String): Boolean = prefs().getString("pin", null)?.let { it == hash(pin) } ?: false

    // ---- locked apps ----

    fun lockedPackages(): Set<String> = prefs().getStringSet("locked_apps", emptySet()) ?: emptySet()

    fun isLocked(packageName: String): Boolean = lockedPackages().contains(packageName)

    fun lockApp(packageName: String, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        if (packageName.isEmpty()) {
            callback(wrapFullError(AppLockError.InvalidPackageName))
            return
        }
        if (!prefs().contains("pin")) {
            callback(wrapFullError(AppLockError.PinNotSet))
            return
        }
        if (!EvroVioSettings.getAppLockState()) {
            callback(EvroVioResponse.Error<AppLockError>(EvroVioResponseError.Server(ServerError.NoSubscription)).also { it.log() })
            return
        }
        editLocked { it.add(packageName) }
        startPolling()
        callback(EvroVioResponse.Success(Unit))
    }

    fun unlockApp(packageName: String, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        if (packageName.isEmpty()) {
            callback(wrapFullError(AppLockError.InvalidPackageName))
            return
        }
        editLocked { it.remove(packageName) }
        if (lockedPackages().isEmpty()) {
            context.stopService(Intent(context, PollingService::class.java))
        }
        callback(EvroVioResponse.Success(Unit))
    }

    private fun editLocked(change: (MutableSet<String>) -> Unit) {
        synchronized(this) {
            val set = HashSet(lockedPackages())
            change(set)
            prefs().edit().putStringSet("locked_apps", set).apply()
        }
    }

    fun isAnyAppLocked(callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
        callback(EvroVioResponse.Success(lockedPackages().isNotEmpty()))
    }

    fun getAllApps(callback: (EvroVioResponse<Set<AppDetails>, AppLockError>) -> Unit) {
        val filter = AppFilter.getInstance()
        filter.load(context)
        val locked = lockedPackages()
        val apps = filter.packages()
            .map { AppDetails(it, resolveAppNameByPackage(context, it), locked.contains(it)) }
            .sortedBy { it.appName.lowercase() }
        callback(EvroVioResponse.Success(LinkedHashSet(apps)))
    }

    /** Starts the polling service through its worker, with the start action. */
    fun startPolling() {
        val data = Data.Builder().putString("intent_action_field", PollingService.ACTION_START).build()
        WorkManager.getInstance(context).enqueue(
            OneTimeWorkRequest.Builder(PollingStartingWorker::class.java).setInputData(data).build()
        )
    }

    // ---- lock mode and switches ----

    fun lockMode(): LockMode = LockMode.valueOf(prefs().getString("lock_mode", LockMode.EVERYTIME.name)!!)

    fun setLockMode(mode: LockMode, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        prefs().edit().putString("lock_mode", mode.name).apply()
        callback(EvroVioResponse.Success(Unit))
    }

    fun getLockMode(callback: (EvroVioResponse<LockMode, AppLockError>) -> Unit) {
        callback(EvroVioResponse.Success(lockMode()))
    }

    fun useRandomKeyboard(): Boolean = flag("random_keyboard")

    fun setUseRandomKeyboardStatus(enabled: Boolean, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) =
        setFlag("random_keyboard", enabled, callback)

    fun getUseRandomKeyboardStatus(callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit) =
        callback(EvroVioResponse.Success(useRandomKeyboard()))

    fun setSmartWifiStatus(enabled: Boolean, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) =
        setFlag("smart_wifi", enabled, callback)

    fun getSmartWifiStatus(callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit) =
        callback(EvroVioResponse.Success(flag("smart_wifi")))

    fun setSmartBluetoothStatus(enabled: Boolean, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) =
        setFlag("smart_bluetooth", enabled, callback)

    fun getSmartBluetoothStatus(callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit) =
        callback(EvroVioResponse.Success(flag("smart_bluetooth")))

    fun snapPhotoEnabled(): Boolean = flag("snap_photo")

    fun setSnapPhotoStatus(enabled: Boolean, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) =
        setFlag("snap_photo", enabled, callback)

    fun getSnapPhotoStatus(callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit) =
        callback(EvroVioResponse.Success(snapPhotoEnabled()))

    fun setUploadPhotoStatus(enabled: Boolean, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) =
        setFlag("upload_photo", enabled, callback)

    fun getUploadPhotoStatus(callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit) =
        callback(EvroVioResponse.Success(flag("upload_photo")))

    fun useBiometrics(): Boolean = flag("biometrics")

    fun setUseBiometrics(enabled: Boolean, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) =
        setFlag("biometrics", enabled, callback)

    fun getUseBiometrics(callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit) =
        callback(EvroVioResponse.Success(useBiometrics()))

    // ---- trusted Wi-Fi ----

    @Suppress("DEPRECATION")
    private fun currentWifi(): TrustedWifi? {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        val info = wifi.connectionInfo ?: return null
        val bssid = info.bssid ?: return null
        if (info.networkId == -1) return null
        val band = when (info.frequency) {
            in 2400..2500 -> WiFiBand.WIFI_BAND_24_GHZ
            in 4900..5900 -> WiFiBand.WIFI_BAND_5_GHZ
            in 5925..7125 -> WiFiBand.WIFI_BAND_6_GHZ
            in 57000..71000 -> WiFiBand.WIFI_BAND_60_GHZ
            else -> WiFiBand.UNSPECIFIED
        }
        return TrustedWifi(info.ssid?.removeSurrounding("\"") ?: "", bssid, band)
    }

    private fun trustedWifis(): List<TrustedWifi> {
        val array = JSONArray(prefs().getString("trusted_wifis", "[]"))
        return (0 until array.length()).map { array.getJSONObject(it) }.map {
            TrustedWifi(it.getString("ssid"), it.getString("bssid"), WiFiBand.valueOf(it.optString("band", WiFiBand.UNSPECIFIED.name)))
        }
    }

    private fun saveTrustedWifis(list: List<TrustedWifi>) {
        val array = JSONArray()
        list.forEach { array.put(JSONObject().put("ssid", it.ssid).put("bssid", it.bssid).put("band", it.band.name)) }
        prefs().edit().putString("trusted_wifis", array.toString()).apply()
    }

    private fun isTrusted(wifi: TrustedWifi?): Boolean =
        wifi != null && trustedWifis().any { it.bssid == wifi.bssid && it.ssid == wifi.ssid }

    fun isCurrentWifiTrusted(callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
        callback(EvroVioResponse.Success(isTrusted(currentWifi())))
    }

    fun addCurrentWifiTrusted(callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        val wifi = currentWifi()
        if (wifi == null) {
            callback(wrapFullError(AppLockError.NoWifiConnection))
            return
        }
        addTrustedWifi(wifi, callback)
    }

    fun removeCurrentWifiTrusted(callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        val wifi = currentWifi()
        if (wifi == null) {
            callback(wrapFullError(AppLockError.NoWifiConnection))
            return
        }
        removeTrustedWifi(wifi.bssid, wifi.ssid, callback)
    }

    fun getCurrentWifiSsid(callback: (EvroVioResponse<String, AppLockError>) -> Unit) {
        val wifi = currentWifi()
        if (wifi == null) {
            callback(wrapFullError(AppLockError.NoWifiConnection))
            return
        }
        callback(EvroVioResponse.Success(wifi.ssid))
    }

    fun addTrustedWifi(wifi: TrustedWifi, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        synchronized(this) {
            val list = trustedWifis().filterNot { it.bssid == wifi.bssid && it.ssid == wifi.ssid }
            saveTrustedWifis(list + wifi)
        }
        callback(EvroVioResponse.Success(Unit))
    }

    fun removeTrustedWifi(bssid: String, ssid: String, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        synchronized(this) {
            saveTrustedWifis(trustedWifis().filterNot { it.bssid == bssid && it.ssid == ssid })
        }
        callback(EvroVioResponse.Success(Unit))
    }

    fun getTrustedWifis(callback: (EvroVioResponse<List<TrustedWifi>, AppLockError>) -> Unit) {
        callback(EvroVioResponse.Success(trustedWifis()))
    }

    // ---- trusted Bluetooth devices ----

    /** Addresses of the devices whose link is up, kept by PollingService from ACL broadcasts. */
    val connectedBluetooth: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    private fun trustedBluetooth(): Set<String> = prefs().getStringSet("trusted_bluetooth", emptySet()) ?: emptySet()

    private fun editTrustedBluetooth(change: (MutableSet<String>) -> Unit) {
        synchronized(this) {
            val set = HashSet(trustedBluetooth())
            change(set)
            prefs().edit().putStringSet("trusted_bluetooth", set).apply()
        }
    }

    fun addTrustedBluetoothDevice(device: BluetoothDevice, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        editTrustedBluetooth { it.add(device.address) }
        callback(EvroVioResponse.Success(Unit))
    }

    fun removeTrustedBluetoothDevice(device: BluetoothDevice, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        editTrustedBluetooth { it.remove(device.address) }
        callback(EvroVioResponse.Success(Unit))
    }

    @Suppress("MissingPermission")
    fun getBluetoothDevices(callback: (EvroVioResponse<List<BluetoothDevice>, AppLockError>) -> Unit) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val trusted = trustedBluetooth()
        val devices = try {
            adapter?.bondedDevices?.map { BluetoothDevice(it.name, it.address, trusted.contains(it.address)) } ?: emptyList()
        } catch (e: SecurityException) {
            emptyList()
        }
        callback(EvroVioResponse.Success(devices))
    }

    /**
     * True when Smart Unlock lets locked apps open without the lock screen: smart Wi-Fi on and the
     * current network trusted, or smart Bluetooth on and a trusted device connected.
     */
    fun isInTrustedEnvironment(): Boolean {
        if (flag("smart_wifi") && isTrusted(currentWifi())) return true
        return flag("smart_bluetooth") && connectedBluetooth.any { trustedBluetooth().contains(it) }
    }

    // ---- intruder photos ----

    fun photosDir(): File = File(context.filesDir, PHOTOS_DIR)

    fun maxPhotos(): Int = _appLockModule?.maxPhotos ?: 3

    fun getAllSavedPhotos(callback: (EvroVioResponse<List<PhotoDetails>, AppLockError>) -> Unit) {
        val files = photosDir().listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() } ?: emptyList()
        // Only the newest maxPhotos are kept; older ones are deleted here.
        files.drop(maxPhotos()).forEach { it.delete() }
        callback(EvroVioResponse.Success(files.take(maxPhotos()).map { PhotoDetails(it.name, it, it.lastModified()) }))
    }

    fun deleteSavedPhoto(fileName: String, callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
        val file = File(photosDir(), fileName)
        if (fileName.isEmpty() || file.parentFile != photosDir() || !file.delete()) {
            callback(wrapFullError(AppLockError.InvalidFileName))
            return
        }
        callback(EvroVioResponse.Success(Unit))
    }

    // ---- permissions ----

    fun getMissingPermissions(callback: (EvroVioResponse<List<AppLockPermission>, AppLockError>) -> Unit) {
        val missing = ArrayList<AppLockPermission>()
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val usageMode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
        if (usageMode != AppOpsManager.MODE_ALLOWED && !BdAccessibilityService.isAccessibilitySettingsOn(context)) {
            missing.add(AppLockPermission.USAGE_ACCESS)
        }
        if (!Settings.canDrawOverlays(context)) {
            missing.add(AppLockPermission.DRAW_OVER_OTHER_APPS)
        }
        if (snapPhotoEnabled() && !granted(Manifest.permission.CAMERA)) {
            missing.add(AppLockPermission.CAMERA)
        }
        if (flag("smart_wifi") && !granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            missing.add(AppLockPermission.LOCATION_FOREGROUND)
        }
        callback(EvroVioResponse.Success(missing))
    }

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
