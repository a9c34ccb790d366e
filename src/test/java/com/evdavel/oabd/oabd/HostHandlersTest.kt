package com.evdavel.oabd.oabd

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class HostHandlersTest {

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    private fun call(channel: String, method: String, arguments: Any? = null): String {
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine.dartExecutor.binaryMessenger
        val answers = mutableListOf<String>()
        messenger.invokeFromDart(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                answers += "success $result"
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answers += "error $errorCode"
            }

            override fun notImplemented() {
                answers += "notImplemented"
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return answers.single()
    }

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
