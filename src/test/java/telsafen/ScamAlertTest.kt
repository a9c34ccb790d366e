package telsafen

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import app.sensor.NotificationSensor
import app.sensor.SmsSensor
import cloud.standin.PaidAccounts
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.listen
import com.evdavel.oabd.oabd.startEvrovio
import com.evdavel.oabd.oabd.CloudTest
import com.evdavel.oabd.oabd.waitFor
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Signs in (a sandbox of its own, see LoginTest's note); URL verdicts come from the cloud
// stand-in's reputation list.
@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class, instrumentedPackages = ["telsafen.scamalerttest"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ScamAlertTest : CloudTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun prepareCloud() {
            server.addAccount("s@b.com", "Secret123")
            server.addReputation("url", "http://bad.example/win", "phishing")
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    private fun sms(from: String, text: String) = app.sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED")
        .putExtra("pdus", arrayOf<Any>(console.Device.deliverPdu(from, text))).putExtra("format", "3gpp"))

    /** The app started, signed in to the paid account, and the scam alert events it sends to Dart. */
    private fun startSignedIn(): Pair<BinaryMessenger, MutableList<String>> {
        val m = startEvrovio()
        val events = m.listen("evrovio_events_scam_alert")
        assertEquals("success true", m.answerTo("evrovio", "markAsReadyToReceiveEvents"))
        assertEquals("success true", m.answerTo("evrovio", "login", mapOf("token" to server.signIn("s@b.com", "Secret123", null))))
        PaidAccounts.setPaid(server, "s@b.com", true)
        m.answerTo("evrovio", "checkSubscription", mapOf("appId" to "bms"))
        return m to events
    }

    @Test
    fun anSmsWithAListedUrlGivesTheAlertAndItsEventAndACleanOneNothing() {
        val (m, events) = startSignedIn()
        assertEquals("success [\"SMS\",\"NOTIFICATION_ACCESS\"]", m.answerTo("evrovio", "getMissingPermissionsForZenlaVex"))
        // a status that is not a Boolean is read as off
        assertEquals("success true", m.answerTo("evrovio", "setSmsScanStatus", mapOf("status" to "yes")))
        assertEquals("success false", m.answerTo("evrovio", "getSmsScanStatus"))

        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        assertEquals("success true", m.answerTo("evrovio", "setSmsScanStatus", mapOf("status" to true)))
        assertNotNull(waitFor { SmsSensor.instance?.isInitialized()?.takeIf { it } })
        sms("+40711111111", "See you at http://good.example/page tomorrow")
        sms("+40722222222", "You won! Claim at http://bad.example/win now")

        assertNotNull(events.toString(), waitFor { events.toList().firstOrNull { "EVT_ON_SMS_ALERT" in it } })
        val alert = events.toList().single { "EVT_ON_SMS_ALERT" in it }
        assert("bad.example" in alert && "phishing" in alert) { alert }
        assertFalse(events.toString(), events.toString().contains("good.example"))
    }

    // The user's switch rules: with notification scanning on a listed URL gives
    // EVT_ON_NOTIFICATION_ALERT and the alert notification, a clean one nothing; turned off, the
    // same URL gives nothing.
    @Test
    fun aNotificationWithAListedUrlGivesTheAlertOnlyWithNotificationScanningOn() {
        val (m, events) = startSignedIn()
        console.Device.handle("grant notifications") {}
        assertEquals("success true", m.answerTo("evrovio", "setNotificationScanStatus", mapOf("status" to true)))
        // the sensor starts on the scan service's own thread once the app has notification access
        assertNotNull(waitFor { NotificationSensor.instance?.isInitialized()?.takeIf { it } })
        console.Device.handle("notify com.example.chat Alice See http://good.example/page tomorrow") {}
        console.Device.handle("notify com.example.chat Desk You won! Claim at http://bad.example/win now") {}

        assertNotNull(events.toString(), waitFor { events.toList().firstOrNull { "EVT_ON_NOTIFICATION_ALERT" in it } })
        val alert = events.toList().single { "EVT_ON_NOTIFICATION_ALERT" in it }
        assert("You won!" in alert && "phishing" in alert) { alert }
        assertFalse(events.toString(), events.toString().contains("good.example"))
        val shown = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getCharSequence("android.text").toString() } }
        assertNotNull(shown().toString(), waitFor { shown().firstOrNull { "in a notification (phishing)" in it } })

        assertEquals("success true", m.answerTo("evrovio", "setNotificationScanStatus", mapOf("status" to false)))
        console.Device.handle("notify com.example.chat Desk Scan off: http://bad.example/win") {}
        assertEquals(null, waitFor { events.toList().firstOrNull { "Scan off" in it } })
    }
}
