/*
 * A TV announced on the network: its resolved address, its service name and, when the
 * announcement carries one, its MAC address.
 */
package com.talvator.remote.discovery

data class DiscoveredDevice(
    val host: String,
    val name: String,
    val macAddress: String?,
)
