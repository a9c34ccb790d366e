package com.lantavia.webprotectiondns.sdk.commands

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import cloud.standin.PaidAccounts
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.startEvrovio
import com.evdavel.oabd.oabd.CloudTest
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ServerError
import com.lantavia.webprotectiondns.sdk.internal.service.tunnel.FentaRelVPNService
import console.ShadowVpnServiceBuilder
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
// A sandbox of its own (see LoginTest); the device's VPN from the console's shadow.
@Config(
    application = console.OnlineApplication::class,
    shadows = [ShadowVpnServiceBuilder::class],
    instrumentedPackages = ["com.lantavia.webprotectiondns.sdk.commands.webprotectiontest"]
)
class WebProtectionTest : CloudTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun prepareCloud() {
            server.addAccount("w@b.com", "Secret123")
            PaidAccounts.setPaid(server, "w@b.com", true)
            server.addReputation("domain", "bad.example", "malware")
        }
    }

    @After
    fun stopTheGraph() {
        FeaturesManager.clearCachedFeatures()
        stopKoin()
    }

    /** A DNS query from an unknown app, handed to the tunnel stand-in, the main looper idling meanwhile. */
    private fun dns(domain: String): String {
        val answer = intra.Intra.query(domain, -1)
        val deadline = System.currentTimeMillis() + 10_000
        while (!answer.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answer.get()
    }

    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aListedDomainIsBlockedNotifiedAndListedThenPassesOnceWhitelisted() {
        val app = RuntimeEnvironment.getApplication()
        val m = startEvrovio()
        assertEquals("success true", m.answerTo("evrovio", "login", mapOf("token" to server.signIn("w@b.com", "Secret123", null))))
        assertTrue(m.answerTo("evrovio", "checkSubscription", mapOf("appId" to "bms")).startsWith("success"))
        // the system's part: the consent given, the service started and bound as one instance
        ShadowVpnService.setPrepareResult(null)
        val vpn = Robolectric.buildService(FentaRelVPNService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, FentaRelVPNService::class.java), vpn.get().onBind(Intent()))
        val started = mutableListOf<Any?>()
        m.invokeFromDart("evrovio", "startFentaRel", null, object : MethodChannel.Result {
            override fun success(result: Any?) { started += result }
            override fun error(code: String, message: String?, details: Any?) { started += code }
            override fun notImplemented() {}
        })
        // the app's start has started its other services too: this one's start, the one with the tunnel's settings
        val vpnStart = { shadowOf(app).allStartedServices.lastOrNull { it.component?.className == FentaRelVPNService::class.java.name && it.extras != null } }
        waitFor { vpnStart() != null }
        vpn.withIntent(vpnStart()).startCommand(0, 1)
        waitFor { started.isNotEmpty() }
        assertEquals(listOf(true), started)
        waitFor { intra.Intra.running() != null && m.answerTo("evrovio", "getFentaRelStatusAndroid") == "success ON" }
        assertEquals("success ON", m.answerTo("evrovio", "getFentaRelStatusAndroid"))

        assertEquals("ALLOWED", dns("good.example"))
        assertEquals("BLOCKED", dns("bad.example"))
        val notifications = app.getSystemService(NotificationManager::class.java)
        waitFor { notifications.activeNotifications.size > 1 }
        assertTrue(notifications.activeNotifications.size > 1) // the block's, beside the VPN's own
        val threats = m.answerTo("evrovio", "getThreats", mapOf("count" to 5))
        assertTrue(threats, threats.contains("bad.example"))

        // the timeout is how long the entry lasts, in seconds
        assertEquals("success true", m.answerTo("evrovio", "addToWhitelistDomains",
            mapOf("domains" to listOf("{\"domain\":\"bad.example\",\"timeout\":3600}"))))
        waitFor { m.answerTo("evrovio", "getWhitelistDomains").contains("bad.example") }
        assertEquals("ALLOWED", dns("bad.example"))
        vpn.destroy()
    }

    @Test
    fun commandsNeedTheFeaturesAndListsMustNotBeEmpty() {
        val answers = mutableListOf<EvroVioResponse<*, *>>()
        FeaturesManager.clearCachedFeatures()
        WEB_PROTECTION.CMD_GET_STATUS { answers += it }.execute()
        assertEquals(ServerError.NoSubscription, ((answers.single() as EvroVioResponse.Error).error as EvroVioResponseError.Server).error)

        FeaturesManager.cachedFeatures = setOf("ncc_lite") // any one of the command's features is enough
        answers.clear()
        CommandsHandlerImpl.addWhitelistDomains(WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS(setOf(WhitelistedDomain("", 0))) { answers += it })
        CommandsHandlerImpl.removeWhitelistDomains(WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS(emptySet(), { answers += it }))
        CommandsHandlerImpl.addExcludedApps(WEB_PROTECTION.CMD_ADD_EXCLUDED_APPS(setOf("")) { answers += it })
        assertEquals(List(3) { FentaRelError.EmptyList }, answers.map { ((it as EvroVioResponse.Error).error as EvroVioResponseError.Feature).error })
    }
}
