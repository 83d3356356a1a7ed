package com.talvator.remote

import com.talvator.remote.StandIns.Companion.HOST
import com.talvator.remote.data.DeviceStore
import com.talvator.remote.protocol.ClientCertificateManager
import com.talvator.remote.protocol.RemoteSession
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TvStandIn

/** Pairing and the remote session, through RemoteViewModel and RemoteSession against the TV stand-in. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule
    val standIns = StandIns()

    private val viewModel by lazy { RemoteViewModel(standIns.app) }

    private fun awaitStage(stage: PairingStage) = eventually { viewModel.state.value.pairing?.stage == stage }

    @Test
    fun pairingWithTheShownCodeSavesTheTvAndConnects() {
        // With no name given, the saved device takes the name the TV reports, as the assertions
        // below check.
        viewModel.pair(HOST, null)
        awaitStage(PairingStage.WaitingForCode)
        viewModel.submitCode(standIns.tv.pairingCode!!)
        eventually { viewModel.remote.value.connected }
        val saved = viewModel.state.value.devices.single()
        assertEquals(standIns.tv.name, saved.name)
        assertTrue(saved.paired)
        assertEquals(Screen.Remote, viewModel.state.value.screen)
    }

    @Test
    fun aTvThatNeverAnswersTheHandshakeEndsPairingInAnError() {
        // use closes the socket once the error appears, so the port is freed for the next test.
        silentTv().use {
            viewModel.pair(SILENT_HOST, null)
            awaitStage(PairingStage.Error)
        }
        assertTrue(viewModel.state.value.pairing!!.error!!.startsWith("No se pudo conectar con el televisor para emparejar"))
    }

    @Test
    fun aCancelledPairingThatEndsLateLeavesTheNewPairingItsPanelAndCode() {
        silentTv().use { silent ->
            viewModel.pair(SILENT_HOST, null)
            // Blocks, for at most the 10 s soTimeout, until the app's connection arrives, so the
            // cancel below hits a handshake that is really in progress.
            val stuck = silent.accept()
            viewModel.cancelPairing()
            viewModel.pair(HOST, null)
            awaitStage(PairingStage.WaitingForCode)
            // The cancelled pairing's handshake fails only now.
            stuck.close()
        }
        // Fifty rounds of a 20 ms looper step plus a 20 ms sleep give the late failure about two
        // seconds to arrive. The stage must still be WaitingForCode afterwards, so the cancelled
        // attempt cannot take over the new panel.
        repeat(50) { runMainLooper(); Thread.sleep(20) }
        assertEquals(PairingStage.WaitingForCode, viewModel.state.value.pairing?.stage)
        viewModel.submitCode(standIns.tv.pairingCode!!)
        eventually { viewModel.remote.value.connected }
    }

    @Test
    fun sessionAnswersTheTvAndShowsItsState() {
        standIns.pairApp()
        val scope = CoroutineScope(SupervisorJob())
        val session = RemoteSession(scope, ClientCertificateManager(standIns.app))
        assertTrue(runBlocking { session.connect(HOST) })
        // Each received call waits for its line. 623 is 0x26F, the value that ProtoTest checks in
        // the configure and setActive frames.
        standIns.received("configuración: 623")
        standIns.received("activación: 623")
        standIns.received("ping contestado: 1")
        // currentApp is awaited first, so the state read below is complete before it is checked
        // field by field.
        eventually { session.state.value.currentApp != null }
        with(session.state.value) {
            assertTrue(connected)
            assertTrue(isOn)
            assertEquals(standIns.tv.model, deviceModel)
            assertEquals(standIns.tv.vendor, deviceVendor)
            assertEquals(12, volumeLevel)
            assertEquals(30, volumeMax)
            assertFalse(volumeMuted)
            assertEquals(standIns.tv.currentApp, currentApp)
        }
        session.disconnect()
        scope.cancel()
    }

    @Test
    fun unpairedCertificateIsRefusedAndTheDeviceMarkedUnpaired() {
        // The device is saved as paired, but pairApp is never called, so the TV does not know the
        // app's certificate. The wait is 30 s, above the 20 s default, because it covers the
        // refused connection.
        DeviceStore(standIns.app).upsert(standIns.device)
        viewModel.openDevice(standIns.device)
        eventually(30_000) { viewModel.state.value.activeDevice?.paired == false }
        assertTrue(viewModel.remote.value.needsPairing)
        assertFalse(DeviceStore(standIns.app).load().single().paired)
        assertEquals("El televisor ya no confía en este móvil. Vuelve a emparejar.", viewModel.state.value.message)
        assertTrue(standIns.received("puerto 6466").isNotEmpty())
    }

    @Test
    fun aTvThatDropsEachSessionBeforeItStartsGetsOnlyTheFourAttempts() {
        standIns.pairApp()
        standIns.tv.dropsSessions = true
        val scope = CoroutineScope(SupervisorJob())
        val session = RemoteSession(scope, ClientCertificateManager(standIns.app))
        // connect returns false once every attempt has ended without a session.
        assertFalse(runBlocking { session.connect(HOST) })
        // The sleep leaves time for any extra attempt to reach the TV before the count below, so
        // more than four would be caught.
        Thread.sleep(2_000)
        assertEquals(4, standIns.tv.received.count { it == "mando: sesión abierta" })
        assertFalse(session.state.value.connecting)
        session.disconnect()
        scope.cancel()
    }

    /** A TV on another loopback address that accepts TCP on the pairing port and never answers. */
    private fun silentTv() = ServerSocket().apply {
        // Bounds the accept in the late-cancel test to 10 s.
        soTimeout = 10_000
        bind(InetSocketAddress(SILENT_HOST, TvStandIn.PAIRING_PORT))
    }

    private companion object {
        const val SILENT_HOST = "127.0.0.2"
    }
}
