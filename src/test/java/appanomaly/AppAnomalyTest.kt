package appanomaly

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.AppContext
import app.cache.CacheManager2
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.listen
import com.evdavel.oabd.oabd.startEvrovio
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.lambada.service.LambadaObserverService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class)
class AppAnomalyTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stopTheGraph() {
        EvroVioSettings.setAppAnomalyState(false)
        stopKoin()
    }

    @Test
    fun commandsAnswerThroughTheEvrovioChannel() {
        val messenger = startEvrovio()
        fun call(method: String, arguments: Any? = null) = messenger.answerTo("evrovio", method, arguments)
        assertEquals("success false", call("isAppAnomalyAvailable"))
        assertEquals("error NO_SUBSCRIPTION", call("enableAppAnomaly"))
        assertEquals("error UNKNOWN_ERROR", call("addAppAnomalyException", emptyMap<String, Any>())) // no package name
        assertEquals("success true", call("addAppAnomalyException", mapOf("packageName" to "com.b")))
        assertEquals("success true", call("addAppAnomalyException", mapOf("packageName" to "com.a")))
        assertEquals("success true", call("removeAppAnomalyException", mapOf("packageName" to "com.b")))
        val exceptions = call("getAppAnomalyExceptions")
        assertTrue(exceptions, exceptions.contains("\"com.a\"") && !exceptions.contains("\"com.b\""))
        assertEquals("success false", call("isAppAnomalyFeatureOn"))
    }

    /** Enabled, a stored verdict alerts for a flagged app only, not for a clean or excepted one. */
    @Test
    fun onlyAFlaggedAppThatIsNotExceptedGivesAnAlert() {
        val messenger = startEvrovio()
        val events = messenger.listen("evrovio_events_antimalware")
        assertEquals("success true", messenger.answerTo("evrovio", "markAsReadyToReceiveEvents"))
        // the system's part in binding: the detection service's own binder
        val service = Robolectric.buildService(LambadaObserverService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LambadaObserverService::class.java), service.onBind(Intent()))
        EvroVioSettings.setAppAnomalyState(true) // the subscription's app anomaly feature (test code only)
        assertEquals("success true", messenger.answerTo("evrovio", "enableAppAnomaly"))
        assertEquals("success true", messenger.answerTo("evrovio", "addAppAnomalyException", mapOf("packageName" to "com.excepted")))

        val cache = CacheManager2.getInstance(AppContext.requireInstance())
        cache.putEntry("com.clean", "m0", null, null, 0, 100)
        cache.putEntry("com.excepted", "m1", null, null, 1, 100)
        cache.putEntry("com.bad", "m2", null, null, 1, 100)
        cache.putEntry("com.adware", "m3", null, null, 2, 100)
        val alerts = waitFor(2) { events.filter { it.contains("com.") } }
        assertEquals(alerts.toString(), 2, alerts.size)
        assertTrue(alerts.toString(), alerts.any { it.contains("com.bad") && it.contains("INFECTED") })
        assertTrue(alerts.toString(), alerts.any { it.contains("com.adware") && it.contains("PUA") })

        assertEquals("success true", messenger.answerTo("evrovio", "disableAppAnomaly"))
        cache.putEntry("com.bad2", "m4", null, null, 1, 100)
        assertEquals(2, waitFor(3) { events.filter { it.contains("com.") } }.size)
    }

    /** What [value] gives once it has [count] items (the main looper idling meanwhile), or after ten seconds. */
    private fun waitFor(count: Int, value: () -> List<String>): List<String> {
        val deadline = System.currentTimeMillis() + 10_000
        while (value().size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return value()
    }
}
