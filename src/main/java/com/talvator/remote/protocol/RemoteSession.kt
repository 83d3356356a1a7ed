/*
 * Keeps one remote-control connection to a TV on port 6466 alive and publishes its status as a
 * StateFlow. connect makes up to four attempts. Each attempt opens a TvRemoteConnection, starts
 * readLoop and a watchdog, then waits for the TV's start message. readLoop passes every frame to
 * handleMessage, which updates state, tracks the text counters and answers configuration and ping
 * frames. When a started session's link drops, readLoop or the watchdog starts a new connect loop
 * unless disconnect turned auto-reconnect off. Commands go out in fire-and-forget coroutines, and
 * dictation links startVoice, startAudio and stopVoice through the shared connection and
 * completion signals.
 */
package com.talvator.remote.protocol

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import android.view.KeyEvent
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Sesión de control remoto: conexión con el puerto 6466, mensajes de la TV,
 * estado de volumen y dictado de voz, con reconexión automática.
 *
 * El flujo del dictado es:
 *  1. se pulsa SEARCH para que la TV abra su diálogo de voz;
 *  2. la TV responde con el identificador de una sesión de voz;
 *  3. se envía voice_begin y luego voice_payload con PCM 8 kHz mono;
 *  4. se envía voice_end al terminar el dictado.
 */
class RemoteSession(
    private val scope: CoroutineScope,
    private val certificates: ClientCertificateManager
) {

    /**
     * Single mutable source of the UI state; every change goes through update or a full reset in
     * disconnect.
     */
    private val _state = MutableStateFlow(RemoteState())
    val state: StateFlow<RemoteState> = _state.asStateFlow()

    /**
     * The live connection, or null between attempts. readLoop compares against it to tell whether
     * its own connection was replaced.
     */
    private var connection: TvRemoteConnection? = null
    private var readJob: Job? = null
    /**
     * Watchdog coroutine for the current connection; closeInternal and readLoop's cleanup cancel
     * it.
     */
    private var watchdogJob: Job? = null
    private var reconnectJob: Job? = null

    /**
     * Host remembered for automatic reconnection; null after disconnect, which also stops
     * scheduleReconnect.
     */
    @Volatile
    private var currentHost: String? = null

    @Volatile
    private var autoReconnect = true

    /**
     * Wall-clock time of the last received frame, also set when a connection opens. The watchdog
     * measures silence from it.
     */
    @Volatile
    private var lastMessageAt = 0L

    /**
     * Zero means the TV has not reported a value yet; message 21 only fills a counter while it is
     * still zero.
     */
    @Volatile
    private var imeCounter = 0

    @Volatile
    private var fieldCounter = 0

    /**
     * Session id of the dictation being streamed, or -1 when none. Only startAudio sets it, so
     * stopVoice can close a session only after streaming began.
     */
    @Volatile
    private var voiceSessionId = -1

    @Volatile
    private var recording = false

    /**
     * Set by stopVoice so that a startVoice still waiting for the TV's session id closes that
     * session instead of starting to record.
     */
    @Volatile
    private var voiceCancelled = false

    private var audioJob: Job? = null
    /**
     * Completed true by message 40, or false by closeInternal or readLoop cleanup, so connectOnce
     * never waits past a dead connection.
     */
    private var startSignal: CompletableDeferred<Boolean>? = null
    private var voiceSignal: CompletableDeferred<Int>? = null

    /**
     * Cancels any pending automatic reconnection and re-enables it, then runs the same retry loop
     * the automatic path uses. Returns whether a session with the TV started.
     */
    suspend fun connect(host: String): Boolean = withContext(Dispatchers.IO) {
        reconnectJob?.cancel()
        reconnectJob = null
        currentHost = host
        autoReconnect = true
        _state.update { it.copy(reconnecting = false) }
        runConnectLoop(host, reconnecting = false)
    }

    private suspend fun runConnectLoop(host: String, reconnecting: Boolean): Boolean {
        if (reconnecting) {
            // The automatic path has no prior connecting state, so it raises the flags itself
            // before the first attempt.
            _state.update { it.copy(connecting = true, connected = false, reconnecting = true, error = null) }
        }
        // Attempt 0 runs at once. Later attempts wait 1, 2 and 3 seconds, so four failures give up
        // after about 6 seconds of waiting plus the time the attempts took.
        repeat(MAX_CONNECT_ATTEMPTS) { attempt ->
            if (attempt > 0) {
                // Espera creciente entre intentos.
                _state.update { it.copy(connecting = true, reconnecting = true, error = null) }
                delay(reconnectDelayMs(attempt))
            }
            // connectOnce has already recorded the error of a failed attempt, so the loop only
            // clears the reconnecting flag on success.
            if (connectOnce(host)) {
                _state.update { it.copy(reconnecting = false) }
                return true
            }
        }
        _state.update { it.copy(connecting = false, reconnecting = false) }
        return false
    }

    private suspend fun connectOnce(host: String): Boolean {
        // Tears down any previous connection first, which also fails its pending start and voice
        // signals.
        closeInternal()
        _state.update { it.copy(connecting = true, connected = false, needsPairing = false, error = null) }
        val started = CompletableDeferred<Boolean>()
        startSignal = started
        val connection = try {
            TvRemoteConnection(host, REMOTE_PORT, certificates.socketFactory())
                .also { it.connect(CONNECT_TIMEOUT_MS) }
        } catch (e: Exception) {
            // Clears the signal only if it is still this attempt's, so a newer attempt's signal is
            // left alone.
            if (startSignal === started) startSignal = null
            _state.update {
                it.copy(
                    connecting = false,
                    connected = false,
                    needsPairing = isSslFailure(e),
                    error = connectError(e)
                )
            }
            return false
        }
        this.connection = connection
        lastMessageAt = System.currentTimeMillis()
        // The read loop must be running before the wait below, because only an incoming message 40
        // completes the start signal.
        readJob = scope.launch(Dispatchers.IO) { readLoop(connection) }
        startWatchdog()

        // Waits up to 10 seconds. A lost connection completes the signal with false, and a timeout
        // yields null; both count as failure.
        val ok = withTimeoutOrNull(START_TIMEOUT_MS) { started.await() } ?: false
        if (!ok) {
            // Closes only if this attempt's connection is still current, so a connection opened
            // meanwhile by another path is not torn down.
            if (this.connection === connection) closeInternal()
            _state.update {
                it.copy(
                    connecting = false,
                    connected = false,
                    error = it.error ?: "No se pudo iniciar la sesión con el televisor"
                )
            }
            return false
        }
        _state.update { it.copy(connecting = false, connected = true, error = null) }
        return true
    }

    /**
     * Does nothing after disconnect, which clears the host and the flag. Any earlier reconnect job
     * is cancelled so only one loop runs.
     */
    private fun scheduleReconnect() {
        val host = currentHost ?: return
        if (!autoReconnect) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch(Dispatchers.IO) {
            runConnectLoop(host, reconnecting = true)
        }
    }

    /**
     * Turns auto-reconnect off before closing so nothing restarts the session. It then resets the
     * state to its defaults, clearing model, counters shown and errors.
     */
    fun disconnect() {
        autoReconnect = false
        currentHost = null
        reconnectJob?.cancel()
        reconnectJob = null
        closeInternal()
        _state.value = RemoteState()
    }

    // ---- Envío de órdenes -------------------------------------------------

    fun sendKey(keyCode: Int) = send { RemoteProto.key(keyCode) }

    /**
     * The second argument distinguishes press from release, letting callers hold a key between the
     * two calls.
     */
    fun sendKeyDown(keyCode: Int) = send { RemoteProto.key(keyCode, 1) }

    fun sendKeyUp(keyCode: Int) = send { RemoteProto.key(keyCode, 2) }

    fun launchApp(link: String) = send { RemoteProto.appLink(link) }

    /**
     * Blank text is dropped. The counters are read now, so the frame carries the values known when
     * the call was made, not when it is sent.
     */
    fun sendText(text: String) {
        if (text.isBlank()) return
        val ime = imeCounter
        val field = fieldCounter
        send { RemoteProto.text(text, ime, field) }
    }

    /**
     * Inicia un dictado por voz. Devuelve true si la TV lo aceptó y
     * la grabación empezó (o ya estaba en curso); false en otro caso.
     */
    suspend fun startVoice(): Boolean = withContext(Dispatchers.IO) {
        // Preconditions: connected, the feature bit with value 8 negotiated in activeFeatures, and
        // no recording in progress; an ongoing recording counts as success.
        if (!_state.value.connected) return@withContext false
        if (recording) return@withContext true
        val conn = connection ?: return@withContext false
        if ((_state.value.activeFeatures and 8) == 0) return@withContext false

        voiceCancelled = false
        val begun = CompletableDeferred<Int>()
        voiceSignal = begun
        // voiceActive is raised before the TV answers, so the UI shows dictation while waiting;
        // every failure path below lowers it again.
        _state.update { it.copy(voiceActive = true) }

        try {
            // SEARCH hace que la TV abra su diálogo de dictado.
            conn.send(RemoteProto.key(KeyEvent.KEYCODE_SEARCH))
            // Message 30 completes the signal. A missing id arrives as -1 and a timeout after 4
            // seconds gives null, and both end the attempt.
            val sessionId = withTimeoutOrNull(VOICE_TIMEOUT_MS) { begun.await() }
            if (sessionId == null || sessionId < 0) {
                _state.update { it.copy(voiceActive = false) }
                return@withContext false
            }
            // stopVoice ran while waiting. The TV already opened a session, so it is closed here
            // because stopVoice had no session id to close.
            if (voiceCancelled) {
                try {
                    conn.send(RemoteProto.voiceEnd(sessionId))
                } catch (_: Exception) {
                    // La conexión pudo caer entre ambos mensajes.
                }
                _state.update { it.copy(voiceActive = false) }
                return@withContext false
            }
            conn.send(RemoteProto.voiceBegin(sessionId))
            startAudio(conn, sessionId)
            true
        } catch (e: Exception) {
            Log.d(TAG, "Voz no disponible: ${e.message}")
            _state.update { it.copy(voiceActive = false) }
            false
        } finally {
            // Clears the signal only if no newer startVoice replaced it.
            if (voiceSignal === begun) voiceSignal = null
        }
    }

    /** Finaliza el dictado y cierra la sesión de voz en la TV. */
    fun stopVoice() {
        // The flags are set before cancelling the audio job so the recording loop and a pending
        // startVoice both see the stop.
        voiceCancelled = true
        recording = false
        audioJob?.cancel()
        audioJob = null
        val sessionId = voiceSessionId
        voiceSessionId = -1
        val conn = connection
        if (sessionId >= 0 && conn != null) {
            // voice_end is sent on the connection captured here, so a reconnection cannot redirect
            // it. Failures are ignored.
            scope.launch(Dispatchers.IO) {
                try {
                    conn.send(RemoteProto.voiceEnd(sessionId))
                } catch (_: Exception) {
                    // Si la conexión ya cayó no hay nada que cerrar.
                }
            }
        }
        if (_state.value.voiceActive) {
            _state.update { it.copy(voiceActive = false) }
        }
    }

    // ---- Internos ----------------------------------------------------------

    private fun send(build: () -> ByteArray) {
        val conn = connection ?: return
        scope.launch(Dispatchers.IO) {
            try {
                conn.send(build())
            } catch (e: Exception) {
                Log.d(TAG, "Envío fallido: ${e.message}")
            }
        }
    }

    /**
     * Runs until the TV closes the stream, which makes receive return null, or a read fails.
     * Cancellation is rethrown so the coroutine ends normally.
     */
    private suspend fun readLoop(conn: TvRemoteConnection) {
        try {
            while (true) {
                val raw = conn.receive() ?: break
                lastMessageAt = System.currentTimeMillis()
                handleMessage(conn, raw)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Lectura finalizada: ${e.message}")
        } finally {
            conn.close()
            // Sólo se limpia si la conexión no fue reemplazada.
            if (connection === conn) {
                connection = null
                readJob = null
                // Fails a connectOnce still waiting for message 40 so it returns at once instead
                // of after its timeout; its connect loop then makes the next attempt itself.
                val waiting = startSignal?.complete(false) == true
                startSignal = null
                watchdogJob?.cancel()
                watchdogJob = null
                audioJob?.cancel()
                audioJob = null
                recording = false
                _state.update {
                    it.copy(
                        connected = false,
                        connecting = false,
                        voiceActive = false,
                        error = it.error ?: "Conexión con el televisor perdida"
                    )
                }
                if (autoReconnect && !waiting) scheduleReconnect()
            }
        }
    }

    /**
     * Parses one frame, acts on the first field present in the order below, and answers on the
     * same connection from the reading thread. Unparseable frames are logged and skipped.
     */
    private fun handleMessage(conn: TvRemoteConnection, raw: ByteArray) {
        var response: ByteArray? = null
        val msg = try {
            ProtoMessage.parse(raw)
        } catch (e: Exception) {
            Log.d(TAG, "Mensaje no válido: ${e.message}")
            return
        }
        when {
            // 1: configuración inicial.
            msg.has(1) -> {
                val configure = msg.message(1) ?: return
                // Absent features default to the 0x26F mask; reported ones are masked by it. The
                // result is stored and echoed back to the TV.
                val reported = configure.int(1) ?: 0x26F
                val supported = reported and 0x26F
                val model = configure.message(2)
                _state.update {
                    it.copy(
                        activeFeatures = supported,
                        deviceModel = model?.string(1),
                        deviceVendor = model?.string(2)
                    )
                }
                response = RemoteProto.configure(supported)
            }

            // 2: la TV notifica la activación.
            msg.has(2) -> {
                val active = _state.value.activeFeatures
                // Activation is answered only after a configuration set a non-zero feature set.
                if (active != 0) response = RemoteProto.setActive(active)
            }

            // 8: ping; contestamos con el mismo valor.
            msg.has(8) -> {
                // A ping without a value is answered with 0.
                val value = msg.message(8)?.int(1) ?: 0
                response = RemoteProto.pingResponse(value)
            }

            // 20: la app que está en pantalla y los contadores de IME y
            // campo que se usan al escribir texto.
            msg.has(20) -> {
                val inject = msg.message(20)
                val appInfo = inject?.message(1)
                val textState = inject?.message(2)
                val ime = appInfo?.int(1)
                // Zero values are ignored so a known counter is not wiped.
                if (ime != null && ime != 0) imeCounter = ime
                val field = textState?.int(1)
                if (field != null && field != 0) fieldCounter = field
                val appPackage = appInfo?.string(12)
                if (!appPackage.isNullOrBlank()) {
                    _state.update { it.copy(currentApp = appPackage) }
                }
            }

            // 21: fija los contadores sólo si aún no se conocen.
            msg.has(21) -> {
                val edit = msg.message(21)
                val ime = edit?.int(1) ?: 0
                val field = edit?.int(2) ?: 0
                if (imeCounter == 0 && ime != 0) imeCounter = ime
                if (fieldCounter == 0 && field != 0) fieldCounter = field
            }

            // 22: actualiza el contador de campo.
            msg.has(22) -> {
                // The field counter sits one level deeper here, inside sub-message 2.
                val field = msg.message(22)?.message(2)?.int(1)
                if (field != null && field != 0) fieldCounter = field
            }

            // 30: la TV confirma la sesión de voz.
            msg.has(30) -> {
                val sessionId = msg.message(30)?.int(1) ?: -1
                // Completing an absent or already completed signal does nothing, so an unexpected
                // voice message is harmless.
                voiceSignal?.complete(sessionId)
            }

            // 40: la TV confirma el inicio de sesión de este cliente.
            msg.has(40) -> {
                val started = msg.message(40)?.bool(1) == true
                // Any message 40 completes the start signal, even when its flag is false; the flag
                // is only stored in the state.
                _state.update { it.copy(isOn = started) }
                startSignal?.complete(true)
            }

            // 50: estado de volumen de la TV.
            msg.has(50) -> {
                val volume = msg.message(50)
                _state.update {
                    it.copy(
                        volumeMax = volume?.int(6) ?: it.volumeMax,
                        volumeLevel = volume?.int(7) ?: it.volumeLevel,
                        volumeMuted = volume?.bool(8) ?: it.volumeMuted
                    )
                }
            }

            msg.has(3) -> {
                Log.w(TAG, "El televisor devolvió un error")
            }
        }
        response?.let {
            try {
                conn.send(it)
            } catch (e: Exception) {
                Log.d(TAG, "No se pudo responder: ${e.message}")
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun startAudio(conn: TvRemoteConnection, sessionId: Int) {
        // The id and flag are set before the coroutine starts so stopVoice can end the session
        // even if the recorder is still being created.
        voiceSessionId = sessionId
        recording = true
        audioJob?.cancel()
        audioJob = scope.launch(Dispatchers.IO) {
            // At 8000 Hz, 16-bit mono gives 16000 bytes per second, so the floor of 40960 bytes
            // holds about 2.5 seconds, and each 20480-byte chunk is about 1.3 seconds.
            val bufferSize = maxOf(
                AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                ),
                CHUNK_SIZE * 2
            )
            val recorder = try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
                )
            } catch (e: Exception) {
                Log.w(TAG, "AudioRecord no disponible: ${e.message}")
                null
            }
            if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
                recorder?.release()
                // Undoes the voice state and sends voice_end, because the TV session is already
                // open.
                stopVoice()
                return@launch
            }
            try {
                recorder.startRecording()
                val buffer = ByteArray(CHUNK_SIZE)
                // recording is checked each loop so stopVoice can end streaming even while the job
                // is between cancellation checks.
                while (isActive && recording) {
                    val read = recorder.read(buffer, 0, buffer.size)
                    if (read <= 0) continue
                    // Los fragmentos cortos se rellenan hasta 8 KB.
                    var chunk = if (read == buffer.size) buffer.copyOf() else buffer.copyOf(read)
                    // copyOf pads with zero bytes. A 3000-byte read becomes 8192 bytes, while
                    // reads from 8192 to 20480 bytes keep their length.
                    if (chunk.size < MIN_CHUNK_SIZE) chunk = chunk.copyOf(MIN_CHUNK_SIZE)
                    try {
                        conn.send(RemoteProto.voicePayload(sessionId, chunk))
                    } catch (e: Exception) {
                        // A failed write ends streaming. readLoop or the watchdog then handles the
                        // lost connection.
                        break
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Error de audio: ${e.message}")
            } finally {
                // stop may throw if recording never started, so it is guarded; release always
                // runs.
                try {
                    recorder.stop()
                } catch (_: Exception) {
                    // Ya estaba detenido.
                }
                recorder.release()
            }
        }
    }

    /**
     * Checks every 5 seconds and ends when the connection is gone. A silent link is therefore
     * detected between 120 and 125 seconds after its last frame.
     */
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(WATCHDOG_INTERVAL_MS)
                if (connection == null) return@launch
                if (System.currentTimeMillis() - lastMessageAt > WATCHDOG_TIMEOUT_MS) {
                    Log.d(TAG, "Conexión inactiva, reconectando")
                    // closeInternal nulls the connection before cancelling readLoop, so readLoop
                    // skips its own reconnect and only this path schedules one.
                    closeInternal()
                    _state.update {
                        it.copy(
                            connected = false,
                            connecting = false,
                            error = "Conexión con el televisor perdida"
                        )
                    }
                    if (autoReconnect) scheduleReconnect()
                    return@launch
                }
            }
        }
    }

    /**
     * Clears the field before cancelling jobs or closing the socket, so readLoop's finally sees a
     * replaced connection and does no second cleanup or reconnection.
     */
    private fun closeInternal() {
        val previous = connection
        connection = null
        startSignal?.complete(false)
        startSignal = null
        // Fails a waiting startVoice at once instead of letting it run to its 4-second timeout.
        voiceSignal?.completeExceptionally(IOException("Desconectado"))
        voiceSignal = null
        recording = false
        voiceSessionId = -1
        audioJob?.cancel()
        audioJob = null
        readJob?.cancel()
        readJob = null
        watchdogJob?.cancel()
        watchdogJob = null
        previous?.close()
        if (_state.value.voiceActive) {
            _state.update { it.copy(voiceActive = false) }
        }
    }

    private fun isSslFailure(e: Throwable): Boolean {
        var cause: Throwable? = e
        while (cause != null) {
            if (cause is SSLException) return true
            cause = cause.cause
        }
        return false
    }

    private fun connectError(e: Exception): String = when (e) {
        is SSLException -> "Emparejamiento no válido. Vuelve a emparejar el televisor."
        is SocketTimeoutException ->
            "Tiempo de conexión agotado. Comprueba que el TV esté encendido y en la misma red."
        is ConnectException ->
            "No se puede conectar. Revisa la IP y que el control remoto del TV esté activado."
        else -> "Error de conexión: ${e.message ?: e.javaClass.simpleName}"
    }

    /**
     * Indexed by attempt number from 1, since attempt 0 has no delay.
     */
    private fun reconnectDelayMs(attempt: Int): Long = when (attempt) {
        1 -> 1_000L
        2 -> 2_000L
        3 -> 3_000L
        else -> 5_000L
    }

    private companion object {
        const val TAG = "RemoteSession"
        const val REMOTE_PORT = 6466
        const val CONNECT_TIMEOUT_MS = 6_000
        const val START_TIMEOUT_MS = 10_000L
        const val VOICE_TIMEOUT_MS = 4_000L
        const val WATCHDOG_INTERVAL_MS = 5_000L
        /**
         * 120 seconds without any frame, pings included, counts as a dead connection.
         */
        const val WATCHDOG_TIMEOUT_MS = 120_000L
        const val MAX_CONNECT_ATTEMPTS = 4
        const val SAMPLE_RATE = 8_000
        /**
         * Bytes per read and per voice payload, not samples.
         */
        const val CHUNK_SIZE = 20_480
        const val MIN_CHUNK_SIZE = 8_192
    }
}
