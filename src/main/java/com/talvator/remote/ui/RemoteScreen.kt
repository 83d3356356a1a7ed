/*
 * The remote control of the active TV: a top row with back, the TV's name and host, help, forget
 * and power; the TV's state from RemoteState; the keys, the held seek keys with their sensitivity,
 * the app tiles and app link field, text input and voice dictation. Every control only calls its
 * callback; RemoteViewModel sends the command.
 */
package com.talvator.remote.ui

import android.Manifest
import android.content.pm.PackageManager
import android.view.KeyEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.talvator.remote.data.SavedDevice
import com.talvator.remote.data.SettingsStore
import com.talvator.remote.protocol.RemoteState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The screen holds no connection state. Everything comes from device, remote and seekSensitivity,
 * and every action goes out through a callback, so it redraws whenever RemoteViewModel's state
 * changes.
 */
@Composable
fun RemoteScreen(
    device: SavedDevice,
    remote: RemoteState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onPower: () -> Unit,
    onKey: (Int) -> Unit,
    onKeyDown: (Int) -> Unit,
    onKeyUp: (Int) -> Unit,
    onApp: (String) -> Unit,
    onAppId: (String) -> Unit,
    onText: (String) -> Unit,
    onVoiceStart: suspend () -> Boolean,
    onVoiceStop: () -> Unit,
    onForget: () -> Unit,
    onHelp: () -> Unit,
    seekSensitivity: Int,
    onSeekSensitivity: (Int) -> Unit,
) {
    // The surface gives the texts the background's content colour.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column {
            TecnoapacBanner()
            // verticalScroll comes before the paddings, so the nav-bar inset and the 16 dp sit
            // inside the scrolled content. The last control can therefore scroll clear of the
            // navigation bar.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
                    // weight(1f) lets the four action buttons keep their size. A long TV name is
                    // cut with an ellipsis rather than pushing them off the row.
                    Column(Modifier.weight(1f)) {
                        Text(device.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(device.host, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                    IconButton(onClick = onHelp) { Icon(Icons.Filled.Info, contentDescription = "Ayuda") }
                    IconButton(onClick = onForget) { Icon(Icons.Filled.Delete, contentDescription = "Olvidar") }
                    // Power has its own callback rather than a key code through onKey.
                    FilledTonalButton(onClick = onPower, contentPadding = PaddingValues(horizontal = 12.dp)) { Text("Encendido") }
                }
                // This card alone reflects the connection. The controls below stay enabled and
                // keep calling back even when disconnected.
                RemoteStatus(remote, onRetry)
                DirectionPad(onKey, onKeyDown, onKeyUp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    KeyButton("Atrás", KeyEvent.KEYCODE_BACK, onKey)
                    IconKey(Icons.Filled.Home, "Inicio", KeyEvent.KEYCODE_HOME, onKey)
                    IconKey(Icons.Filled.PlayArrow, "Reproducir o pausar", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, onKey)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    KeyButton("Vol −", KeyEvent.KEYCODE_VOLUME_DOWN, onKey)
                    KeyButton("Silencio", KeyEvent.KEYCODE_VOLUME_MUTE, onKey)
                    KeyButton("Vol +", KeyEvent.KEYCODE_VOLUME_UP, onKey)
                }
                // seekSensitivity is passed in rather than read here, so changing it through
                // onSeekSensitivity redraws the seek keys with a new delay.
                SeekControls(seekSensitivity, onSeekSensitivity, onKey)
                AppTiles(onApp, onAppId)
                SendField("Texto para el televisor", "Enviar", onText)
                // voiceActive comes from RemoteState, not from local UI state. The button's label
                // follows what the session reports.
                VoiceControl(remote.voiceActive, onVoiceStart, onVoiceStop)
            }
        }
    }
}

@Composable
private fun RemoteStatus(remote: RemoteState, onRetry: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // connecting is checked first, so a reconnect shows progress even if connected is
            // still true. The error branch only shows when the remote is neither connecting nor
            // connected.
            when {
                remote.connecting -> ProgressRow(if (remote.reconnecting) "Reconectando…" else "Conectando…")
                remote.connected -> {
                    // listOfNotNull drops missing parts. A vendor with no model gives just the
                    // vendor; with both null the string is empty and the line reads plain
                    // "Conectado".
                    val model = listOfNotNull(remote.deviceVendor, remote.deviceModel).joinToString(" ")
                    Text(if (model.isEmpty()) "Conectado" else "Conectado a $model", style = MaterialTheme.typography.titleSmall)
                    Text(if (remote.isOn) "Televisor encendido" else "Televisor apagado")
                    // A level of 12 out of 100 while muted reads "Volumen 12 de 100 (silenciado)".
                    Text("Volumen ${remote.volumeLevel} de ${remote.volumeMax}" + if (remote.volumeMuted) " (silenciado)" else "")
                    // The line is hidden while currentApp is null.
                    remote.currentApp?.let { Text("App en pantalla: $it") }
                }
                else -> {
                    Text(remote.error ?: "Sin conexión", color = MaterialTheme.colorScheme.error)
                    Button(onClick = onRetry) { Text("Reintentar") }
                }
            }
        }
    }
}

/** The d-pad around OK; a tap on OK is a short press, holding it a long press on the TV. */
@Composable
private fun DirectionPad(onKey: (Int) -> Unit, onKeyDown: (Int) -> Unit, onKeyUp: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        IconKey(Icons.Filled.KeyboardArrowUp, "Arriba", KeyEvent.KEYCODE_DPAD_UP, onKey)
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconKey(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Izquierda", KeyEvent.KEYCODE_DPAD_LEFT, onKey)
            Box(
                modifier = Modifier
                    .padding(8.dp)
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .semantics { role = Role.Button }
                    .pointerInput(Unit) {
                        // held is reset on every press, so only a press that reached the
                        // long-press timeout sends a key up.
                        var held = false
                        // A quick release gives onTap, one short press. Past the timeout,
                        // onLongPress sends key down and onTap is skipped. tryAwaitRelease returns
                        // on release or on cancellation, so a cancelled hold still sends key up.
                        detectTapGestures(
                            onPress = {
                                held = false
                                tryAwaitRelease()
                                if (held) onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER)
                            },
                            onLongPress = {
                                held = true
                                onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER)
                            },
                            onTap = { onKey(KeyEvent.KEYCODE_DPAD_CENTER) },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("OK", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
            }
            IconKey(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Derecha", KeyEvent.KEYCODE_DPAD_RIGHT, onKey)
        }
        IconKey(Icons.Filled.KeyboardArrowDown, "Abajo", KeyEvent.KEYCODE_DPAD_DOWN, onKey)
    }
}

@Composable
private fun IconKey(icon: ImageVector, description: String, keyCode: Int, onKey: (Int) -> Unit) {
    // A fixed 56 dp keeps every arrow and icon key the same size.
    FilledTonalIconButton(onClick = { onKey(keyCode) }, modifier = Modifier.size(56.dp)) {
        Icon(icon, contentDescription = description)
    }
}

@Composable
private fun KeyButton(label: String, keyCode: Int, onKey: (Int) -> Unit) {
    FilledTonalButton(onClick = { onKey(keyCode) }) { Text(label) }
}

/** Rewind and fast forward repeat while held, every SettingsStore.holdDelayMs of the sensitivity. */
@Composable
private fun SeekControls(seekSensitivity: Int, onSeekSensitivity: (Int) -> Unit, onKey: (Int) -> Unit) {
    // The delay depends only on the sensitivity value. Its mapping lives in
    // SettingsStore.holdDelayMs.
    val delayMs = SettingsStore.holdDelayMs(seekSensitivity)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            HoldKey("Retroceder", KeyEvent.KEYCODE_MEDIA_REWIND, delayMs, onKey)
            HoldKey("Avanzar", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, delayMs, onKey)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            // The value is passed as sensitivity − 1 and + 1 with no clamping here; any range
            // limit is applied by whoever stores it.
            TextButton(onClick = { onSeekSensitivity(seekSensitivity - 1) }) { Text("Menos") }
            Text("Sensibilidad: ${SettingsStore.label(seekSensitivity)}")
            TextButton(onClick = { onSeekSensitivity(seekSensitivity + 1) }) { Text("Más") }
        }
    }
}

@Composable
private fun HoldKey(label: String, keyCode: Int, delayMs: Long, onKey: (Int) -> Unit) {
    // The scope belongs to this composable, so a repeat loop is cancelled if the key leaves
    // composition mid-hold.
    val scope = rememberCoroutineScope()
    // pointerInput is keyed on delayMs, so a sensitivity change restarts the gesture detector with
    // the new delay.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .semantics { role = Role.Button }
            .pointerInput(delayMs) {
                // Each press sends one key at once, then one every delayMs until release. With 200
                // ms and a 650 ms hold, keys go at 0, 200, 400 and 600 ms, four in all.
                // repeat.cancel() stops the loop on release or on gesture cancellation.
                detectTapGestures(
                    onPress = {
                        onKey(keyCode)
                        val repeat = scope.launch {
                            while (true) {
                                delay(delayMs)
                                onKey(keyCode)
                            }
                        }
                        tryAwaitRelease()
                        repeat.cancel()
                    },
                )
            }
            .padding(horizontal = 24.dp, vertical = 10.dp),
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSecondaryContainer)
    }
}

/** A tile in its colour for each common app, and a field for any other app link. */
@Composable
private fun AppTiles(onApp: (String) -> Unit, onAppId: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Apps")
        // chunked(3) lays the apps out three per row. Seven apps give rows of 3, 3 and 1, and
        // weight(1f) shares each row's width among its tiles.
        TvApps.COMMON.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { app ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(app.color)
                            .clickable { onApp(app.link) }
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The text is black on light tiles (luminance above 0.5) and white on dark
                        // ones, so it stays readable on any brand colour.
                        Text(app.name, color = if (app.color.luminance() > 0.5f) Color.Black else Color.White)
                    }
                }
            }
        }
        // This field sends its raw text to onAppId, while tiles send their preset link to onApp.
        SendField("Enlace de otra app", "Abrir", onAppId)
    }
}

/** A text field with a button that hands its text on. */
@Composable
private fun SendField(label: String, action: String, onSend: (String) -> Unit) {
    // The text is not cleared after sending, so the same text can be sent again.
    var text by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(text, { text = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.weight(1f))
        Button(onClick = { onSend(text) }) { Text(action) }
    }
}

/** Asks for the microphone first, then starts dictation; a tap while it runs stops it. */
@Composable
private fun VoiceControl(voiceActive: Boolean, onVoiceStart: suspend () -> Boolean, onVoiceStop: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    // Clears any old message, then awaits onVoiceStart in the composable's scope. A false result
    // shows the refusal text, and leaving composition cancels the wait.
    val start = {
        message = null
        scope.launch { if (!onVoiceStart()) message = "El televisor no aceptó el dictado por voz" }
    }
    // The launcher's result runs start only when the grant arrives. A denial leaves a message
    // instead of retrying.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else message = "Hace falta el permiso del micrófono para dictar"
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Button(
            onClick = {
                when {
                    // The running check comes first, so a tap during dictation always stops it
                    // without touching permissions.
                    voiceActive -> onVoiceStop()
                    // Permission is rechecked on each tap, so a grant revoked in settings asks
                    // again rather than failing silently.
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED -> start()
                    else -> permission.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
        ) { Text(if (voiceActive) "Detener dictado" else "Dictar por voz") }
        // This hint and the button label both follow voiceActive, not the local message.
        if (voiceActive) Text("Dictado en curso: habla cerca del móvil")
        // The message stays until the next start clears it.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
