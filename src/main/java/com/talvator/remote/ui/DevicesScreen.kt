/*
 * The devices screen: the banner, the actions to add a TV by address and to open the help, then
 * the saved devices and the network sections of one lazy list. The small cards and rows that both
 * sections draw live here too.
 */
package com.talvator.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvator.remote.UiState
import com.talvator.remote.data.SavedDevice

@Composable
fun DevicesScreen(
    state: UiState,
    onScan: () -> Unit,
    onStopScan: () -> Unit,
    onDiscoveredClick: (String, String) -> Unit,
    onDeviceClick: (SavedDevice) -> Unit,
    onAdd: () -> Unit,
    onHelp: () -> Unit,
) {
    val saved = DevicesItemContent(state, onOpen = onDeviceClick, onPair = onDiscoveredClick)
    val network = DevicesScreenItems(state, state.discovered, onStopScan, onScan, onPair = onDiscoveredClick)
    // The surface gives the texts the background's content colour.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column {
            TecnoapacBanner()
            LazyColumn(
                modifier = Modifier.fillMaxSize().navigationBarsPadding(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = onAdd) { Text("Agregar por IP") }
                        OutlinedButton(onClick = onHelp) { Text("Ayuda") }
                    }
                }
                item { saved(this) }
                item { with(network) { invoke() } }
            }
        }
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text = text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
fun HintCard(text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun ScanningCard() {
    Card(modifier = Modifier.fillMaxWidth()) {
        ProgressRow("Buscando televisores en la red…", Modifier.padding(16.dp))
    }
}

/** A small spinner beside a line of text, for work that is under way. */
@Composable
internal fun ProgressRow(text: String, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A TV as a clickable card: its name, the host line, a mark when connected, and a pair action. */
@Composable
fun DeviceRow(name: String, host: String, connected: Boolean, onClick: () -> Unit, onPair: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleSmall)
                Text(host, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (connected) {
                Icon(Icons.Filled.CheckCircle, contentDescription = "Emparejado", tint = MaterialTheme.colorScheme.primary)
            }
            TextButton(onClick = onPair) { Text("Emparejar") }
        }
    }
}

/** The scan button's label while a scan runs. */
@Composable
fun StopScanLabel(scope: RowScope) {
    Text("Detener")
}

/** The scan button's label when no scan runs. */
@Composable
fun StartScanLabel(scope: RowScope) {
    Text("Buscar")
}
