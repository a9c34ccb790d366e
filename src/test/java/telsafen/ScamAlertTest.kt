package telsafen

import android.Manifest
import android.content.Intent
import cloud.standin.CloudServer
import cloud.standin.PaidAccounts
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.startEvrovio
import com.evdavel.oabd.oabd.startTrustedCloud
import com.evdavel.oabd.oabd.waitFor
import io.flutter.plugin.common.EventChannel
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Collections

// Signs in (a sandbox of its own, see LoginTest's note); URL verdicts come from the cloud
// stand-in's reputation list.
@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class, instrumentedPackages = ["telsafen.scamalerttest"])
class ScamAlertTest {

    companion object {
        private lateinit var server: CloudServer

        @BeforeClass
        @JvmStatic
        fun startCloud() {
            server = startTrustedCloud("s@b.com" to "Secret123")
            server.addReputation("url", "http://bad.example/win", "phishing")
        }

        @AfterClass
        @JvmStatic
        fun stopCloud() {
            server.stop()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    private fun sms(from: String, text: String) = app.sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED")
        .putExtra("pdus", arrayOf<Any>(console.Device.deliverPdu(from, text))).putExtra("format", "3gpp"))

    @Test
    fun anSmsWithAListedUrlGivesTheAlertAndItsEventAndACleanOneNothing() {
        val m = startEvrovio()
        val events = Collections.synchronizedList(mutableListOf<String>())
        m.listenFromDart("evrovio_events_scam_alert", null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event.toString() }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += "error $errorCode" }
            override fun endOfStream() {}
        })
        assertEquals("success true", m.answerTo("evrovio", "markAsReadyToReceiveEvents"))
        assertEquals("success true", m.answerTo("evrovio", "login", mapOf("token" to server.signIn("s@b.com", "Secret123", null))))
        PaidAccounts.setPaid(server, "s@b.com", true)
        m.answerTo("evrovio", "checkSubscription", mapOf("appId" to "bms"))
        assertEquals("success [\"SMS\",\"NOTIFICATION_ACCESS\"]", m.answerTo("evrovio", "getMissingPermissionsForZenlaVex"))
        // a status that is not a Boolean is read as off
        assertEquals("success true", m.answerTo("evrovio", "setSmsScanStatus", mapOf("status" to "yes")))
        assertEquals("success false", m.answerTo("evrovio", "getSmsScanStatus"))

        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        assertEquals("success true", m.answerTo("evrovio", "setSmsScanStatus", mapOf("status" to true)))
        sms("+40711111111", "See you at http://good.example/page tomorrow")
        sms("+40722222222", "You won! Claim at http://bad.example/win now")

        assertNotNull(events.toString(), waitFor { events.toList().firstOrNull { "EVT_ON_SMS_ALERT" in it } })
        val alert = events.toList().single { "EVT_ON_SMS_ALERT" in it }
        assert("bad.example" in alert && "phishing" in alert) { alert }
        assertFalse(events.toString(), events.toString().contains("good.example"))
    }
}
