package reports

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.bd.android.shared.accessibility.BdAccessibilityService
import listeners.AccessibilityEventListener
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.listen
import com.evdavel.oabd.oabd.startEvrovio
import com.evdavel.oabd.oabd.startTrustedCloud
import com.evdavel.oabd.oabd.waitFor
import android.app.NotificationManager
import app.sensor.AccessibilitySensor
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import com.lantavia.evrovio.sdk.core.FeaturesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.koin.core.context.stopKoin
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord

/**
 * The accessibility path chat protection reads chats through: the app's accessibility
 * service hands its events to the ReportSender hub, which passes them on to its handlers by the
 * control stage's rules; and the chat SDK's commands on the `evrovio` channel for a paid account.
 */
@RunWith(RobolectricTestRunner::class)
class ChatProtectionTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val hub = ReportSender()
    private val seen = mutableListOf<String>()
    private val handler = object : AccessibilityEventListener {
        override fun onWindowEvent(service: AccessibilityService, packageName: String, className: String,
                                   event: AccessibilityEvent, source: AccessibilityNodeInfo?, windowChanged: Boolean) {
            seen += "window $packageName ${source?.text} $windowChanged"
        }

        override fun onPackageChanged(packageName: String) {
            seen += "package $packageName"
        }
    }

    @After
    fun stop() {
        hub.unregister(handler)
        BdAccessibilityService.instance = null
    }

    private fun connectedService(): BdAccessibilityService {
        val service = Robolectric.buildService(BdAccessibilityService::class.java).create().get()
        BdAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    private fun event(type: Int, pkg: String, text: String) = AccessibilityEvent(type).apply {
        packageName = pkg
        Shadow.extract<ShadowAccessibilityRecord>(this).setSourceNode(AccessibilityNodeInfo.obtain().apply { this.text = text })
    }

    @Test
    fun eventsReachTheHandlersThroughTheServiceByTheControlRules() {
        hub.register(handler)
        val service = connectedService()
        assertSame(service, hub.service)
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.whatsapp", "hi"))
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.whatsapp", "http://x.example"))
        assertEquals(listOf("package com.whatsapp", "window com.whatsapp hi true", "window com.whatsapp http://x.example false"), seen)

        seen.clear()
        hub.setAccessibilityWhitelist(app, setOf("org.telegram.messenger"))
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.whatsapp", "a"))
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "org.telegram.messenger", "b"))
        hub.setAccessibilityEnabled(app, false)
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "org.telegram.messenger", "c"))
        assertEquals(listOf("window org.telegram.messenger b false"), seen)

        // the rules are kept: a hub loaded later passes nothing either
        assertFalse(ReportSender().apply { load(app) }.isPassedOn("org.telegram.messenger"))
    }

    @Test
    fun noEventsOnceTheLastHandlerLeavesOrTheServiceStops() {
        hub.register(handler)
        val service = connectedService()
        hub.unregister(handler)
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.whatsapp", "a"))
        hub.register(handler)
        service.onDestroy()
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.whatsapp", "b"))
        assertEquals(emptyList<String>(), seen)
    }

    @Test
    fun theServiceIsOnOnlyWhenNamedAmongTheEnabledServices() {
        assertFalse(BdAccessibilityService.isAccessibilitySettingsOn(app))
        val mine = ComponentName(app, BdAccessibilityService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/.Reader")
        assertFalse(BdAccessibilityService.isAccessibilitySettingsOn(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/.Reader:$mine")
        assertTrue(BdAccessibilityService.isAccessibilitySettingsOn(app))
    }

    @Test
    @Config(application = console.OnlineApplication::class, instrumentedPackages = ["reports.chatprotectiontest"])
    fun theChannelStartsChatProtectionAndKeepsItsExceptionsForAPaidAccount() {
        val server = startTrustedCloud("c@b.com" to "Secret123")
        try {
            cloud.standin.PaidAccounts.setPaid(server, "c@b.com", true)
            val m = startEvrovio()
            assertEquals("success true", m.answerTo("evrovio", "login", mapOf("token" to server.signIn("c@b.com", "Secret123", null))))
            assertTrue(m.answerTo("evrovio", "checkSubscription", mapOf("appId" to "bms")).startsWith("success"))
            assertEquals("success [\"ACCESSIBILITY\"]", m.answerTo("evrovio", "getMissingPermissionsForBelbeDex"))
            assertEquals("success true", m.answerTo("evrovio", "startBelbeDex"))
            assertEquals("success true", m.answerTo("evrovio", "isBelbeDexFeatureOn"))
            assertEquals("success true", m.answerTo("evrovio", "addBelbeDexException", mapOf("url" to "good.example.org")))
            assertEquals("success [\"good.example.org\"]", m.answerTo("evrovio", "getBelbeDexExceptions"))
            assertEquals("success true", m.answerTo("evrovio", "removeBelbeDexException", mapOf("url" to "good.example.org")))
            assertEquals("success []", m.answerTo("evrovio", "getBelbeDexExceptions"))
            // a missing url is an empty one, which the SDK refuses
            assertEquals("error UNKNOWN_ERROR", m.answerTo("evrovio", "addBelbeDexException", emptyMap<String, Any>()))
        } finally {
            server.stop()
            FeaturesManager.clearCachedFeatures()
            stopKoin()
        }
    }

    // The chat reader (the accessibility service turned on, then chat protection started): a chat
    // window with a listed link gives EVT_ON_CHAT_ALERT and its notification, a clean one nothing.
    @Test
    @Config(application = console.OnlineApplication::class, instrumentedPackages = ["reports.chatprotectiontest.alert"])
    fun aChatMessageWithAListedLinkGivesTheChatAlertAndItsNotification() {
        val server = startTrustedCloud("d@b.com" to "Secret123")
        server.addReputation("url", "http://bad.example/win", "phishing")
        try {
            cloud.standin.PaidAccounts.setPaid(server, "d@b.com", true)
            val m = startEvrovio()
            val events = m.listen("evrovio_events_scam_alert")
            assertEquals("success true", m.answerTo("evrovio", "markAsReadyToReceiveEvents"))
            assertEquals("success true", m.answerTo("evrovio", "login", mapOf("token" to server.signIn("d@b.com", "Secret123", null))))
            assertTrue(m.answerTo("evrovio", "checkSubscription", mapOf("appId" to "bms")).startsWith("success"))
            console.Device.handle("a11y com.whatsapp Hello") {}
            assertEquals("success []", m.answerTo("evrovio", "getMissingPermissionsForBelbeDex"))
            assertEquals("success true", m.answerTo("evrovio", "startBelbeDex"))
            // the reader attaches on the scan service's own thread, with chat protection on
            assertNotNull(waitFor { AccessibilitySensor.instance?.handler?.messageHandler?.isEnabled?.takeIf { it } })
            console.Device.handle("a11y com.whatsapp Alice \"See http://good.example/page\"") {}
            console.Device.handle("a11y com.whatsapp Bob \"Claim at http://bad.example/win now\"") {}

            assertNotNull(events.toString(), waitFor { events.toList().firstOrNull { "EVT_ON_CHAT_ALERT" in it } })
            val alert = events.toList().single { "EVT_ON_CHAT_ALERT" in it }
            assert("bad.example" in alert && "phishing" in alert && "com.whatsapp" in alert) { alert }
            assertFalse(events.toString(), events.toString().contains("good.example"))
            val shown = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getCharSequence("android.text").toString() } }
            assertNotNull(shown().toString(), waitFor { shown().firstOrNull { "in a chat (phishing)" in it } })
            assertNotNull(waitFor { server.reportedThreats().firstOrNull { "bad.example" in it.toString() } })
        } finally {
            server.stop()
            FeaturesManager.clearCachedFeatures()
            stopKoin()
        }
    }
}
