/*
 * The anti-theft state and actions behind AntiTheftService and the remote commands. initialize
 * binds it to the SDK context; the user's switches (locate, lock, wipe, photo upload) are kept in
 * shared preferences. Locate on starts the location service through AntitheftServiceWorker, off
 * stops it. lock and wipe go through the device admin and run only while it is active. The alarm
 * plays the scream sound file from the assets (AntitheftSettings.sound) or, without one, the
 * device's alarm sound, looping until stopped. Snapped photos are kept in one folder.
 */
package manager

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.lantavia.antitheft.sdk.commands.AntitheftSettings
import com.lantavia.antitheft.sdk.service.AntiTheftService
import com.lantavia.antitheft.sdk.service.AntitheftServiceWorker
import logging.Logger
import java.io.File

object AntiTheftManager {
    private const val TAG = "AntiTheftManager"
    private const val PREFS = "antitheft"
    const val KEY_LOCATE = "locate_enabled"
    const val KEY_LOCK = "lock_enabled"
    const val KEY_WIPE = "wipe_enabled"
    const val KEY_UPLOAD_PHOTO = "upload_photo_enabled"

    private var context: Context? = null
    private var player: MediaPlayer? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    fun isInitialized(): Boolean = context != null

    private fun requireContext(): Context =
        context ?: throw IllegalStateException("AntiTheftManager not initialized")

    private val prefs get() = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(key: String): Boolean = prefs.getBoolean(key, false)

    fun setEnabled(key: String, enabled: Boolean) {
        prefs.edit().putBoolean(key, enabled).apply()
        if (key == KEY_LOCATE) {
            if (enabled) startLocate() else stopLocate()
        }
    }

    fun startLocate() {
        val ctx = requireContext()
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "AntitheftServiceWorker",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(AntitheftServiceWorker::class.java).build()
        )
    }

    fun stopLocate() {
        val ctx = requireContext()
        ctx.stopService(Intent(ctx, AntiTheftService::class.java))
    }

    private fun devicePolicyManager(): DevicePolicyManager =
        requireContext().getSystemService(DevicePolicyManager::class.java)

    /** Locks the screen now; false when the device admin is not active. */
    fun lock(): Boolean {
        if (!DeviceAdminTracker.isActive(requireContext())) return false
        devicePolicyManager().lockNow()
        return true
    }

    /** Wipes the device; false when the device admin is not active. */
    fun wipe(): Boolean {
        if (!DeviceAdminTracker.isActive(requireContext())) return false
        devicePolicyManager().wipeData(0)
        return true
    }

    @Synchronized
    fun startAlarm(): Boolean {
        if (player != null) return true
        val ctx = requireContext()
        return try {
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            )
            val sound = AntitheftSettings.sound
            if (!sound.isNullOrEmpty()) {
                ctx.assets.openFd(sound).use { mediaPlayer.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            } else {
                mediaPlayer.setDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            }
            mediaPlayer.isLooping = true
            mediaPlayer.prepare()
            mediaPlayer.start()
            player = mediaPlayer
            true
        } catch (e: Exception) {
            Logger.w(TAG, "Alarm sound failed: ${e.message}")
            false
        }
    }

    @Synchronized
    fun stopAlarm() {
        player?.let {
            if (it.isPlaying) it.stop()
            it.release()
        }
        player = null
    }

    fun photosDir(): File = File(requireContext().filesDir, "antitheft_photos")
}
