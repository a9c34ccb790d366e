package com.evdavel.oabd.oabd

import android.content.ContentUris
import android.provider.MediaStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class)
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

    @Test
    fun limitedChannelAnswersFalseWithoutThePasswordManagerPartnerModule() {
        assertEquals("success false", call("AlteNoMethodHandler", "isPmModuleActiveWithSubscription"))
        assertEquals("notImplemented", call("AlteNoMethodHandler", "noSuchMethod"))
    }

    @Test
    fun aFileSavedToDownloadsReadsBackAndAMissingSourceIsAnError() {
        val source = File.createTempFile("report", ".txt").apply { writeText("scan report") }
        assertEquals("success true", call("FileSaveHandler", "saveFileToDownloadsWithMediaStore",
            mapOf("fileName" to "report.txt", "filePath" to source.path)))
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val saved = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
            .use { it.moveToLast(); ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0)) }
        assertEquals("scan report", resolver.openInputStream(saved)!!.use { it.reader().readText() })
        assertEquals("error genericError", call("FileSaveHandler", "saveFileToDownloadsWithMediaStore",
            mapOf("fileName" to "gone.txt", "filePath" to File(source.parent, "gone.txt").path)))
    }

    @Test
    fun aToastShowsItsMessageAndAnswers() {
        assertEquals("success null", call("MiscHandler", "showToast", mapOf("message" to "Saved")))
        assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount())
    }

    @Test
    fun googleSignInNeedsItsServerClientIdAndFailsWithoutACredentialProvider() {
        assertEquals("error googleSignInNecessaryInputNotProvidedError", call("MiscHandler", "getGoogleCredentialsAndroid"))
        assertEquals("error googleSignInProviderConfigurationError",
            call("MiscHandler", "getGoogleCredentialsAndroid", mapOf("serverClientId" to "client.apps")))
    }
}
