/*
 * Builds the app's root Compose UI from the view model's UiState and the remote's RemoteState, and
 * binds every UI callback to a RemoteViewModel method. The screen branch chooses between the
 * device list and the remote control. The snackbar, the add and help dialogs, the pairing dialog
 * and the update dialog are layered on top of it. The add and help dialogs are shown through local
 * remembered flags. The pairing and update dialogs appear only while the matching UiState field is
 * non-null, so the view model controls when they close.
 */
package com.talvator.remote.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talvator.remote.RemoteViewModel
import com.talvator.remote.Screen
import com.talvator.remote.UiState
import com.talvator.remote.protocol.RemoteState

/**
 * Composición raíz: muestra la pantalla (dispositivos o mando) según [UiState.screen], el
 * snackbar de mensajes, y el diálogo de emparejamiento si hay un flujo en curso. Los callbacks
 * de la UI llaman al [viewModel] (sin lógica más allá de dónde va cada acción).
 */
@Composable
fun AppRoot(viewModel: RemoteViewModel, state: UiState, remote: RemoteState) {
    // Remembered so the same host instance, and any snackbar it is showing, survives
    // recomposition.
    val snackbarHost = remember { SnackbarHostState() }
    val context = LocalContext.current
    // These dialog flags are kept locally rather than in UiState, and both list routes below set
    // them through the same lambdas.
    var showHelp by remember { mutableStateOf(false) }
    var showAdd by remember { mutableStateOf(false) }

    // Mensajes → snackbar. LaunchedEffect se re-lanza cuando cambia state.message.
    LaunchedEffect(state.message) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so clearMessage runs
        // only afterwards. Clearing sets the message to null, which relaunches this effect, and
        // the effect then exits here at once.
        val msg = state.message ?: return@LaunchedEffect
        snackbarHost.showSnackbar(msg)
        viewModel.clearMessage()
    }

    Box(Modifier.fillMaxSize()) {
        when (state.screen) {
            // The same list route also serves as the fallback in the Remote branch, so both paths
            // look and behave alike.
            Screen.Devices -> DevicesRoute(viewModel, state, { showAdd = true }, { showHelp = true })
            Screen.Remote -> {
                val device = state.activeDevice
                // A Remote screen with no active device shows the list instead of a remote with
                // nothing to control.
                if (device == null) {
                    // Sin dispositivo activo: muestra la lista.
                    DevicesRoute(viewModel, state, { showAdd = true }, { showHelp = true })
                } else {
                    // onApp and onAppId both point to launchApp, with each reference resolved
                    // against its own parameter's function type. onPower and onForget capture the
                    // current device.
                    RemoteScreen(
                        device = device,
                        remote = remote,
                        onBack = viewModel::backToDevices,
                        onRetry = viewModel::retry,
                        onPower = { viewModel.power(device) },
                        onKey = viewModel::sendKey,
                        onKeyDown = viewModel::sendKeyDown,
                        onKeyUp = viewModel::sendKeyUp,
                        onApp = viewModel::launchApp,
                        onAppId = viewModel::launchApp,
                        onText = viewModel::sendText,
                        onVoiceStart = viewModel::startVoice,
                        onVoiceStop = viewModel::stopVoice,
                        onForget = { viewModel.forget(device) },
                        onHelp = { showHelp = true },
                        seekSensitivity = state.seekSensitivity,
                        onSeekSensitivity = viewModel::setSeekSensitivity,
                    )
                }
            }
        }
        // Placed last in the Box so it draws above the screen content, with padding that keeps it
        // clear of the navigation bar.
        SnackbarHost(snackbarHost, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp))
    }

    // Diálogos: fuera del Box para flotar sobre cualquier pantalla.
    if (showAdd) {
        // onSubmit hides the dialog before adding the device, so the dialog closes even if adding
        // fails.
        AddDeviceDialog(
            onDismiss = { showAdd = false },
            onSubmit = { host, name -> showAdd = false; viewModel.addDevice(host, name) },
        )
    }
    if (showHelp) HelpDialog(onDismiss = { showHelp = false })

    // The dialog's visibility depends only on state.pairing, so cancelling it must go through the
    // view model to clear that field. Retry calls pair again with the same host and name.
    state.pairing?.let { flow ->
        PairingDialog(
            flow = flow,
            onSubmit = viewModel::submitCode,
            onCancel = viewModel::cancelPairing,
            onRetry = { viewModel.pair(flow.host, flow.deviceName) },
        )
    }

    // Actualización disponible: abre la URL del APK y descarta el aviso tras lanzar el intent.
    state.update?.let { upd ->
        UpdateDialog(
            update = upd,
            onDownload = {
                // Intentar lanzar; si falla (p. ej. sin navegador), el error se ignora.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(upd.apkUrl))
                runCatching { context.startActivity(intent) }
                viewModel.dismissUpdate()
            },
            onLater = viewModel::dismissUpdate,
        )
    }
}

// Ruta de la lista que enchufa el ViewModel a los composables puros (estado + callbacks).
@Composable
private fun DevicesRoute(
    viewModel: RemoteViewModel,
    state: UiState,
    onAdd: () -> Unit,
    onHelp: () -> Unit,
) {
    // onDiscoveredClick is bound to pair, the same method that retry uses in the pairing dialog.
    DevicesScreen(
        state = state,
        onScan = viewModel::startScan,
        onStopScan = viewModel::stopScan,
        onDiscoveredClick = viewModel::pair,
        onDeviceClick = viewModel::openDevice,
        onAdd = onAdd,
        onHelp = onHelp,
    )
}
