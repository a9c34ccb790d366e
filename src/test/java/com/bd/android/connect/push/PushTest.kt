package com.bd.android.connect.push

import android.os.Bundle
import android.os.Looper
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.startEvrovio
import com.evdavel.oabd.oabd.CloudTest
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Signs in from the first start of its own sandbox, as LoginTest does.
@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class, instrumentedPackages = ["com.bd.android.connect.push.pushtest"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PushTest : CloudTest() {

    companion object {
        private const val CONFIG = """{"supportedPushDestinations":[{"deviceId":"all","appId":"com.lantavia.security"}],
            "additionalPushDestinationsForRegistration":[{"deviceId":"all","appId":"all"}],"pushPayloadEventTypes":["NEW_DEVICE"],
            "pushPayloadNotificationTypes":[],"pushPayloadNotificationSubTypes":[]}"""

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

    private fun BinaryMessenger.listen(channel: String): MutableList<Any?> {
        val events = java.util.Collections.synchronizedList(mutableListOf<Any?>())
        listenFromDart(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events += event
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}

            override fun endOfStream() {}
        })
        return events
    }

    /** An FCM data message with a connect push for this app, handed to the app's messaging service. */
    private fun push(event: String) {
        val content = """{"app_fields":{"topic":"event","event":"$event","connect_target":{"device_id":"all","app_id":"com.lantavia.security"}}}"""
        Robolectric.buildService(PushService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("content", content) }))
    }

    private fun idleFor(millis: Long) {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aRegisteringSendsTheTokenAndASupportedPushReachesDart() {
        val m = startEvrovio()
        assertEquals("success true", m.answerTo("evrovio", "login", mapOf("token" to server.signIn("a@b.com", "Secret123", null))))
        m.listen("evrovio_events")
        val events = m.listen("evrovio_events_push_notifications")
        m.answerTo("evrovio", "markAsReadyToReceiveEvents")
        m.answerTo("evrovio", "markAsReadyToReceivePushNotificationsEvents")
        val config = org.json.JSONObject(CONFIG).let { json -> json.keys().asSequence().associateWith { json.get(it) } }
        assertEquals("success true", m.answerTo("evrovio", "registerForPushNotifications", mapOf("pushNotificationsConfig" to config)))
        idleFor(1000)
        val token = FirebaseMessaging.getInstance().token.result
        assertTrue(server.pushRegistrations("a@b.com", null).values.any { it["google_id"] == token })

        push("NCC_DEVICE_STALE")
        push("NEW_DEVICE")
        idleFor(2000)
        assertEquals(1, events.size)
        assertTrue(events.single().toString().contains("\"event\":\"NEW_DEVICE\""))

        // the same push as Dart hands it on, a map
        val fields = mapOf("topic" to "event", "event" to "NEW_DEVICE", "connect_target" to mapOf("device_id" to "all", "app_id" to "com.lantavia.security"))
        assertEquals("success true", m.answerTo("evrovio", "handlePush", mapOf("payload" to mapOf("app_fields" to fields))))
        idleFor(2000)
        assertEquals(2, events.size)
    }

    @Test
    fun bAConfigThatDoesNotParseOrIsMissingAnswersFalse() {
        val m = startEvrovio()
        assertEquals("success false", m.answerTo("evrovio", "registerForPushNotifications", mapOf("pushNotificationsConfig" to mapOf("supportedPushDestinations" to 1))))
        assertEquals("success false", m.answerTo("evrovio", "registerForPushNotifications"))
    }
}
