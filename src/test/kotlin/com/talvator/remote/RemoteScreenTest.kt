package com.talvator.remote

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.talvator.remote.data.DeviceStore
import com.talvator.remote.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The remote screen, through MainActivity, connected to the TV stand-in after pairing. */
@RunWith(RobolectricTestRunner::class)
class RemoteScreenTest {
    /**
     * paired = true saves the TV as paired before the activity starts, so opening it connects
     * without a pairing dialog.
     */
    @get:Rule(order = 0)
    val standIns = StandIns(paired = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs before every test, so each one starts on a connected remote screen.
     */
    @Before
    fun openTheTv() {
        rule.onNodeWithText(standIns.tv.name).performClick()
        rule.awaitText("Conectado a", substring = true)
    }

    /**
     * Scrolls the node into view before clicking, so the click reaches it wherever it sits in the
     * scrolling content.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun dpadKeysAndOkArriveWithTheirCodes() {
        rule.onNodeWithContentDescription("Arriba").performClick()
        // A single tap arrives as one frame with direction 3.
        assertEquals(listOf("tecla 19 3"), standIns.received("tecla 19"))
        tap("OK")
        assertEquals(listOf("tecla 23 3"), standIns.received("tecla 23"))
        // A long press arrives as two frames, 1 and then 2, after the earlier tap's 3; that is
        // three frames for key 23 in all.
        rule.onNodeWithText("OK").performTouchInput { longClick() }
        eventually { standIns.tv.received.count { it.startsWith("tecla 23") } == 3 }
        assertEquals(listOf("tecla 23 3", "tecla 23 1", "tecla 23 2"), standIns.received("tecla 23"))
    }

    @Test
    fun holdingFastForwardRepeatsAtTheChosenSensitivityWhichIsKept() {
        // Two taps on "Más" raise the sensitivity to "Muy alta", which the last line reads back as
        // level 5.
        tap("Más")
        tap("Más")
        rule.onNodeWithText("Sensibilidad: Muy alta").assertExists()
        val fastForward = rule.onNodeWithText("Avanzar").performScrollTo()
        // With the clock stopped, the hold lasts exactly the 1 000 ms advanced below.
        rule.mainClock.autoAdvance = false
        fastForward.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1_000)
        fastForward.performTouchInput { up() }
        rule.mainClock.autoAdvance = true
        // One at the press, then one every 160 ms while held.
        val expected = 1 + (1_000 / SettingsStore.holdDelayMs(5)).toInt()
        eventually { standIns.tv.received.count { it == "tecla 90 3" } == expected }
        // Time is moved on after the release and the count is taken again, so any repeat that
        // escaped the release would be counted.
        rule.mainClock.advanceTimeBy(1_000)
        Thread.sleep(300)
        assertEquals(expected, standIns.tv.received.count { it == "tecla 90 3" })
        // What the app reads when it starts again.
        assertEquals(5, RemoteViewModel(standIns.app).state.value.seekSensitivity)
    }

    @Test
    fun appTileAndAppLinkOpenTheirApps() {
        tap("YouTube")
        // The YouTube tile sends its link to the TV, and the TV then reports that app as the one
        // on screen.
        standIns.received("app: https://www.youtube.com")
        rule.awaitText("App en pantalla: https://www.youtube.com")
        rule.onNodeWithText("Enlace de otra app").performScrollTo().performTextInput("https://tv.example/app")
        tap("Abrir")
        standIns.received("app: https://tv.example/app")
    }

    @Test
    fun textArrivesAsTyped() {
        rule.onNodeWithText("Texto para el televisor").performScrollTo().performTextInput("hola mundo")
        tap("Enviar")
        standIns.received("texto: hola mundo")
    }

    @Test
    fun powerSwitchesAnOnTvOffAndWakesAnOffOne() {
        // With the TV on, power sends key 26 and the screen reports it as off.
        tap("Encendido")
        standIns.received("tecla 26 3")
        rule.awaitText("Televisor apagado")
        tap("Encendido")
        // With the TV off, power first sends Wake-on-LAN to the saved MAC, to the broadcast
        // address that StandIns points at HOST, and then key 224.
        standIns.received("wake-on-lan ${StandIns.MAC}")
        standIns.received("tecla 224 3")
        rule.awaitText("Televisor encendido")
    }

    @Test
    fun voiceAsksForTheMicrophoneThenStreamsUntilStopped() {
        tap("Dictar por voz")
        // Without the permission, the first tap only requests RECORD_AUDIO and sends no key 84 to
        // the TV.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(standIns.tv.received.none { it.startsWith("tecla 84") })

        shadowOf(standIns.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone gives a chunk every 100 ms.
        val microphone = object : ShadowAudioRecord.AudioRecordSource {
            // Each read sleeps 100 ms and then reports the whole buffer as filled.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(100)
                return sizeInBytes
            }
        }
        ShadowAudioRecord.setSourceProvider { microphone }
        tap("Dictar por voz")
        standIns.received("tecla 84 3")
        standIns.received("voz: inicio 1")
        // Waits until the TV logs an audio chunk of this size for stream 1.
        standIns.received("voz: audio 1, 20480 bytes")
        rule.awaitText("Dictado en curso", substring = true)
        tap("Detener dictado")
        // Stopping ends stream 1 and brings back the start button.
        standIns.received("voz: fin 1")
        rule.awaitText("Dictar por voz")
    }

    @Test
    fun forgetRemovesTheTvAndReturnsToTheDevices() {
        // Forgetting removes the TV from storage, closes the session, and lands on the empty
        // devices screen.
        rule.onNodeWithContentDescription("Olvidar").performClick()
        rule.awaitText("Aún no hay dispositivos", substring = true)
        assertTrue(DeviceStore(standIns.app).load().isEmpty())
        standIns.received("mando: sesión cerrada")
    }

    @Test
    fun backDisconnectsAndReturnsToTheDevices() {
        // Back closes the session on the TV and returns to the device list.
        rule.onNodeWithContentDescription("Volver").performClick()
        rule.awaitText("Mis dispositivos")
        standIns.received("mando: sesión cerrada")
    }
}
