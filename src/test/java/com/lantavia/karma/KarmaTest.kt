package com.lantavia.karma

import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.startEvrovio
import com.evdavel.oabd.oabd.CloudTest
import com.lantavia.karma.cache.EventsDB
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.lantavia.karma.managers.SettingsManager
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class)
class KarmaTest : CloudTest() {

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    // Only this test's own events: an earlier test's (e.g. the vault's critical issues) may still be on their way in the shared sandbox.
    private fun names() = server.karmaEvents().map { it["name"] }.filter { (it as String).startsWith("ev_") }

    private fun stored() = EventsDB.getInstance().eventsDao().getEventsList(Long.MAX_VALUE).map { it.name }.filter { it.startsWith("ev_") || it == "bd_product_keep_alive" }

    // Collection starts off; enabled, tracked events are kept and reach the stand-in on flush;
    // the string "true" (not a Boolean) turns collection off, and then nothing is kept.
    @Test
    fun eventsAreKeptWhileCollectionIsOnAndReachTheCloudOnFlush() {
        val m = startEvrovio()
        assertEquals("success false", m.answerTo("evrovio", "isKarmaReportsEnabled"))
        assertEquals("success true", m.answerTo("evrovio", "setKarmaAnalyticsCollectionEnabled", mapOf("state" to true)))
        assertEquals("success true", m.answerTo("evrovio", "isKarmaReportsEnabled"))
        assertEquals("success true", m.answerTo("evrovio", "trackEvent", mapOf("eventName" to "ev_one", "extra" to mapOf("a" to "1"))))
        assertEquals("success true", m.answerTo("evrovio", "trackEvent", mapOf("eventName" to "ev_two")))
        // kept on a pool of threads, in either order
        until { stored().size == 2 }
        assertEquals(listOf("ev_one", "ev_two"), stored().sortedBy { it })

        assertEquals("success true", m.answerTo("evrovio", "flushKarma"))
        until { names().containsAll(listOf("ev_one", "ev_two")) }
        assertEquals(listOf("ev_one", "ev_two"), names().sortedBy { it as String })
        assertEquals("1", server.karmaEvents().first { it["name"] == "ev_one" }["a"])
        until { stored().isEmpty() }
        assertEquals(emptyList<String>(), stored())

        assertEquals("success true", m.answerTo("evrovio", "setKarmaAnalyticsCollectionEnabled", mapOf("state" to "true")))
        assertEquals("success false", m.answerTo("evrovio", "isKarmaReportsEnabled"))
        assertEquals("success true", m.answerTo("evrovio", "trackEvent", mapOf("eventName" to "ev_off")))
        Thread.sleep(300)
        assertEquals(emptyList<String>(), stored())
    }

    // Without a flush, the sync that tracking enqueued sends the kept events a quarter of an hour later.
    @Test
    fun trackedEventsGoOutWithTheSyncAQuarterOfAnHourLater() {
        val m = startEvrovio()
        // a sync an earlier test left pending (its looper message gone with that test) would keep this one out
        androidx.work.WorkManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).cancelUniqueWork("sync")
        assertEquals("success true", m.answerTo("evrovio", "setKarmaAnalyticsCollectionEnabled", mapOf("state" to true)))
        // not an ev_ name: the other tests' lists leave it out
        assertEquals("success true", m.answerTo("evrovio", "trackEvent", mapOf("eventName" to "later")))
        val kept = { EventsDB.getInstance().eventsDao().getEventsList(Long.MAX_VALUE).any { it.name == "later" } }
        val sent = { server.karmaEvents().any { it["name"] == "later" } }
        until { kept() }
        Thread.sleep(200)
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.MINUTES)
        until { sent() && !kept() }
        assertTrue(sent())
        assertFalse(kept())
    }

    // The daily alarm's receiver tracks the keep-alive ping when none went out in the last 20 hours,
    // and skips it otherwise.
    @Test
    fun theKeepAlivePingIsTrackedWhenDueAndSkippedWithin20Hours() {
        val m = startEvrovio()
        assertEquals("success true", m.answerTo("evrovio", "setKarmaAnalyticsCollectionEnabled", mapOf("state" to true)))
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val alarm = android.content.Intent("com.lantavia.karma.intent.action.DAILY_KEEP_ALIVE_ALARM").setPackage(app.packageName)
        val ping = "bd_product_keep_alive"
        val before = stored().count { it == ping }
        app.sendBroadcast(alarm)
        until { stored().count { it == ping } == before + 1 }
        assertEquals(before + 1, stored().count { it == ping })
        assertTrue(Math.abs(SettingsManager.lastKeepAliveTime - System.currentTimeMillis()) < 60_000)

        app.sendBroadcast(alarm)
        ShadowLooper.idleMainLooper()
        Thread.sleep(300)
        assertEquals(before + 1, stored().count { it == ping })
    }

    // A logging session's file goes to the stand-in's file store when it stops, headed by the device
    // info; a stop with no session running sends nothing.
    @Test
    fun aStoppedLoggingSessionUploadsItsLogFile() {
        val m = startEvrovio()
        assertEquals("success true", m.answerTo("evrovio", "stopLogging"))
        assertEquals("success true", m.answerTo("evrovio", "startLogging", mapOf("durationMinutes" to 30)))
        com.bd.android.shared.logging.FileLogging.logToFileExt("test", "one line")
        assertEquals("success true", m.answerTo("evrovio", "stopLogging"))
        until { server.uploads().isNotEmpty() }
        val upload = server.uploads().single()
        assertEquals("evrovio-logs", upload.key)
        assertTrue(upload.value, upload.value.startsWith("Device: ") && upload.value.contains("[Ext:test] -> one line"))
    }
}
