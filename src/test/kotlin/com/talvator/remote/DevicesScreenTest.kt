package com.talvator.remote

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import com.talvator.remote.data.DeviceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    /**
     * Opens the add dialog, fills both fields and confirms; an empty name leaves the optional
     * field as it is.
     */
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
        // A device added by address is stored unpaired until a pairing succeeds.
        assertEquals(listOf("127.0.0.1" to false), DeviceStore(standIns.app).load().map { it.host to it.paired })
    }

    private fun enterCode(code: String) {
        rule.onNodeWithText("Código").performTextInput(code)
        rule.onNode(hasText("Emparejar") and hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun wrongCodeEndsInErrorAndRetryAsksForTheNewCodeInAnEmptyField() {
        add(StandIns.HOST, "Salón")
        rule.onNodeWithText("Salón").performClick()
        rule.awaitText("Código")
        val code = standIns.tv.pairingCode!!
        // A first byte that the hash does not start with.
        val wrongCode = "%02x".format(code.take(2).toInt(16) xor 1) + code.drop(2)
        // A format error keeps what was typed: its last character completes it.
        enterCode(wrongCode.dropLast(1))
        // Five characters are one short of the required six, so the dialog rejects the code before
        // anything is sent to the TV.
        rule.awaitText("El código debe tener 6 caracteres (0-9, a-f)")
        // Appending the last character gives six valid hex characters, so this time the wrong code
        // reaches the TV and is refused there.
        enterCode(wrongCode.takeLast(1))
        rule.awaitText("Código incorrecto")
        // A refused code must not mark the stored device as paired.
        assertFalse(DeviceStore(standIns.app).load().single().paired)

        rule.onNodeWithText("Reintentar").performClick()
        rule.awaitText("Código")
        // Retry starts a new pairing request with the TV, so the TV has now logged two of them.
        assertEquals(2, standIns.received("emparejamiento: solicitud").size)
        // The retry dialog starts with an empty field rather than the rejected code.
        rule.onNodeWithText("Código").assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        // The code is read again here because the retried request has its own code.
        enterCode(standIns.tv.pairingCode!!)
        rule.awaitText("Conectado a", substring = true)
        assertTrue(DeviceStore(standIns.app).load().single().paired)
    }

    @Test
    fun invalidAddressIsRefused() {
        // The space and the "!" make this an invalid address, so the dialog shows its message and
        // nothing is saved.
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
