/*
 * Finds TVs that announce the remote-control service over DNS-SD through the platform's
 * NsdManager, resolves each service found and reports it as a DiscoveredDevice. Every callback is
 * handed to the main thread, where RemoteViewModel keeps its state.
 */
package com.talvator.remote.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper

class TvDiscovery(context: Context) {

    private val nsd = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val main = Handler(Looper.getMainLooper())

    /** The listener of the discovery that runs, or null when none does. */
    @Volatile
    private var listener: NsdManager.DiscoveryListener? = null

    fun start(
        onDevice: (DiscoveredDevice) -> Unit,
        onError: (String) -> Unit,
        onSearchFinished: () -> Unit,
    ) {
        stop()
        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}

            override fun onServiceFound(info: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                nsd.resolveService(info, resolver(onDevice))
            }

            override fun onServiceLost(info: NsdServiceInfo) {}

            override fun onDiscoveryStopped(serviceType: String) {
                // A discovery that a newer one replaced no longer ends the search.
                main.post { if (listener == null || listener === this) onSearchFinished() }
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // A discovery that never started is not stopped later.
                if (listener === this) listener = null
                main.post { onError("No se pudo buscar televisores en la red (error $errorCode)") }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        listener = discoveryListener
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    /** Stops the discovery that runs; does nothing when none does. */
    fun stop() {
        val running = listener ?: return
        listener = null
        nsd.stopServiceDiscovery(running)
    }

    private fun resolver(onDevice: (DiscoveredDevice) -> Unit) = object : NsdManager.ResolveListener {
        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}

        override fun onServiceResolved(info: NsdServiceInfo) {
            @Suppress("DEPRECATION")
            val host = info.host?.hostAddress ?: return
            // The TV's MAC travels in the "bt" TXT attribute.
            val mac = info.attributes[MAC_ATTRIBUTE]?.let { String(it, Charsets.UTF_8) }
            val device = DiscoveredDevice(host, info.serviceName, mac)
            main.post { onDevice(device) }
        }
    }

    private companion object {
        const val SERVICE_TYPE = "_androidtvremote2._tcp"
        const val MAC_ATTRIBUTE = "bt"
    }
}
