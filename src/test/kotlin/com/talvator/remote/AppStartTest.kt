package com.talvator.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity with both stand-ins running and the settings pointed at them. It prints
 * each screen as text and writes it as a PNG under target/screens: the update offer, the devices
 * screen while the scan runs, then a TV added by address, paired with the code it shows, and its
 * remote connected.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule(order = 0)
    val standIns = StandIns(offerUpdate = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.awaitText("Más tarde")
        show("update")
        rule.onNodeWithText("Más tarde").performClick()
        rule.onNodeWithContentDescription("Acme").assertExists()
        rule.onNodeWithText("Mis dispositivos").assertExists()
        rule.onNodeWithText("Aún no hay dispositivos", substring = true).assertExists()
        rule.onNodeWithText("Encontrados en la red").assertExists()
        rule.onNodeWithText("Buscando televisores en la red…").assertExists()
        show("devices")

        rule.onNodeWithText("Agregar por IP").performClick()
        rule.onNodeWithText("IP o nombre del host").performTextInput(StandIns.HOST)
        rule.onNodeWithText("Agregar").performClick()
        rule.onNodeWithText(StandIns.HOST).performClick()
        rule.awaitText("Código")
        rule.onNodeWithText("Código").performTextInput(standIns.tv.pairingCode!!)
        rule.onNode(hasText("Emparejar") and hasAnyAncestor(isDialog())).performClick()
        rule.awaitText("Conectado a", substring = true)
        rule.onNodeWithText(standIns.tv.name).assertExists()
        show("remote")
    }

    /** Prints every window's semantics tree and draws the activity's window to target/screens. */
    private fun show(screen: String) {
        rule.waitForIdle()
        println("=== $screen\n" + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File("target/screens/$screen.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== $screen: ${file.path}")
    }
}
