package com.talvator.remote

import com.talvator.remote.StandIns.Companion.HOST
import com.talvator.remote.data.DeviceStore
import com.talvator.remote.protocol.ClientCertificateManager
import com.talvator.remote.protocol.RemoteSession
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

/** Pairing and the remote session, through RemoteViewModel and RemoteSession against the TV stand-in. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule
    val standIns = StandIns()

    private val viewModel by lazy { RemoteViewModel(standIns.app) }

    private fun awaitStage(stage: PairingStage) = eventually { viewModel.state.value.pairing?.stage == stage }

    @Test
    fun pairingWithTheShownCodeSavesTheTvAndConnects() {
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
    fun sessionAnswersTheTvAndShowsItsState() {
        standIns.pairApp()
        val scope = CoroutineScope(SupervisorJob())
        val session = RemoteSession(scope, ClientCertificateManager(standIns.app))
        assertTrue(runBlocking { session.connect(HOST) })
        standIns.received("configuración: 623")
        standIns.received("activación: 623")
        standIns.received("ping contestado: 1")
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
        DeviceStore(standIns.app).upsert(standIns.device)
        viewModel.openDevice(standIns.device)
        eventually(30_000) { viewModel.state.value.activeDevice?.paired == false }
        assertTrue(viewModel.remote.value.needsPairing)
        assertFalse(DeviceStore(standIns.app).load().single().paired)
        assertEquals("El televisor ya no confía en este móvil. Vuelve a emparejar.", viewModel.state.value.message)
        assertTrue(standIns.received("puerto 6466").isNotEmpty())
    }
}
