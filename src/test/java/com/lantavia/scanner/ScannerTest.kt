package com.lantavia.scanner

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import cloud.standin.PaidAccounts
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.listen
import com.evdavel.oabd.oabd.startEvrovio
import com.evdavel.oabd.oabd.CloudTest
import com.lantavia.scanner.database.PendingScanRepository
import com.lantavia.scanner.server.BDScanService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.security.MessageDigest

// Signs in (a sandbox of its own, see LoginTest's note) and scans through the scan service stand-in,
// whose verdicts come from the cloud stand-in's reputation list for each APK's MD5.
@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class, instrumentedPackages = ["com.lantavia.scanner.scannertest"])
class ScannerTest : CloudTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun prepareCloud() {
            server.addAccount("m@b.com", "Secret123")
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun bindTheScanService() {
        BDScanService.cloud = server
        val scan = Intent(app, BDScanService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(scan, scan.component,
            Robolectric.buildService(BDScanService::class.java, scan).create().get().onBind(scan))
    }

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    /** A launcher-less app whose APK is a file holding its name; the package-added broadcast goes out. */
    private fun install(packageName: String): String {
        val apk = File.createTempFile(packageName, ".apk").apply { writeText(packageName) }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; sourceDir = apk.path }
        })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName")))
        return MessageDigest.getInstance("MD5").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    }

    private fun <T> waitFor(what: () -> T?): T? {
        val end = System.currentTimeMillis() + 10_000
        var value = what()
        while (value == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
            value = what()
        }
        return value
    }

    private fun List<String>.item(packageName: String, status: String) =
        toList().any { Regex("\"s_package\":\"${Regex.escape(packageName)}\"[^}]*\"status\":\"$status\"").containsMatchIn(it) }

    @Test
    fun aScanOfTheInstalledAppsReportsTheListedOneAndNewInstallsAreReportedOrKeptPending() {
        install("com.example.bank")
        server.addReputation("package", install("com.example.evil"), "malware")
        val m = startEvrovio()
        val progress = m.listen("evrovio_callbacks_events")
        val events = m.listen("evrovio_events_antimalware")
        assertEquals("success true", m.answerTo("evrovio", "markAsReadyToReceiveEvents"))
        assertEquals("success true", m.answerTo("evrovio", "login", mapOf("token" to server.signIn("m@b.com", "Secret123", null))))
        // unpaid: the scanner's commands are refused; paid, they run
        m.answerTo("evrovio", "getSubscription")
        assertEquals("error 2002", m.answerTo("evrovio", "scanAllPackages"))
        PaidAccounts.setPaid(server, "m@b.com", true)
        m.answerTo("evrovio", "getSubscription")
        assertEquals("error MissingArgument", m.answerTo("evrovio", "scanPackage", emptyMap<String, Any>()))

        assertEquals("success true", m.answerTo("evrovio", "scanAllPackages"))
        assertTrue(events.toString(), waitFor { events.takeIf { it.item("com.example.evil", "INFECTED") } } != null)
        assertTrue(events.toString(), events.item("com.example.bank", "CLEAN"))
        assertTrue(progress.toString(), progress.isNotEmpty())
        assertEquals("success true", m.answerTo("evrovio", "isAntimalwareFirstManualScanCompleted"))

        // on install: off at first, then the listed new app is reported
        assertEquals("success false", m.answerTo("evrovio", "getOnInstallScanStatus"))
        assertEquals("success true", m.answerTo("evrovio", "setOnInstallScanStatus", mapOf("status" to true)))
        server.addReputation("package", install("com.example.evil2"), "pua")
        assertTrue(events.toString(), waitFor { events.takeIf { it.item("com.example.evil2", "PUA") } } != null)
        // one whose verdict can't be had (no cloud) is not reported but kept to scan later
        BDScanService.cloud = null
        install("com.example.game")
        assertTrue(waitFor { PendingScanRepository.getInstance().getAllPendingApps().takeIf { "com.example.game" in it } } != null)
        assertTrue(events.toString(), !events.toString().contains("com.example.game"))
    }
}
