package com.lantavia.evrovio.framework

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.evdavel.oabd.oabd.MainActivity
import com.evdavel.oabd.oabd.answerTo
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class)
class EngagementNotificationsTest {

    private lateinit var main: ActivityController<MainActivity>
    private lateinit var messenger: BinaryMessenger
    private val toDart = mutableListOf<String>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before
    fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        messenger = main.get().flutterEngine.dartExecutor.binaryMessenger
        messenger.setDartMethodCallHandler { channel, call, _ -> toDart += "$channel ${call.method} ${call.arguments}" }
        assertEquals("success true", messenger.answerTo("evrovio_primary_channel", "startExtendedCommunicationAndroid"))
    }

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    private fun schedule(id: Any?, days: Any? = 0) = messenger.answerTo("evrovio", "schedulePasswordManagerMigrationReminder",
        mapOf("notificationId" to id, "daysUntilTrigger" to days, "deadline" to "2027-01-31"))

    private fun reminderAlarms(id: Int) = alarms.scheduledAlarms.filter {
        shadowOf(it.operation).savedIntent.action == "ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION" && shadowOf(it.operation).requestCode == id
    }

    /** Fires the reminder's alarm, then taps the notification it posts; MainActivity gets the launch intent. */
    private fun fireAndTap(id: Int) {
        alarms.fireAlarm(reminderAlarms(id).single())
        shadowOf(Looper.getMainLooper()).idle()
        val posted = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.single { it.id == id }
        posted.notification.contentIntent.send()
        main.newIntent(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun aScheduledReminderFiresAndItsTapHandsThePayloadToDart() {
        assertEquals("success true", messenger.answerTo("NotificationsHandler", "readyToHandleNotificationsPayloads"))
        assertEquals("success true", schedule(49))
        fireAndTap(49)
        assertEquals(1, toDart.size)
        assertTrue(toDart[0], toDart[0].startsWith("NotificationsHandler notificationsPayloads {payloads=[{\"id\":49,"))
        assertTrue(toDart[0], toDart[0].contains("2027-01-31"))
    }

    @Test
    fun aPayloadTappedBeforeDartIsReadyIsKeptUntilItIs() {
        assertEquals("success true", schedule(52))
        fireAndTap(52)
        assertEquals(listOf<String>(), toDart)
        waitUntil { app.filesDir.resolve("evrovio-notifications-payload").walk().any { it.isFile && it.readText().contains("\"id\":52") } } // stored on an IO thread; the events store keeps its own copy
        assertEquals("success true", messenger.answerTo("NotificationsHandler", "readyToHandleNotificationsPayloads"))
        waitUntil { toDart.isNotEmpty() }
        assertTrue(toDart.toString(), toDart.single().contains("\"id\":52"))
    }

    @Test
    fun unknownIdsAndMistypedArgumentsAreRefusedAndAFiredReminderIsNotArmedAgain() {
        assertEquals("success false", schedule(7))
        assertEquals("error -1", schedule(50, 2L))
        assertEquals("error -1", schedule(null))
        assertEquals("success true", schedule(51))
        alarms.fireAlarm(reminderAlarms(51).single())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("success true", schedule(51))
        assertEquals(listOf<Any>(), reminderAlarms(51))
    }

    @Test
    fun cancellingTheRemindersRemovesTheirAlarms() {
        assertEquals("success true", schedule(50, 1))
        assertEquals(1, reminderAlarms(50).size)
        assertEquals("success true", messenger.answerTo("evrovio", "cancelScheduledPasswordManagerMigrationReminders"))
        assertEquals(listOf<Any>(), reminderAlarms(50))
    }
}
