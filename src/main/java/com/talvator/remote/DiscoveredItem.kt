/*
 * Immutable record of a host, its name, optional MAC address and paired flag.
 */
package com.talvator.remote

data class DiscoveredItem(
    val host: String,
    val name: String,
    val macAddress: String?,
    val paired: Boolean,
)
