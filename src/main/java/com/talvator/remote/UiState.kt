/*
 * Immutable snapshot of everything the UI shows; the defaults give the Devices screen, empty
 * device lists, no pairing or active device, and a seek sensitivity of 3.
 */
package com.talvator.remote

import com.talvator.remote.data.AppUpdate
import com.talvator.remote.data.SavedDevice
import com.talvator.remote.data.SettingsStore

data class UiState(
    val screen: Screen = Screen.Devices,
    val devices: List<SavedDevice> = emptyList(),
    val discovered: List<DiscoveredItem> = emptyList(),
    val scanning: Boolean = false,
    val pairing: PairingUiState? = null,
    val activeDevice: SavedDevice? = null,
    val message: String? = null,
    val seekSensitivity: Int = SettingsStore.DEFAULT,
    val update: AppUpdate? = null,
)
