package com.lantavia.accountprivacy.sdk.commands

import accountprivacy.RemoteDataSource
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import cloud.standin.PaidAccounts
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.startEvrovio
import com.evdavel.oabd.oabd.CloudTest
import java.time.Duration
import org.json.JSONArray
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The app's session objects keep the first Application (see LoginTest): a sandbox of its own, signed in from its first start.
@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class, instrumentedPackages = ["com.lantavia.accountprivacy.accountprivacytest"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AccountPrivacyTest : CloudTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun prepareCloud() {
            server.addAccount("p@b.com", "Secret123")
        }
    }

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    @Test
    fun aValidatedEmailListsItsLeaksASolvedOneStaysSolvedAndThePeriodicCheckReportsANewOne() {
        val m = startEvrovio()
        fun call(method: String, arguments: Any? = null) = m.answerTo("evrovio", method, arguments)
        assertEquals("success true", call("login", mapOf("token" to server.signIn("p@b.com", "Secret123", null))))
        assertEquals("error NO_SUBSCRIPTION", call("addAccount", mapOf("email" to "me@mail.com")))
        PaidAccounts.setPaid(server, "p@b.com", true)
        assertTrue(call("checkSubscription", mapOf("appId" to "bms")).contains("acc_privacy"))
        server.addLeak("me@mail.com", "BigShop", 1600000000)

        assertEquals("success true", call("addAccount", mapOf("email" to "me@mail.com")))
        assertEquals("error INVALID_CODE", call("validateAccount", mapOf("email" to "me@mail.com", "code" to "x")))
        assertEquals("success true", call("validateAccount", mapOf("email" to "me@mail.com", "code" to server.validationCode("me@mail.com"))))
        val leak = """{"name":"BigShop","email":"me@mail.com","timestamp":1600000000,"solved":0}"""
        assertTrue(call("listAPAndroid").contains(leak))
        assertEquals("success true", call("solveLeak", mapOf("leak" to mapOf("name" to "BigShop", "email" to "me@mail.com"))))
        assertTrue(call("listAPAndroid").contains(leak.replace("\"solved\":0", "\"solved\":1")))
        // a leak that does not parse is refused by the channel, one without a name by the SDK, neither asks the cloud
        assertEquals("error -1", call("solveLeak", mapOf("leak" to mapOf("timestamp" to "soon"))))
        assertEquals("error UNKNOWN_ERROR", call("solveLeak", mapOf("leak" to mapOf<String, Any>())))

        // periodic check on, every 3 days when no days are given; a leak that came meanwhile is reported
        assertEquals("success true", call("setPeriodicCheck", mapOf("status" to true)))
        assertEquals("success {\"is_enabled\":true,\"days\":3}", call("getPeriodicCheck"))
        server.addLeak("me@mail.com", "ForumX", 1650000000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(3).plusMinutes(1))
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + 10_000
        while (notifications.getNotification(35) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(notifications.allNotifications.toString(), notifications.getNotification(35) != null)
        PaidAccounts.setPaid(server, "p@b.com", false)
    }

    @Test
    @Config(application = Application::class)
    fun aCheckReplacesTheLeaksOnlyWhenTheCloudHasOneTheAccountLacks() {
        val a = Leak("A", "me@mail.com", 1, null, 0)
        val b = Leak("B", "me@mail.com", 2, null, 0)
        val summary = JSONArray()
            .put(JSONObject().put("email", "me@mail.com").put("leak", "A").put("date", 1))
            .put(JSONObject().put("email", "me@mail.com").put("leak", "B").put("date", 2))
            .put(JSONObject().put("email", "me@mail.com").put("leak", "B").put("date", 2))
            .put(JSONObject().put("leak", "C"))
            .put(JSONObject().put("email", "unknown@mail.com").put("leak", "D"))
        val account = Account("me@mail.com", true, mutableListOf(a))
        assertEquals(161, RemoteDataSource().applyLeaks(summary, listOf(account)))
        assertEquals(listOf(a, b), account.leaks)
        // nothing new (a leak the cloud no longer lists stays): no change
        val more = Account("me@mail.com", true, mutableListOf(a, b, Leak("Z", "me@mail.com")))
        assertEquals(0, RemoteDataSource().applyLeaks(summary, listOf(more)))
        assertEquals(3, more.leaks.size)
    }
}
