package applock

import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.evdavel.oabd.oabd.MainActivity
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.waitFor
import com.lantavia.applock.sdk.commands.LockMode
import com.lantavia.applock.sdk.internal.PollingService
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import io.flutter.plugin.common.BinaryMessenger
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import applock.engine.LockState

@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class)
class AppLockTest {

    private lateinit var messenger: BinaryMessenger
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine.dartExecutor.binaryMessenger
        assertEquals("success true", messenger.answerTo("evrovio_primary_channel", "startExtendedCommunicationAndroid"))
    }

    @After
    fun stopTheGraph() {
        EvroVioSettings.setAppLockState(false)
        stopKoin()
    }

    private fun call(method: String, arguments: Any? = null) = messenger.answerTo("evrovio", method, arguments)

    @Test
    fun pinIsCheckedAndLockingNeedsThePinAndTheSubscription() {
        assertEquals("error UNKNOWN_ERROR", call("lockApp", mapOf("packageName" to "com.example.bank"))) // no PIN yet
        assertEquals("error UNKNOWN_ERROR", call("setPin", mapOf("pin" to "12a4")))
        assertEquals("success false", call("isPinSet"))
        assertEquals("success true", call("setPin", mapOf("pin" to "1234")))
        assertEquals("success true", call("isPinSet"))
        assertEquals("error NO_SUBSCRIPTION", call("lockApp", mapOf("packageName" to "com.example.bank")))
        assertEquals("success false", call("isAnyAppLocked"))
        assertEquals("error -1", call("setLockMode", emptyMap<String, Any>()))
    }

    @Test
    fun aLockedAppInFrontIsCoveredUntilTheRightPin() {
        install("com.example.bank", "Bank")
        install("com.example.photos", "Photos")
        EvroVioSettings.setAppLockState(true) // the subscription's app lock feature (test code only)
        call("setPin", mapOf("pin" to "1234"))
        assertEquals("success true", call("lockApp", mapOf("packageName" to "com.example.bank")))
        val apps = call("getAllApps")
        assertTrue(apps, apps.contains("\"packageName\":\"com.example.bank\",\"appName\":\"Bank\",\"isLocked\":true"))
        assertTrue(apps, apps.contains("\"packageName\":\"com.example.photos\",\"appName\":\"Photos\",\"isLocked\":false"))
        val service = Robolectric.buildService(PollingService::class.java, Intent(PollingService.ACTION_START)).create()
        service.startCommand(0, 1)

        foreground("com.example.photos")
        assertEquals(emptyList<String>(), lockScreen())
        foreground("com.example.bank")
        assertEquals("Unlock Bank", waitFor { lockScreen().firstOrNull() })
        tap("9", "9", "9", "9", "OK")
        assertTrue(lockScreen().toString(), lockScreen().contains("Wrong PIN"))
        // the failed attempt's event becomes the unlock-attempt notification
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertEquals("Someone tried to unlock Bank.", waitFor {
            shadowOf(notifications).getNotification(37)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        })
        tap("1", "2", "3", "4", "OK")
        assertEquals(emptyList<String>(), lockScreen())
        // EVERYTIME: leaving the app ends its unlock
        foreground("com.example.photos")
        foreground("com.example.bank")
        assertEquals("Unlock Bank", waitFor { lockScreen().firstOrNull() })
        service.destroy()
    }

    @Test
    fun briefExitKeepsTheUnlockAfterLeavingAndScreenOffEndsIt() {
        AppLockService.setLockMode(LockMode.BRIEF_EXIT) {}
        val state = LockState(app)
        state.setForegroundPackage("com.example.bank")
        state.setUnlockedPackage("com.example.bank")
        state.setForegroundPackage("com.example.photos")
        state.onForegroundChanged()
        assertTrue(state.isUnlocked("com.example.bank"))
        state.onScreenOff()
        assertFalse(state.isUnlocked("com.example.bank"))
    }

    @Test
    fun thePollingServiceStopsWithoutTheAppLockFeature() {
        val service = Robolectric.buildService(PollingService::class.java, Intent(PollingService.ACTION_START)).create()
        service.startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    private fun install(pkg: String, label: String) {
        val info = PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        }
        shadowOf(app.packageManager).installPackage(info)
        val main = ComponentName(pkg, "$pkg.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The usage event the poller reads, then time for its passes and the lock screen's; the poller
     * looks 650 ms back, so each event is left alone in its window before the next.
     */
    private fun foreground(pkg: String) {
        val usage = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        shadowOf(usage).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        repeat(10) {
            Thread.sleep(80)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The value once [value] gives one (the main looper idling meanwhile), within ten seconds; else null. */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /** The texts of the keypad window, the lock screen; empty when none is shown. */
    private fun lockScreen(): List<String> =
        windows().map { texts(it) }.firstOrNull { it.contains("OK") } ?: emptyList()

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tap(vararg labels: String) {
        fun find(v: View, label: String): Button? = when (v) {
            is Button -> v.takeIf { it.text.toString() == label }
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), label) }
            else -> null
        }
        labels.forEach { label -> windows().firstNotNullOf { find(it, label) }.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
