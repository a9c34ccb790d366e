package app.karma

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.startEvrovio
import com.evdavel.oabd.oabd.CloudTest
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import connect.login.ConnectSessionState
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The app's session objects (AppContext, ConnectLoginManager) are made once a process and keep the
// first Application: this class gets a sandbox of its own (a package of its own to instrument) and
// signs in from the first start in it.
@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class, instrumentedPackages = ["app.karma.logintest"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LoginTest : CloudTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun prepareCloud() {
            server.addAccount("a@b.com", "Secret123")
        }
    }

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    private fun BinaryMessenger.logIn() =
        answerTo("evrovio", "login", mapOf("token" to server.signIn("a@b.com", "Secret123", null)))

    /** A connect push (ConnectAccountReceiver) removing the device with this id. */
    private fun deviceRemoved(deviceId: String?) {
        val fields = """{"event":"device_removed","event_params":{"device_id":"$deviceId"},
            "connect_target":{"device_id":"$deviceId","app_id":"com.lantavia.security"},
            "connect_source":{"device_id":"cloud","app_id":"connect_mgmt"}}"""
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
            Intent("com.lantavia.fcm.intent.RECEIVE", Uri.parse("bdpush://com.lantavia.security"))
                .putExtra("app_fields", fields))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loginAndPartnerSsoKeepTheSessionCloudRequestsCarryItAndLogoutOrDeviceRemovalClearsIt() {
        val m = startEvrovio()
        assertEquals("success false", m.answerTo("evrovio", "isLoggedIn"))

        assertEquals("success true", m.logIn())
        assertEquals("success true", m.answerTo("evrovio", "isLoggedIn"))
        val credentials = m.answerTo("evrovio", "getCredentials")
        assertTrue(credentials, credentials.contains("UserToken"))
        // the token is cached for the UI
        val cache = GlobalContext.get().get<EncryptedSharedPreferencesHelper>()
        assertEquals(credentials.removePrefix("success "), cache.getStringValueForKey("credentials_key"))
        // a generic request is signed with the session and its answer comes back as text
        val info = m.answerTo("evrovio", "cloudRequest",
            mapOf("host" to "", "service" to "connect/user_info", "method" to "getInfo", "params" to mapOf<String, Any>()))
        assertTrue(info, info.contains("\"email\":\"a@b.com\""))
        // removing another device of the account leaves this one signed in
        deviceRemoved("another-device")
        assertEquals("success true", m.answerTo("evrovio", "isLoggedIn"))

        assertEquals("success true", m.answerTo("evrovio", "logout"))
        assertEquals("success false", m.answerTo("evrovio", "isLoggedIn"))
        assertEquals("success null", m.answerTo("evrovio", "getCredentials"))
        assertNull(cache.getStringValueForKey("credentials_key"))

        // signed in again, removing this device ends the session
        assertEquals("success true", m.logIn())
        deviceRemoved(ConnectSessionState.getDeviceId())
        assertEquals("success false", m.answerTo("evrovio", "isLoggedIn"))

        // a partner's sign-in code goes through user/external_login once; used again it is refused
        val code = server.signIn("a@b.com", "Secret123", null)
        // the answer is the user token the code was traded for, a String Flutter's codec can send
        assertTrue(m.answerTo("evrovio", "partnerSsoLogin", mapOf("code" to code, "providerId" to "partner"))
            .matches(Regex("success [A-Za-z0-9_-]{32}")))
        assertEquals("success true", m.answerTo("evrovio", "isLoggedIn"))
        assertEquals("success true", m.answerTo("evrovio", "logout"))
        assertEquals("error -1", m.answerTo("evrovio", "partnerSsoLogin", mapOf("code" to code, "providerId" to "partner")))
    }

    @Test
    fun wrongTokenAndUnknownServiceAnswerTheMappedErrors() {
        val m = startEvrovio()
        assertEquals("error SERVER_ERROR", m.answerTo("evrovio", "login", mapOf("token" to "not-a-sign-in-code")))
        assertEquals("success false", m.answerTo("evrovio", "isLoggedIn"))
        assertEquals("error HTTP", m.answerTo("evrovio", "cloudRequestDoRest",
            mapOf("service" to "connect/nosuch", "method" to "x", "doRest" to true)))
    }
}
