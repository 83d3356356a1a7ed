/*
 * Renders the network-discovery section of a lazy list: a header row with one scan button, then a
 * body chosen from the scan state and the results. UiState.scanning decides whether the button
 * stops or starts a scan, and with the list's emptiness picks a scanning card, an empty-state hint
 * or one row per device. Tapping a device row passes its host and name to onPair.
 */
package com.talvator.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvator.remote.DiscoveredItem
import com.talvator.remote.UiState

internal class DevicesScreenItems(
    private val state: UiState,
    private val list: List<DiscoveredItem>,
    private val onStopScan: () -> Unit,
    private val onScan: () -> Unit,
    private val onPair: (String, String) -> Unit,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so it can only be invoked inside a lazy
     * list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column {
            // 🔍 Dispositivos encontrados
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    fontWeight = FontWeight.SemiBold,
                    text = "Encontrados en la red",
                    style = MaterialTheme.typography.titleMedium,
                )
                if (state.scanning) {
                    // The header shows one button whose action follows the scan state: onStopScan
                    // while scanning, onScan otherwise.
                    TextButton(onClick = onStopScan) { StopScanLabel(this) }
                } else {
                    TextButton(onClick = onScan) { StartScanLabel(this) }
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            if (state.scanning && list.isEmpty()) {
                // This card shows only while the list is still empty, so devices found during a
                // scan show in the list as soon as they arrive.
                ScanningCard()
            } else if (list.isEmpty()) {
                // Reached only when no scan is running and the list is empty.
                HintCard(text = "No se encontraron televisores. Comprueba que estén encendidos y en la misma red Wi-Fi.")
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (item in list) {
                        // The subtitle is the host alone when macAddress is null; host "tv" with
                        // MAC "m" gives "tv · m". Both click lambdas are remembered on onPair and
                        // item, so they are rebuilt only when either changes.
                        DeviceRow(
                            item.name,
                            "${item.host}${item.macAddress?.let { " · $it" } ?: ""}",
                            false,
                            remember(onPair, item) { { onPair(item.host, item.name) } },
                            remember(onPair, item) { { onPair(item.host, item.name) } },
                        )
                    }
                }
            }
        }
    }
}
