package com.lantavia.evrovio.background_service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.evdavel.oabd.oabd.MainActivity
import com.evdavel.oabd.oabd.answerTo
import io.flutter.embedding.engine.FlutterEngineCache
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
class BackgroundServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val messenger get() = activity.flutterEngine.dartExecutor.binaryMessenger

    @After
    fun stopTheGraph() {
        stopKoin()
        FlutterEngineCache.getInstance().remove(ENGINE)
    }

    /** Runs a start intent as the system would, then the main-thread work it posts. */
    private fun run(intent: Intent, flags: Int = 0): EvrovioBackgroundService {
        val service = Robolectric.buildService(EvrovioBackgroundService::class.java, intent).create()
            .startCommand(flags, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    private fun postedIds() =
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.map { it.id }

    private fun serviceState() = messenger.answerTo("evrovio_service_online_state_check", "getAndroidServiceState")

    @Test
    fun startRunsTheServiceInTheForegroundAndTellsDartItIsReady() {
        val toDart = mutableListOf<String>()
        messenger.setDartMethodCallHandler { channel, call, result -> toDart += "$channel ${call.method}"; result?.notImplemented() }
        assertEquals("success true",
            messenger.answerTo("evrovio_primary_channel", "startAndroidServiceAndUpdateForegroundNotification"))

        val service = run(shadowOf(app).nextStartedService)

        assertEquals(10, shadowOf(service).lastForegroundNotificationId)
        assertEquals(listOf(10), postedIds())
        assertEquals(listOf("evrovio_service_online_state_sync serviceReadyForEngineComm"), toDart)
        assertEquals("success true", serviceState())
        assertEquals("success true", messenger.answerTo("evrovio_primary_channel", "stopAndroidService"))
        assertEquals(EvrovioBackgroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun aRedeliveredAppStartRunsAsABootStartWithoutTheStateChannelAndItsBackgroundWorkThrowsNothing() {
        FlutterEngineCache.getInstance().put(ENGINE, activity.flutterEngine)
        val uncaught = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            val service = run(Intent(app, EvrovioBackgroundService::class.java).setAction("ACTION_START_EVROVIO_SERVICE"),
                Service.START_FLAG_REDELIVERY)
            Thread.sleep(300) // the boot start's keep-alive schedule and reschedules run on coroutines
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(10, shadowOf(service).lastForegroundNotificationId)
            assertEquals("notImplemented", serviceState())
            assertEquals(emptyList<Throwable>(), uncaught.toList())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun detachRemovesTheNotificationButTheServiceRunsOnAndAnswersOtherMethodsNotImplemented() {
        FlutterEngineCache.getInstance().put(ENGINE, activity.flutterEngine)
        val service = run(Intent(app, EvrovioBackgroundService::class.java).setAction("ACTION_START_EVROVIO_SERVICE"))
        service.onStartCommand(Intent("ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND"), 0, 2)

        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(emptyList<Int>(), postedIds())
        assertEquals("success true", serviceState())
        assertEquals("notImplemented", messenger.answerTo("evrovio_service_online_state_check", "getAndroidServiceStatus"))
    }

    @Test
    fun withoutItsDependenciesTheServiceStopsItselfAndPostsNothing() {
        stopKoin()
        val service = run(Intent(app, EvrovioBackgroundService::class.java).setAction("ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(emptyList<Int>(), postedIds())
    }

    @Test
    fun bootAndPackageReplacedStartTheServiceAndOtherBroadcastsDoNot() {
        val starts = { generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component?.className == EvrovioBackgroundService::class.java.name }
            .map { it.action + " " + it.getStringExtra("ROOT_SYSTEM_ACTION") }.toList() }

        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED ${Intent.ACTION_MY_PACKAGE_REPLACED}"), starts())
    }

    private companion object {
        const val ENGINE = "evrovio_background_isolate_flutter_engine"
    }
}
