/*
 * The anti-theft commands the bridge calls, over AntiTheftManager, DeviceAdminTracker, SPhotoManager
 * and the device's settings. Every command answers through its callback, at once: Success with
 * the value, or Error with an AntiTheftError, or with MissingConfiguration while the anti-theft
 * module has not been initialised (AntitheftModule.init).
 */
package antitheft

import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.bd.android.shared.permission.PermissionUtils
import com.bd.android.shared.sphoto.SPhotoManager
import com.lantavia.antitheft.sdk.commands.AntiTheftError
import com.lantavia.antitheft.sdk.commands.AntitheftPermission
import com.lantavia.antitheft.sdk.commands.AntitheftSettings
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.PhotoDetails
import com.lantavia.evrovio.sdk.core.wrapFullError
import manager.AntiTheftManager
import manager.DeviceAdminTracker
import java.io.File

object AntiTheftService {

    private val context: Context get() = EvroVioProvider.context

    private inline fun <T> answer(
        callback: (EvroVioResponse<T, AntiTheftError>) -> Unit,
        block: () -> EvroVioResponse<T, AntiTheftError>
    ) {
        val response = if (!AntiTheftManager.isInitialized()) {
            EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.MissingConfiguration)
        } else {
            block()
        }
        response.log()
        callback(response)
    }

    fun enableDeviceAdmin(activity: Activity?, callback: (EvroVioResponse<Unit, AntiTheftError>) -> Unit) =
        answer(callback) {
            if (activity == null) {
                wrapFullError(AntiTheftError.NoActivity)
            } else {
                // The system shows its device admin screen; the admin is active once the user accepts.
                activity.startActivity(
                    Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, DeviceAdminTracker.component(activity))
                )
                EvroVioResponse.Success(Unit)
            }
        }

    fun disableDeviceAdmin(callback: (EvroVioResponse<Unit, AntiTheftError>) -> Unit) =
        answer(callback) {
            if (DeviceAdminTracker.isActive(context)) {
                context.getSystemService(DevicePolicyManager::class.java)
                    .removeActiveAdmin(DeviceAdminTracker.component(context))
                DeviceAdminTracker.onDeviceAdminDisabled()
            }
            EvroVioResponse.Success(Unit)
        }

    fun getDeviceAdminState(callback: (EvroVioResponse<Boolean, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(DeviceAdminTracker.isActive(context)) }

    private fun missingPermissions(): List<AntitheftPermission> =
        AntitheftPermission.entries.filter { permission ->
            if (permission == AntitheftPermission.DEVICE_ADMIN) {
                !DeviceAdminTracker.isActive(context)
            } else {
                permission.keys.any {
                    ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                }
            }
        }

    fun getMissingPermissions(callback: (EvroVioResponse<List<AntitheftPermission>, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(missingPermissions()) }

    /** True while a mandatory permission is missing. */
    fun needPermissions(callback: (EvroVioResponse<Boolean, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(missingPermissions().any { it.isMandatory }) }

    fun isDeviceLockScreenSet(callback: (EvroVioResponse<Boolean, AntiTheftError>) -> Unit) =
        answer(callback) {
            EvroVioResponse.Success(context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true)
        }

    fun isLocationEnabled(callback: (EvroVioResponse<Boolean, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(PermissionUtils.hasLocationServices(context)) }

    fun isLocateEnabled(callback: (EvroVioResponse<Boolean, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(AntiTheftManager.isEnabled(AntiTheftManager.KEY_LOCATE)) }

    fun isLockEnabled(callback: (EvroVioResponse<Boolean, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(AntiTheftManager.isEnabled(AntiTheftManager.KEY_LOCK)) }

    fun isWipeEnabled(callback: (EvroVioResponse<Boolean, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(AntiTheftManager.isEnabled(AntiTheftManager.KEY_WIPE)) }

    fun saveLocateState(enabled: Boolean, callback: (EvroVioResponse<Unit, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(AntiTheftManager.setEnabled(AntiTheftManager.KEY_LOCATE, enabled)) }

    fun saveLockState(enabled: Boolean, callback: (EvroVioResponse<Unit, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(AntiTheftManager.setEnabled(AntiTheftManager.KEY_LOCK, enabled)) }

    fun saveWipeState(enabled: Boolean, callback: (EvroVioResponse<Unit, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(AntiTheftManager.setEnabled(AntiTheftManager.KEY_WIPE, enabled)) }

    fun getSnapPhotoStatus(callback: (EvroVioResponse<Boolean, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(SPhotoManager.getInstance().isEnabled(SPhotoManager.Screen.ANTITHEFT)) }

    fun setSnapPhotoStatus(enabled: Boolean, callback: (EvroVioResponse<Unit, AntiTheftError>) -> Unit) =
        answer(callback) {
            EvroVioResponse.Success(SPhotoManager.getInstance().setEnabled(SPhotoManager.Screen.ANTITHEFT, enabled))
        }

    fun getUploadPhotoStatus(callback: (EvroVioResponse<Boolean, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(AntiTheftManager.isEnabled(AntiTheftManager.KEY_UPLOAD_PHOTO)) }

    fun setUploadPhotoStatus(enabled: Boolean, callback: (EvroVioResponse<Unit, AntiTheftError>) -> Unit) =
        answer(callback) {
            EvroVioResponse.Success(AntiTheftManager.setEnabled(AntiTheftManager.KEY_UPLOAD_PHOTO, enabled))
        }

    fun setScreamSoundFileName(assetsFileName: String, callback: (EvroVioResponse<Unit, AntiTheftError>) -> Unit) =
        answer(callback) {
            if (assetsFileName.isEmpty()) {
                wrapFullError(AntiTheftError.InvalidFileName)
            } else {
                AntitheftSettings.sound = assetsFileName
                EvroVioResponse.Success(Unit)
            }
        }

    fun startAlertSound(callback: (EvroVioResponse<Unit, AntiTheftError>) -> Unit) =
        answer(callback) {
            if (AntiTheftManager.startAlarm()) EvroVioResponse.Success(Unit) else wrapFullError(AntiTheftError.SoundNotPlayed)
        }

    fun stopAlertSound(callback: (EvroVioResponse<Unit, AntiTheftError>) -> Unit) =
        answer(callback) { EvroVioResponse.Success(AntiTheftManager.stopAlarm()) }

    fun getAllSavedPhotos(callback: (EvroVioResponse<List<PhotoDetails>, AntiTheftError>) -> Unit) =
        answer(callback) {
            val photos = AntiTheftManager.photosDir().listFiles()
                ?.filter { it.isFile }
                ?.sortedByDescending { it.lastModified() }
                ?.map { PhotoDetails(it.name, it, it.lastModified(), null, null) }
                ?: emptyList()
            EvroVioResponse.Success(photos)
        }

    fun deleteSavedPhoto(fileName: String, callback: (EvroVioResponse<Unit, AntiTheftError>) -> Unit) =
        answer(callback) {
            val file = File(AntiTheftManager.photosDir(), fileName)
            when {
                fileName.isEmpty() -> wrapFullError(AntiTheftError.InvalidFileName)
                !file.isFile -> wrapFullError(AntiTheftError.PhotoNotFound)
                else -> {
                    file.delete()
                    EvroVioResponse.Success(Unit)
                }
            }
        }
}
