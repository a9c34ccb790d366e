package com.evdavel.oabd.oabd

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/**
 * Calls a method channel as Dart would and gives its one answer: "success <value>", "error <code>" or
 * "notImplemented"; an answer that comes from a worker thread is waited for up to ten seconds.
 */
fun BinaryMessenger.answerTo(channel: String, method: String, arguments: Any? = null): String {
    val answers = java.util.Collections.synchronizedList(mutableListOf<String>())
    invokeFromDart(channel, method, arguments, object : MethodChannel.Result {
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
    val deadline = System.currentTimeMillis() + 10_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (answers.isNotEmpty()) break
        Thread.sleep(20)
    } while (System.currentTimeMillis() < deadline)
    return answers.single()
}

/** Starts the cloud stand-in on the port the app's settings name, with these accounts, trusted by the JDK's HTTPS clients. */
fun startTrustedCloud(vararg accounts: Pair<String, String>): cloud.standin.CloudServer {
    val server = cloud.standin.CloudServer(cloud.standin.CloudServer.DEFAULT_PORT)
    for ((email, password) in accounts) {
        server.addAccount(email, password)
    }
    server.start()
    val tls = server.clientSslContext()
    javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    javax.net.ssl.SSLContext.setDefault(tls)
    console.Console.trustOnly(server)
    return server
}

/**
 * A test class on the cloud stand-in: it starts before the class's tests (a subclass's own @BeforeClass then adds
 * its accounts) and stops after them. It starts inside Robolectric's sandbox, where the tests see the same class.
 */
abstract class CloudTest {
    companion object {
        lateinit var server: cloud.standin.CloudServer

        @org.junit.BeforeClass
        @JvmStatic
        fun startCloud() {
            server = startTrustedCloud()
        }

        @org.junit.AfterClass
        @JvmStatic
        fun stopCloud() {
            server.stop()
        }
    }
}

/** Listens on an event channel as Dart would: its events as text, an error as "error <code>". */
fun BinaryMessenger.listen(channel: String): MutableList<String> =
    java.util.Collections.synchronizedList(mutableListOf<String>()).also { events ->
        listenFromDart(channel, null, object : io.flutter.plugin.common.EventChannel.EventSink {
            override fun success(event: Any?) { events += event.toString() }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += "error $errorCode" }
            override fun endOfStream() {}
        })
    }

/** Starts MainActivity and the extended communication, and gives the engine's messenger. */
fun startEvrovio(): BinaryMessenger {
    val messenger = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .flutterEngine.dartExecutor.binaryMessenger
    org.junit.Assert.assertEquals("success true", messenger.answerTo("evrovio_primary_channel", "startExtendedCommunicationAndroid"))
    return messenger
}

/** Idles the main looper (its clock moving 50 ms a step) until value gives non-null, for up to ten seconds; the value or null. */
fun <T> waitFor(value: () -> T?): T? {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        value()?.let { return it }
        Thread.sleep(50)
    }
    return null
}
