/*
 * Immutable snapshot of a TV remote session: connection, reconnection and pairing flags, device
 * model and vendor, power, volume, current app, active features, error text and voice activity,
 * all empty by default.
 */
package com.talvator.remote.protocol

data class RemoteState(
    val connecting: Boolean = false,
    val connected: Boolean = false,
    val reconnecting: Boolean = false,
    val needsPairing: Boolean = false,
    val deviceModel: String? = null,
    val deviceVendor: String? = null,
    val isOn: Boolean = false,
    val volumeLevel: Int = 0,
    val volumeMax: Int = 0,
    val volumeMuted: Boolean = false,
    val currentApp: String? = null,
    val activeFeatures: Int = 0,
    val error: String? = null,
    val voiceActive: Boolean = false,
)
