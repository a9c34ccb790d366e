package antitheft

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.bd.android.connect.push.PushService
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.waitFor
import com.evdavel.oabd.oabd.startEvrovio
import com.evdavel.oabd.oabd.CloudTest
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import manager.AntiTheftManager
import manager.DeviceAdminTracker
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

// The app's session objects keep the first Application of a process: a sandbox of its own (a package
// of its own to instrument), signed in from the first start in it.
@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class, instrumentedPackages = ["antitheft.antithefttest"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AntiTheftTest : CloudTest() {

    companion object {
        private const val EMAIL = "a@b.com"

        @BeforeClass
        @JvmStatic
        fun prepareCloud() {
            server.addAccount(EMAIL, "Secret123")
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    @Test
    fun aLocateUploadsTheLocationAndQueuedCommandsRunByTheUsersSwitches() {
        val m = startEvrovio()
        assertEquals("success true", m.answerTo("evrovio", "login", mapOf("token" to server.signIn(EMAIL, "Secret123", null))))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setLocationEnabled(true)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 44.43
            longitude = 26.1
            time = System.currentTimeMillis()
        })

        // locate on: the worker starts the location service, which uploads where the device is
        assertEquals("success true", m.answerTo("evrovio", "saveLocateState", mapOf("enabled" to true)))
        val started = waitFor { shadowOf(app).nextStartedService }!!
        val service = Robolectric.buildService(com.lantavia.antitheft.sdk.service.AntiTheftService::class.java, started)
            .create().startCommand(0, 1)
        assertEquals(44.43, (waitFor { server.locations(EMAIL, null).firstOrNull() }!!["latitude"] as Number).toDouble(), 0.0)

        assertEquals("done", command("locate"))
        assertEquals(2, server.locations(EMAIL, null).size)
        assertEquals("disabled", command("lock"))
        assertEquals("success true", m.answerTo("evrovio", "saveLockState", mapOf("enabled" to true)))
        assertEquals("failed", command("lock")) // no device admin
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(DeviceAdminTracker.component(app))
        assertEquals("done", command("lock"))
        assertEquals("unknown_command", command("selfdestruct"))

        // the alarm: its overlay with the owner's message, until dismissed
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("done", command("alarm", mapOf("message" to "Please call 555", "play_sound" to false)))
        assertEquals(listOf("Alarm", "This device is ringing because its owner asked it to.", "Please call 555", "Dismiss"),
            waitFor { windows().map { texts(it) }.firstOrNull { "Dismiss" in it } })
        windows().firstNotNullOf { dismiss(it) }.performClick()
        assertEquals(true, waitFor { windows().none { "Dismiss" in texts(it) }.takeIf { it } })
        service.destroy()
    }

    @Test
    fun bSwitchesTakeOnlyARealTrueAndFileNamesAreChecked() {
        val m = startEvrovio()
        assertEquals("success true", m.answerTo("evrovio", "saveWipeState", mapOf("enabled" to true)))
        assertEquals("success true", m.answerTo("evrovio", "isWipeEnabled"))
        assertEquals("success true", m.answerTo("evrovio", "saveWipeState", mapOf("enabled" to "true")))
        assertEquals("success false", m.answerTo("evrovio", "isWipeEnabled"))

        assertEquals("error UNKNOWN_ERROR", m.answerTo("evrovio", "setScreamSoundFileName", emptyMap<String, Any>()))
        assertEquals("error UNKNOWN_ERROR", m.answerTo("evrovio", "deleteSavedPhotoForAntiTheft", mapOf("fileName" to "nope.jpg")))
        File(AntiTheftManager.photosDir().apply { mkdirs() }, "snap.jpg").writeText("jpeg")
        assertTrue(m.answerTo("evrovio", "getAllSavedPhotosForAntiTheft").contains("snap.jpg"))
        assertEquals("success true", m.answerTo("evrovio", "deleteSavedPhotoForAntiTheft", mapOf("fileName" to "snap.jpg")))
        assertEquals("success []", m.answerTo("evrovio", "getAllSavedPhotosForAntiTheft"))
    }

    /** The owner's portal queues [name]; its push reaches the app's messaging service; the status the app completed it with. */
    private fun command(name: String, params: Map<String, Any>? = null): Any? {
        val push = server.queueCommand(EMAIL, null, "com.lantavia.security", name, params)
        val id = JSONObject(push["app_fields"] as String).getJSONObject("event_params").getString("command_id")
        Robolectric.buildService(PushService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("content", JSONObject(push).toString()) }))
        return waitFor { (server.commands(EMAIL, null)[id]!!["status"] as? Map<*, *>)?.get("status") }
    }

    /** The value once [value] gives one (the main looper idling meanwhile), within ten seconds; else null. */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dismiss(v: View): Button? = when (v) {
        is Button -> v.takeIf { it.text.toString() == "Dismiss" }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { dismiss(v.getChildAt(it)) }
        else -> null
    }
}
