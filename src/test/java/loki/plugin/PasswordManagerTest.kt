package loki.plugin

import android.os.Looper
import app.autofill4.HexCodec
import app.securestorage.SecureStorage
import com.evdavel.oabd.oabd.CloudTest
import com.evdavel.oabd.oabd.waitFor
import credentials.DatastoreProvider
import crypto.Crypto
import com.evdavel.oabd.oabd.MainActivity
import com.evdavel.oabd.oabd.answerTo
import io.flutter.plugin.common.BinaryMessenger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class)
class PasswordManagerTest : CloudTest() {

    private val messenger: BinaryMessenger by lazy {
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
    }

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    private fun login(name: String, user: String, url: String) = mapOf(
        "type" to "website_password", "secret_id" to name, "website_password_title" to name,
        "website_password_username" to user, "website_password_password" to "pw-$user", "website_password_url" to listOf(url))

    /** The Dart side's secure-storage writes the app reads (its login token, the subscription's end). */
    private fun dartStores(vararg entries: Pair<String, String>) = runBlocking {
        entries.forEach { (key, value) -> GlobalContext.get().get<SecureStorage>().writeString(key, value) }
    }

    /** The framework's request for a form of [pkg] with these fields ("hint" or "hint=value" for a save): the console's line. */
    private fun autofill(pkg: String, vararg fields: String): String {
        val out = mutableListOf<String>()
        console.Autofill.handle("autofill $pkg ${fields.joinToString(" ")}", { out += it.joinToString(" ") }) { done ->
            val deadline = System.currentTimeMillis() + 10_000
            while (!done.asBoolean && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            done.asBoolean
        }
        return out.single()
    }

    @Test
    fun scryptOfThePasswordAndSaltAndAMissingSaltIsAnError() {
        assertEquals("success 9c41c70dacb8ee6b27406376fc5a6f0c60ef5c8b5ecb1ecf19a99159924ebf76c19f71382f086e26bd71d3cf0b5f4a4d69c7580da6a1704caac7986210274199",
            messenger.answerTo("loki_mobile_plugin", "computePasswordScrypt", mapOf("password" to "secret", "salt" to "salt1", "N" to 1024)))
        assertEquals("error Invalid arguments", messenger.answerTo("loki_mobile_plugin", "computePasswordScrypt", mapOf("password" to "secret")))
        // a cost that is not a power of two fails in the derivation itself, on a worker thread
        assertEquals("error Invalid arguments", messenger.answerTo("loki_mobile_plugin", "computePasswordScrypt", mapOf("password" to "secret", "salt" to "salt1", "N" to 1000)))
    }

    @Test
    fun notificationSettingsOpenTheAppsOwnPage() {
        assertEquals("success true", messenger.answerTo("loki_mobile_plugin", "openNotificationSettings"))
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(listOf(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, "com.evdavel.oabd.oabd"),
            listOf(page.action, page.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE)))
    }

    @Test
    fun aSubscribedUserGetsTheAppsLoginsAfterTheUnlockEntryAndOtherAppsOnlyTheUnlockEntry() {
        dartStores("token" to "t-1", "subscription_end_date" to "4102444800000")
        assertEquals("success true", messenger.answerTo("loki_mobile_plugin", "updateNativeCache",
            mapOf("data" to listOf(login("Bank alice", "alice", "https://example.bank"), login("Bank bob", "bob", "example.bank"), login("Shop", "carol", "shop.example")))))
        val bank = autofill("com.example.bank", "username", "password")
        assertTrue(bank, bank.startsWith("datasets com.example.bank [{\"id\":null,\"fields\":{\"username\":\"\",\"password\":\"\"},\"texts\":[\"Unlock Security\"],\"auth\":true}"))
        assertTrue(bank, bank.endsWith("{\"username\":\"alice\",\"password\":\"pw-alice\"},\"texts\":[\"Bank alice\"],\"auth\":true},{\"id\":null,\"fields\":{\"username\":\"bob\",\"password\":\"pw-bob\"},\"texts\":[\"Bank bob\"],\"auth\":true}]"))
        assertEquals("datasets org.other.app [{\"id\":null,\"fields\":{\"username\":\"\",\"password\":\"\"},\"texts\":[\"Unlock Security\"],\"auth\":true}]",
            autofill("org.other.app", "username", "password"))
    }

    @Test
    fun withoutSubscriptionTheVaultCopyIsClearedAndLoggedOutGetsOnlyThePlaceholder() {
        dartStores("token" to "t-1")
        messenger.answerTo("loki_mobile_plugin", "updateNativeCache", mapOf("data" to listOf(login("Bank alice", "alice", "example.bank"))))
        autofill("com.example.bank", "username", "password")
        val deadline = System.currentTimeMillis() + 5_000
        var bank: String
        do {
            bank = autofill("com.example.bank", "username", "password")
        } while (bank.contains("alice") && System.currentTimeMillis() < deadline)
        assertEquals("datasets com.example.bank [{\"id\":null,\"fields\":{\"username\":\"\",\"password\":\"\"},\"texts\":[\"Unlock Security\"],\"auth\":true}]", bank)
        dartStores("token" to "")
        assertEquals("datasets com.example.bank [{\"id\":null,\"fields\":{\"username\":\"\",\"password\":\"\"},\"texts\":[\"No saved items\"],\"auth\":false}]",
            autofill("com.example.bank", "username", "password"))
    }

    @Test
    fun aSaveLoggedOutOpensTheCaptureFlowAndAFormWithoutLoginFieldsIsRefused() {
        assertEquals("saved com.example.bank", autofill("com.example.bank", "username=dave", "password=pw-d"))
        val capture = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("android.intent.action.SEND", capture.action)
        assertEquals("fillFailed com.example.bank null", autofill("com.example.bank", "comment"))
    }

    private fun notification2001() = waitFor {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java))
            .getNotification(2001)?.extras?.getString("android.title")
    }

    @Test
    fun aSaveGoesToTheVaultEncryptedAndReadsBackThroughTheAppsVault() {
        messenger
        dartStores("token" to "t-v", "secret_key" to "%064x".format(7))
        assertEquals("saved com.example.bank", autofill("com.example.bank", "username=alice", "password=pw-a"))
        assertEquals("Password saved", notification2001())
        val secret = server.vaultSecrets("t-v").values.single()
        val item = runBlocking { GlobalContext.get().get<DatastoreProvider>().apply { close() }.getDatastoreInfo() }.data!!.items!!.single()
        assertEquals(listOf("alice", "example.bank", item.id), listOf(item.description, item.name, secret["link_id"]))
        val fields = Crypto().decrypt(HexCodec.hexToBytes(secret["data"] as String)!!, HexCodec.hexToBytes(secret["data_nonce"] as String)!!, item.secretKey!!)
        assertTrue(fields, fields!!.contains("\"website_password_password\":\"pw-a\""))
    }

    @Test
    fun withoutTheUsersSecretKeyNoVaultIsMadeAndTheSaveIsReportedFailed() {
        messenger
        dartStores("token" to "t-n")
        assertEquals("saved com.example.bank", autofill("com.example.bank", "username=bob", "password=pw-b"))
        assertEquals("Not saved", notification2001())
        assertEquals(0, server.vaultDatastores("t-n").size + server.vaultSecrets("t-n").size)
    }
}
