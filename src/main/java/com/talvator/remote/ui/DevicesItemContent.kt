/*
 * Renders the saved-devices section of a lazy list from the devices held in UiState, under a title
 * and a 10 dp gap. It shows either a hint card when nothing is saved or one row per device. Row
 * clicks pass the device to onOpen, and the pair action passes its host and name to onPair.
 */
package com.talvator.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvator.remote.UiState
import com.talvator.remote.data.SavedDevice

// Content of the "saved devices" item in the devices list.
internal class DevicesItemContent(
    private val state: UiState,
    private val onOpen: (SavedDevice) -> Unit,
    private val onPair: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column {
            SectionTitle("Mis dispositivos")
            Spacer(Modifier.height(10.dp))
            // When the list is empty, only the hint appears and no row callbacks can fire.
            if (state.devices.isEmpty()) {
                HintCard(
                    "Aún no hay dispositivos guardados. Busca tu TV en la red o agrégalo por IP.",
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows keep the order of state.devices. An unpaired device shows its host
                    // followed by " · Sin emparejar", and paired also sets the row's connected
                    // flag.
                    state.devices.forEach { d ->
                        DeviceRow(
                            name = d.name,
                            host = d.host + if (d.paired) "" else " · Sin emparejar",
                            connected = d.paired,
                            onClick = { onOpen(d) },
                            onPair = { onPair(d.host, d.name) },
                        )
                    }
                }
            }
        }
    }
}
