package com.evdavel.oabd.oabd

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class HostHandlersTest {

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    private fun call(channel: String, method: String, arguments: Any? = null): String =
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine.dartExecutor.binaryMessenger.answerTo(channel, method, arguments)

    @Test
    fun overlayPermissionCheckAnswersTheDeviceState() {
        assertEquals("success false", call("PermissionHandler", "isManageOverlayPermissionGranted"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("success true", call("PermissionHandler", "isManageOverlayPermissionGranted"))
    }

    @Test
    fun usageStatsNeedTheirRangeAndUnknownMethodsAreNotImplemented() {
        assertEquals("error missingRequiredParams", call("UsageStatsPlugin", "getUsageStats", mapOf("startMillis" to 1700000000000L)))
        assertEquals("success []", call("UsageStatsPlugin", "getUsageStats", mapOf("startMillis" to 1700000000000L, "endMillis" to 1900000000000L)))
        assertEquals("notImplemented", call("FileSaveHandler", "noSuchMethod"))
    }
}
