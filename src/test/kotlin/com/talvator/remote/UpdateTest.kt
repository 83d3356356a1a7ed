package com.talvator.remote

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update offer of the update stand-in, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = 0)
    val standIns = StandIns(offerUpdate = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun downloadOpensTheApkUrl() {
        rule.awaitText("Nueva versión 2.0")
        rule.onNodeWithText("Dictado por voz", substring = true).assertExists()
        rule.onNodeWithText("Descargar").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1/descargas/talvator-remote-2.0.apk", intent.dataString)
        rule.onNodeWithText("Descargar").assertDoesNotExist()
    }

    @Test
    fun laterKeepsThatVersionFromShowingAgain() {
        rule.awaitText("Más tarde")
        rule.onNodeWithText("Más tarde").performClick()
        // Back to the foreground: the app checks again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // A second counted request shows that resuming triggered the check again. The pause below
        // then gives the main looper about one second (50 turns of 20 ms) before the assertion.
        eventually { standIns.updates.requests.get() == 2 }
        // Time for the answer to reach the screen, were it shown.
        repeat(50) {
            runMainLooper()
            Thread.sleep(20)
        }
        rule.onNodeWithText("Descargar").assertDoesNotExist()
    }
}
