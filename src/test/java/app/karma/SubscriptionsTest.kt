package app.karma

import cloud.standin.PaidAccounts
import com.evdavel.oabd.oabd.answerTo
import com.evdavel.oabd.oabd.startEvrovio
import com.evdavel.oabd.oabd.CloudTest
import com.lantavia.evrovio.datasource.services.commands.SubscriptionParser
import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A sandbox of its own (see LoginTest), and the signed-in test first in it.
@Config(application = console.OnlineApplication::class, instrumentedPackages = ["app.karma.subscriptionstest"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SubscriptionsTest : CloudTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun prepareCloud() {
            server.addAccount("s@b.com", "Secret123")
        }
    }

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    // One signed-in start per class: the app's session objects outlive an Application.
    @Test
    fun anUnpaidAccountHasNoSubscriptionNorFeaturesAndAPaidOneSwitchesTheModulesOn() {
        val m = startEvrovio()
        assertEquals("success []", m.answerTo("evrovio", "getSubscriptionFeatures"))
        assertEquals("success true", m.answerTo("evrovio", "login",
            mapOf("token" to server.signIn("s@b.com", "Secret123", null))))

        // unpaid: an empty list, no subscription, no features, trial and redeem refused
        val list = m.answerTo("evrovio", "listSubscriptions")
        assertTrue(list, list.contains("\"result\":[]"))
        assertEquals("error NO_SUBSCRIPTION", m.answerTo("evrovio", "getSubscription"))
        assertEquals("success []", m.answerTo("evrovio", "getSubscriptionFeatures"))
        assertEquals("error NO_SUBSCRIPTION", m.answerTo("evrovio", "requestTrialAsync",
            mapOf("appId" to "security", "trialId" to "t1")))
        assertEquals("notImplemented", m.answerTo("evrovio", "noSuchMethod"))

        // paid (test code only): the subscription and its features come through
        PaidAccounts.setPaid(server, "s@b.com", true)
        val subscription = m.answerTo("evrovio", "getSubscription")
        assertTrue(subscription, subscription.startsWith("success {") && subscription.contains("\"subscriptionState\":\"ACTIVE\""))
        val features = m.answerTo("evrovio", "getSubscriptionFeatures")
        assertTrue(features, features.contains("\"applock\"") && features.contains("\"antimalware\""))
        // a redeem succeeds with 2000 only for real; a dry run wants 3005
        assertEquals("success true", m.answerTo("evrovio", "redeemCodeAsync", mapOf("appId" to "security", "redeem" to "C-1")))
        assertEquals("error SERVER_ERROR", m.answerTo("evrovio", "redeemCodeAsync",
            mapOf("appId" to "security", "redeem" to "C-1", "dryRun" to true)))
        PaidAccounts.setPaid(server, "s@b.com", false)
    }

    @Test
    fun argumentsOfTheWrongShapeAreSkippedButAnswered() {
        val m = startEvrovio()
        // a push config that does not parse registers nothing
        assertEquals("success false", m.answerTo("evrovio", "registerForPushNotifications",
            mapOf("pushNotificationsConfig" to mapOf("x" to 1))))
        assertEquals("success true", m.answerTo("evrovio", "registerForPushNotifications",
            mapOf("pushNotificationsConfig" to mapOf("supportedPushDestinations" to listOf<Any>(),
                "additionalPushDestinationsForRegistration" to listOf<Any>(), "pushPayloadEventTypes" to listOf("NEW_DEVICE"),
                "pushPayloadNotificationTypes" to listOf<Any>(), "pushPayloadNotificationSubTypes" to listOf<Any>()))))
        // an id that is not an Int dismisses nothing but still answers true
        assertEquals("success true", m.answerTo("evrovio", "dismissNotificationAndMarkHandled", mapOf("notificationId" to "7")))
        // logging: on, then off
        assertEquals("success true", m.answerTo("evrovio", "startLogging", mapOf("durationMinutes" to 5)))
        assertEquals("success true", m.answerTo("evrovio", "isLoggingEnabled"))
        assertEquals("success true", m.answerTo("evrovio", "stopLogging"))
        assertEquals("success false", m.answerTo("evrovio", "isLoggingEnabled"))
    }

    @Test
    fun theParserFallsBackToNotActiveAndTellsAMissingResultFromAnEmptyOne() {
        startEvrovio()
        val parser = GlobalContext.get().get<SubscriptionParser>()
        val parsed = parser.parseNullableRawListSubscriptionsResponse(
            """{"result":[{"slots":2,"active_slots":1,"status":"SUSPENDED","applications":[{"app_id":"com.lantavia.vpn"}]}]}""", "test")!!
        assertEquals(SubscriptionStatus.NOT_ACTIVE, parsed.single().status)
        assertEquals("com.lantavia.vpn", parsed.single().applications.single().appId)
        assertEquals(emptyList<Any>(), parser.parseNullableRawListSubscriptionsResponse("""{"result":[]}""", "test"))
        assertNull(parser.parseNullableRawListSubscriptionsResponse("""{"error":{"code":32004}}""", "test"))
        assertEquals(emptyList<Any>(), parser.parseRawListSubscriptionsResponse("not json", "test"))
    }
}
