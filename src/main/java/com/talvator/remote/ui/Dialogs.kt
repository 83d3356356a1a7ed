/*
 * The dialogs that AppRoot layers over the screens: adding a TV by address, the help, the pairing
 * flow and a published update. Each only reports what the user chose; AppRoot decides when they
 * close.
 */
package com.talvator.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.talvator.remote.PairingStage
import com.talvator.remote.PairingUiState
import com.talvator.remote.data.AppUpdate

/** Asks for the TV's IP or host name and an optional name, which goes as null when blank. */
@Composable
fun AddDeviceDialog(onDismiss: () -> Unit, onSubmit: (String, String?) -> Unit) {
    // remember keeps both fields across recompositions while the dialog is shown. The text starts
    // empty each time the dialog enters composition.
    var host by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // A tap outside or back calls onDismiss, the same as Cancelar.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Agregar televisor") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(host, { host = it }, label = { Text("IP o nombre del host") }, singleLine = true)
                // Only the name is blank-checked: "  " becomes null. The host goes to onSubmit
                // exactly as typed, untrimmed and even empty, so checking it is the caller's job.
                OutlinedTextField(name, { name = it }, label = { Text("Nombre (opcional)") }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onSubmit(host, name.ifBlank { null }) }) { Text("Agregar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

/**
 * Confirming and dismissing both just call onDismiss; nothing else is reported.
 */
@Composable
fun HelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cómo usar el mando") },
        text = {
            Text(
                "1. Conecta el televisor y el móvil a la misma red Wi-Fi.\n" +
                    "2. Elige tu televisor en \"Encontrados en la red\" y escribe el código que aparece en su pantalla.\n" +
                    "3. Si no aparece, agrégalo con \"Agregar por IP\" usando la dirección que muestra su configuración de red.",
            )
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Entendido") } },
    )
}

/** Shows the pairing stage of flow: progress, the code field, or the error with a retry. */
@Composable
fun PairingDialog(flow: PairingUiState, onSubmit: (String) -> Unit, onCancel: () -> Unit, onRetry: () -> Unit) {
    // Keyed on the stage: each new code stage (after Reintentar) starts empty; a format error keeps the text.
    var code by remember(flow.stage) { mutableStateOf("") }
    // The title falls back to the host while the TV's name is still null.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Emparejar con ${flow.deviceName ?: flow.host}") },
        text = {
            when (flow.stage) {
                // In Connecting and Completing the confirm slot is empty, so Cancelar is the only
                // button.
                PairingStage.Connecting -> ProgressRow("Conectando con el televisor…")
                PairingStage.Completing -> ProgressRow("Completando el emparejamiento…")
                PairingStage.WaitingForCode -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Escribe el código de 6 caracteres que muestra el televisor.")
                    // The code is not trimmed, uppercased or length-checked here. Whatever the
                    // field holds goes to onSubmit, and a returned error reappears under the
                    // field.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("Código") },
                        singleLine = true,
                        isError = flow.error != null,
                        supportingText = flow.error?.let { { Text(it) } },
                    )
                }
                // orEmpty shows a blank line if the stage is Error but no message was set.
                PairingStage.Error -> Text(flow.error.orEmpty(), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            when (flow.stage) {
                // This sends the text as it is at the moment of the tap.
                PairingStage.WaitingForCode -> TextButton(onClick = { onSubmit(code) }) { Text("Emparejar") }
                // onRetry only asks for a retry; the caller moves the stage, and a new
                // WaitingForCode stage clears the field.
                PairingStage.Error -> TextButton(onClick = onRetry) { Text("Reintentar") }
                else -> {}
            }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancelar") } },
    )
}

@Composable
fun UpdateDialog(update: AppUpdate, onDownload: () -> Unit, onLater: () -> Unit) {
    // Dismissing counts as Más tarde. When notes is null, a generic text is shown instead.
    AlertDialog(
        onDismissRequest = onLater,
        title = { Text("Nueva versión ${update.versionName}") },
        text = { Text(update.notes ?: "Hay una nueva versión de la app disponible.") },
        confirmButton = { TextButton(onClick = onDownload) { Text("Descargar") } },
        dismissButton = { TextButton(onClick = onLater) { Text("Más tarde") } },
    )
}
