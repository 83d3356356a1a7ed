/*
 * Checks how RemoteViewModel turns NSD results into its discovered list and its saved devices.
 * Constructing the view model starts a scan, which registers one discovery listener with the
 * shadow NsdManager. announce plays both halves of a lookup into that listener: first a service
 * found, then that service resolved. It then idles the main looper so the state changes posted
 * there are visible. Tests seed DeviceStore first and then check the match by MAC, the paired
 * flag, and what stopScan and startScan do to the listeners and the list.
 */
package com.talvator.remote

import android.app.Application
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talvator.remote.data.DeviceStore
import com.talvator.remote.data.SavedDevice
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Scanning through RemoteViewModel, with Robolectric's NsdManager in the network's place: the test
 * hands the services found and resolved to the listeners that the app registered. The addresses
 * are documentation addresses, never contacted.
 */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The shadow exposes the listeners the app registered, so the test can call their callbacks
     * itself.
     */
    private val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)

    /**
     * After stopScan no listener is left for TYPE; orEmpty turns that into an empty list.
     */
    private fun listeners() = nsd.getDiscoveryListeners(TYPE).orEmpty()

    private fun announce(name: String, host: String, mac: String?) {
        val found = NsdServiceInfo().apply {
            serviceName = name
            serviceType = TYPE
        }
        // single() fails unless exactly one scan is running.
        listeners().single().onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = name
            serviceType = TYPE
            @Suppress("DEPRECATION")
            this.host = InetAddress.getByName(host)
            // The MAC travels as the "bt" attribute; with null no attribute is set and the item's
            // MAC stays null.
            mac?.let { setAttribute("bt", it) }
        }
        // The !! and single() require that the app asked to resolve exactly the service it was
        // told about.
        nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun announcedTvsAreListedByNameWithTheSavedOneFlagged() {
        DeviceStore(app).upsert(SavedDevice("192.0.2.20", "Sala", MAC))
        val viewModel = RemoteViewModel(app)
        announce("Sala", "192.0.2.20", MAC)
        announce("Dormitorio", "192.0.2.21", null)
        // Dormitorio comes before Sala although it was announced second, matching the test's
        // by-name ordering. Only the entry that matches a saved device by host and MAC is marked
        // paired.
        assertEquals(
            listOf(DiscoveredItem("192.0.2.21", "Dormitorio", null, false), DiscoveredItem("192.0.2.20", "Sala", MAC, true)),
            viewModel.state.value.discovered,
        )
    }

    @Test
    fun savedTvSeenAtANewAddressIsMovedWithItsName() {
        DeviceStore(app).upsert(SavedDevice("192.0.2.20", "Tele del salón", MAC))
        val viewModel = RemoteViewModel(app)
        // The same MAC at a new address with a generic service name moves the saved device to
        // 192.0.2.30. It keeps "Tele del salón" rather than taking the announced name.
        announce("Android TV", "192.0.2.30", MAC)
        assertEquals(listOf(SavedDevice("192.0.2.30", "Tele del salón", MAC)), viewModel.state.value.devices)
        assertTrue(viewModel.state.value.discovered.single().paired)
    }

    @Test
    fun failedStartShowsItsMessageAndEndsScanning() {
        val viewModel = RemoteViewModel(app)
        assertTrue(viewModel.state.value.scanning)
        listeners().single().onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(viewModel.state.value.scanning)
        // The message shows the error code that the failure callback received.
        assertEquals("No se pudo buscar televisores en la red (error 0)", viewModel.state.value.message)
        viewModel.stopScan()
    }

    @Test
    fun stopScanStopsDiscoveryAndANewScanClearsTheList() {
        val viewModel = RemoteViewModel(app)
        announce("Sala", "192.0.2.20", MAC)
        viewModel.stopScan()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(listeners().isEmpty())
        assertFalse(viewModel.state.value.scanning)
        // Stopping the scan keeps what was already found.
        assertEquals(1, viewModel.state.value.discovered.size)

        viewModel.startScan()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(viewModel.state.value.scanning)
        // A fresh scan empties the list and registers exactly one new listener.
        assertTrue(viewModel.state.value.discovered.isEmpty())
        assertEquals(1, listeners().size)
    }

    private companion object {
        const val TYPE = "_androidtvremote2._tcp"
        const val MAC = "AA:BB:CC:DD:EE:01"
    }
}
