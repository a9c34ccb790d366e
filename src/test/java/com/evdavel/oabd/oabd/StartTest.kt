package com.evdavel.oabd.oabd

import app.config.service.UiConfigSettingsService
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = console.OnlineApplication::class)
class StartTest {

    @After
    fun stopTheGraph() {
        stopKoin()
    }

    @Test
    fun applicationAndMainActivityComeUpAndThePrimaryChannelAnswers() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is MainApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

        val answers = listOf(
            messenger.answerTo("evrovio_primary_channel", "getSensitiveAppConfig"),
            messenger.answerTo("evrovio_primary_channel", "updateThemeModeSettingAndroid", mapOf("themeMode" to "dark")),
            messenger.answerTo("evrovio_primary_channel", "noSuchMethod")
        )

        assertEquals(3, answers.size)
        val answer = answers[0]
        assertTrue(answer, answer.startsWith("success {"))
        assertTrue(answer, answer.contains(application.getString(R.string.clientId)))
        assertTrue(answer, answer.contains(application.getString(R.string.firebaseId)))
        assertEquals(listOf("success true", "notImplemented"), answers.drop(1))
        // the theme service reads the stored choice back
        val themeService = GlobalContext.get().get<UiConfigSettingsService>()
        themeService.loadThemeMode()
        assertTrue(themeService.isDarkThemeActive())
    }
}
