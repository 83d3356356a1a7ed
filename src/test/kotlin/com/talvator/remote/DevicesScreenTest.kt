package com.talvator.remote

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talvator.remote.data.DeviceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The devices screen and its dialogs, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class DevicesScreenTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun add(host: String, name: String) {
        rule.onNodeWithText("Agregar por IP").performClick()
        rule.onNodeWithText("IP o nombre del host").performTextInput(host)
        rule.onNodeWithText("Nombre (opcional)").performTextInput(name)
        rule.onNodeWithText("Agregar").performClick()
    }

    @Test
    fun addingByAddressListsTheTvUnpaired() {
        add("http://127.0.0.1:6466/", "Salón")
        rule.onNodeWithText("Salón").assertExists()
        rule.onNodeWithText("127.0.0.1 · Sin emparejar").assertExists()
        assertEquals(listOf("127.0.0.1" to false), DeviceStore(standIns.app).load().map { it.host to it.paired })
    }

    @Test
    fun invalidAddressIsRefused() {
        add("tv one!", "")
        rule.awaitText("Introduce una dirección IP válida")
        assertTrue(DeviceStore(standIns.app).load().isEmpty())
    }

    @Test
    fun helpOpensAndCloses() {
        rule.onNodeWithText("Ayuda").performClick()
        rule.onNodeWithText("Cómo usar el mando").assertExists()
        rule.onNodeWithText("Entendido").performClick()
        rule.onNodeWithText("Cómo usar el mando").assertDoesNotExist()
    }
}
