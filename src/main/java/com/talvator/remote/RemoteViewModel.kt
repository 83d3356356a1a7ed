/*
 * Holds the whole UI state of a TV remote in one StateFlow and drives scanning, manual adding,
 * pairing, connecting and key sending against the device store and the remote session. A scan
 * fills the discovered map, which is reconciled with saved devices and republished as sorted
 * items. Pairing runs in one coroutine that suspends until submitCode completes a deferred, then
 * saves the device and calls connect. Scan, connect and pairing each keep their own Job, so a new
 * request cancels or ignores the previous one, and the device list is reloaded from the store
 * after every write so the UI mirrors persisted data.
 */
package com.talvator.remote

import android.app.Application
import android.os.Build
import android.view.KeyEvent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvator.remote.data.DeviceStore
import com.talvator.remote.data.SavedDevice
import com.talvator.remote.data.SettingsStore
import com.talvator.remote.data.UpdateChecker
import com.talvator.remote.discovery.DiscoveredDevice
import com.talvator.remote.discovery.TvDiscovery
import com.talvator.remote.protocol.ClientCertificateManager
import com.talvator.remote.protocol.PairingClient
import com.talvator.remote.protocol.RemoteSession
import com.talvator.remote.protocol.RemoteState
import com.talvator.remote.util.WakeOnLan
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Owns the application state and the pairing/remote sessions.
 */
class RemoteViewModel(application: Application) : AndroidViewModel(application) {

    /** The client identity used for pairing and the remote session. */
    private val certificates = ClientCertificateManager(application)

    private val store = DeviceStore(application)
    private val settings = SettingsStore(application)
    private val updateChecker = UpdateChecker(application)
    private val discovery = TvDiscovery(application)
    private val session = RemoteSession(viewModelScope, certificates)

    /**
     * The initial state reads saved devices and seek sensitivity from the stores synchronously, at
     * construction.
     */
    private val _state = MutableStateFlow(
        UiState(devices = store.load(), seekSensitivity = settings.seekSensitivity())
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Live TV connection state, forwarded from the [RemoteSession]. */
    val remote: StateFlow<RemoteState> = session.state

    /** Devices seen during the current scan, keyed by address. */
    private val discovered = LinkedHashMap<String, DiscoveredDevice>()

    /**
     * Only the latest scan, connect and pairing job is tracked; pair and connect cancel or check
     * these references before starting new work.
     */
    private var scanJob: Job? = null
    private var connectJob: Job? = null
    private var pairingJob: Job? = null

    /** Completed with the code typed by the user while pairing. */
    private var pairingCode: CompletableDeferred<String>? = null

    /**
     * Scanning begins as soon as the model is created, so the device list fills without a user
     * action.
     */
    init {
        startScan()
    }

    // --- Discovery -------------------------------------------------------------------

    fun startScan() {
        // A second scan is ignored while one runs; scanning is reset by error, search-finished,
        // the timeout and stopScan, so any of these allows a new scan.
        if (_state.value.scanning) return
        // Clearing both the map and the published list means TVs not seen again in this scan
        // disappear from the list.
        discovered.clear()
        _state.update { it.copy(discovered = emptyList(), scanning = true) }

        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            // onDevice records the device by host, may move a saved entry to a new address through
            // syncSavedHost, then republishes the sorted list.
            discovery.start(
                onDevice = {
                    discovered[it.host] = it
                    syncSavedHost(it)
                    publishDiscovered()
                },
                onError = { message -> _state.update { s -> s.copy(scanning = false, message = message) } },
                onSearchFinished = { _state.update { s -> s.copy(scanning = false) } },
            )
            // Stop listening once the scan window is over.
            delay(SCAN_DURATION_MS)
            // After the 20 s window discovery is stopped and scanning cleared, even if no finish
            // callback arrived.
            discovery.stop()
            _state.update { it.copy(scanning = false) }
        }
    }

    fun stopScan() {
        // Cancelling the job also skips its delayed stop, so discovery is stopped here directly.
        scanJob?.cancel()
        scanJob = null
        discovery.stop()
        _state.update { it.copy(scanning = false) }
    }

    /** Adds a TV manually by its IP address or hostname. */
    fun addDevice(host: String, name: String?) {
        val cleanHost = normalizeHost(host) ?: run {
            _state.update { it.copy(message = "Introduce una dirección IP válida") }
            return
        }
        // A null or blank name falls back to the host.
        val deviceName = name?.trim().takeUnless { it.isNullOrEmpty() } ?: cleanHost
        // A MAC is attached only if this host was seen in the current scan; the device is stored
        // unpaired, so opening it later starts pairing.
        val mac = discovered[cleanHost]?.macAddress
        store.upsert(SavedDevice(cleanHost, deviceName, mac, paired = false, lastUsed = System.currentTimeMillis()))
        _state.update { it.copy(devices = store.load(), message = "Dispositivo agregado") }
        // Republishing flags this host's discovered item as already saved.
        publishDiscovered()
    }

    // --- Pairing ---------------------------------------------------------------------

    fun pair(host: String, deviceName: String?) {
        // Only one pairing runs at a time; a call while the job is active is ignored.
        if (pairingJob?.isActive == true) return
        connectJob?.cancel()
        connectJob = null

        // Leave any current TV session before starting a fresh pairing session.
        session.disconnect()

        // The displayed name prefers the given one, then the saved name, then the host.
        val existing = _state.value.devices.find { it.host == host }
        val name = deviceName?.takeIf { it.isNotBlank() } ?: existing?.name ?: host
        // A fresh deferred per attempt: the pair callback awaits it, and submitCode or
        // cancelPairing completes it.
        val code = CompletableDeferred<String>()
        pairingCode = code
        _state.update { it.copy(pairing = PairingUiState(host = host, deviceName = name)) }

        pairingJob = viewModelScope.launch {
            try {
                // The whole exchange, including waiting for the user's code, must finish within
                // 180 s; a timeout throws TimeoutCancellationException, a CancellationException,
                // so it takes the first catch and simply closes the pairing panel.
                val result = withTimeout(PAIRING_TIMEOUT_MS) {
                    // A null or blank device model falls back to "Android" as the name shown to
                    // the TV.
                    val clientName = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android"
                    val client = PairingClient(host, clientName, certificates)
                    // The lambda runs when the TV expects a code: it switches the panel to
                    // WaitingForCode and suspends until the user submits.
                    client.pair {
                        _state.update { s ->
                            s.copy(pairing = s.pairing?.copy(stage = PairingStage.WaitingForCode))
                        }
                        code.await()
                    }
                }

                // A non-blank name reported by the TV replaces the local one.
                val deviceName = result.deviceName.takeIf { it.isNotBlank() } ?: name
                // The MAC comes from the saved entry first, then from the current scan.
                val mac = existing?.macAddress ?: discovered[host]?.macAddress
                val saved = SavedDevice(
                    host = host,
                    name = deviceName,
                    macAddress = mac,
                    paired = true,
                    lastUsed = System.currentTimeMillis(),
                )
                store.upsert(saved)
                _state.update { s ->
                    s.copy(devices = store.load(), pairing = null, message = "Emparejado con ${saved.name}")
                }
                publishDiscovered()

                // Short pause before opening the remote connection.
                delay(300)
                // connect switches to the remote screen and launches its own job; this job then
                // ends and its finally clears the pairing references.
                connect(saved)
            } catch (e: CancellationException) {
                // A cancelled attempt may end after a newer pairing began; only its own panel closes.
                if (pairingCode === code) _state.update { it.copy(pairing = null) }
                throw e
            } catch (e: Exception) {
                if (pairingCode === code) _state.update {
                    it.copy(
                        pairing = it.pairing?.copy(
                            stage = PairingStage.Error,
                            error = e.message ?: "No se pudo emparejar con el televisor",
                        )
                    )
                }
            } finally {
                // Clearing in finally means a later submitCode completes nothing. The references
                // are cleared only while they are still this attempt's.
                if (pairingCode === code) {
                    pairingCode = null
                    pairingJob = null
                }
            }
        }
    }

    /** Submits the 6-character code shown on the TV. */
    fun submitCode(code: String) {
        // Example: " A1B2C3 " becomes "a1b2c3" and passes; "12345" or "12345g" only sets the panel
        // message.
        val normalized = code.trim().lowercase()
        if (normalized.length != 6 || !normalized.all { it in '0'..'9' || it in 'a'..'f' }) {
            _state.update { it.copy(pairing = it.pairing?.copy(error = "El código debe tener 6 caracteres (0-9, a-f)")) }
            return
        }
        // complete has no effect on an already completed deferred, so a second submit cannot
        // change the code already handed to the TV.
        _state.update { it.copy(pairing = it.pairing?.copy(stage = PairingStage.Completing, error = null)) }
        pairingCode?.complete(normalized)
    }

    fun cancelPairing() {
        // The deferred is failed first so a suspended code.await() resumes with the cancellation;
        // the job is then cancelled and the panel closed without waiting for its catch.
        val deferred = pairingCode
        pairingCode = null
        deferred?.completeExceptionally(CancellationException("Emparejamiento cancelado"))
        pairingJob?.cancel()
        pairingJob = null
        _state.update { it.copy(pairing = null) }
    }

    // --- Connection and controls -----------------------------------------------------

    fun openDevice(device: SavedDevice) {
        // Unpaired devices go through pairing, which connects on success.
        if (device.paired) {
            connect(device)
        } else {
            pair(device.host, device.name)
        }
    }

    fun connect(device: SavedDevice) {
        // The screen switches to Remote before the attempt, so connection progress is shown from
        // session.state.
        _state.update {
            it.copy(screen = Screen.Remote, activeDevice = device, pairing = null)
        }
        // Cancelling the previous job ensures only the latest device's outcome is written back.
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            store.touch(device.host)
            _state.update { it.copy(devices = store.load()) }
            val connected = session.connect(device.host)
            // Only a failure flagged needsPairing marks the saved device unpaired so the next open
            // re-pairs; other failures leave the entry unchanged.
            if (!connected && session.state.value.needsPairing) {
                // The TV rejected our identity: it is no longer paired.
                val downgraded = device.copy(paired = false)
                store.upsert(downgraded)
                _state.update {
                    it.copy(
                        activeDevice = downgraded,
                        devices = store.load(),
                        message = "El televisor ya no confía en este móvil. Vuelve a emparejar.",
                    )
                }
                publishDiscovered()
                return@launch
            }
            // On a successful connect, write back the MAC if it wasn't known yet.
            if (connected) {
                // Example: a device saved without MAC whose host was seen in the scan gets that
                // MAC stored and stays paired; an equal or unknown MAC writes nothing.
                val knownMac = discovered[device.host]?.macAddress ?: device.macAddress
                if (knownMac != null && knownMac != device.macAddress) {
                    val updated = device.copy(macAddress = knownMac, paired = true)
                    store.upsert(updated)
                    _state.update { it.copy(devices = store.load(), activeDevice = updated) }
                }
            }
        }
    }

    fun retry() {
        val device = _state.value.activeDevice ?: return
        // Re-pairs when the session reports that pairing is needed, otherwise reconnects the
        // active device.
        if (session.state.value.needsPairing) pair(device.host, device.name) else connect(device)
    }

    fun backToDevices() {
        // Cancelling before disconnecting keeps a pending connect from writing results after
        // leaving the remote screen.
        connectJob?.cancel()
        connectJob = null
        session.disconnect()
        _state.update { it.copy(screen = Screen.Devices, activeDevice = null) }
    }

    fun forget(device: SavedDevice) {
        // Drop any active session before removing the device.
        connectJob?.cancel()
        connectJob = null
        session.disconnect()
        // The entry is removed by host; republishing then clears the saved flag on its discovered
        // item.
        store.remove(device.host)
        _state.update {
            it.copy(
                devices = store.load(),
                screen = Screen.Devices,
                activeDevice = null,
                message = "Dispositivo olvidado",
            )
        }
        publishDiscovered()
    }

    /** Sends the power key over the protocol, or falls back to Wake-on-LAN when off. */
    fun power(device: SavedDevice) {
        val current = session.state.value
        // Connected and on sends only the power key; otherwise a known MAC triggers Wake-on-LAN, a
        // connected but off TV also gets the wake-up key, and only with no connection and no MAC
        // is an error shown.
        if (current.connected && current.isOn) {
            session.sendKey(KeyEvent.KEYCODE_POWER)
            return
        }
        val mac = device.macAddress ?: discovered[device.host]?.macAddress
        if (mac != null) {
            // The network send runs on the IO dispatcher, off the main thread.
            viewModelScope.launch(Dispatchers.IO) { WakeOnLan.send(mac, device.host) }
            _state.update { it.copy(message = "Enviando encendido por red…") }
        }
        // While still connected, also send the wake-up key.
        if (current.connected) session.sendKey(KeyEvent.KEYCODE_WAKEUP)
        else if (mac == null) {
            _state.update { it.copy(message = "No se puede encender: no se conoce la MAC del televisor") }
        }
    }

    /**
     * Key and input calls pass straight to the session.
     */
    fun sendKey(keyCode: Int) = session.sendKey(keyCode)
    fun sendKeyDown(keyCode: Int) = session.sendKeyDown(keyCode)
    fun sendKeyUp(keyCode: Int) = session.sendKeyUp(keyCode)

    fun setSeekSensitivity(value: Int) {
        // Example: 0 becomes 1 and 9 becomes 5; the clamped value is both persisted and published.
        val clamped = value.coerceIn(SettingsStore.MIN, SettingsStore.MAX)
        settings.setSeekSensitivity(clamped)
        _state.update { it.copy(seekSensitivity = clamped) }
    }
    fun launchApp(link: String) = session.launchApp(link)
    fun sendText(text: String) = session.sendText(text)
    suspend fun startVoice(): Boolean = session.startVoice()
    fun stopVoice() = session.stopVoice()

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    /** Checks whether a newer, not dismissed release is available. */
    fun checkForUpdates() {
        viewModelScope.launch {
            // A null fetch result ends the check silently.
            val release = updateChecker.fetch() ?: return@launch
            val current = updateChecker.currentVersionCode()
            // Example: installed 10, dismissed 12: release 12 is not shown, release 13 is.
            if (release.versionCode > current && release.versionCode > updateChecker.dismissedVersion()) {
                _state.update { it.copy(update = release) }
            }
        }
    }

    fun dismissUpdate() {
        // Dismissing stores the version so later checks skip it and anything older; clearUpdate
        // only hides the banner.
        val release = _state.value.update ?: return
        updateChecker.dismiss(release.versionCode)
        _state.update { it.copy(update = null) }
    }

    fun clearUpdate() {
        _state.update { it.copy(update = null) }
    }

    // --- Discovery reconciliation ----------------------------------------------------

    /**
     * If discovery reports a saved device's MAC on a different address, moves the stored
     * entry to the new address. The stored name is preserved.
     */
    private fun syncSavedHost(found: DiscoveredDevice) {
        // Devices reported without a MAC cannot be matched to saved entries.
        val mac = found.macAddress ?: return
        val existing = store.load().firstOrNull {
            it.macAddress == mac && it.host != found.host
        } ?: return
        // The old host is removed before upserting because the store is addressed by host, which
        // would otherwise leave two entries.
        store.remove(existing.host)
        store.upsert(existing.copy(host = found.host))
        // The active device moves too when its MAC matches, so retry and power use the new
        // address.
        _state.update { current ->
            current.copy(
                devices = store.load(),
                activeDevice = current.activeDevice
                    ?.takeIf { it.macAddress == mac }
                    ?.copy(host = found.host)
                    ?: current.activeDevice,
            )
        }
    }

    // --- Helpers ---------------------------------------------------------------------

    private fun publishDiscovered() {
        // Items are flagged by whether their host is saved and sorted by name, ignoring case.
        val savedHosts = _state.value.devices.map { it.host }.toSet()
        val items = discovered.values
            .map { DiscoveredItem(it.host, it.name, it.macAddress, paired = it.host in savedHosts) }
            .sortedBy { it.name.lowercase() }
        _state.update { it.copy(discovered = items) }
    }

    /** Extracts a plain IP or hostname, dropping any scheme, path or port. */
    private fun normalizeHost(input: String): String? {
        val trimmed = input.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore('/')
            .substringBefore(':')
            .trim()
        if (trimmed.isEmpty()) return null
        // Very basic check: letters, digits, dots and hyphens only.
        if (trimmed.any { !it.isLetterOrDigit() && it != '.' && it != '-' }) return null
        return trimmed
    }

    override fun onCleared() {
        // Scan and connect work stops and the session disconnects before the base cleanup.
        scanJob?.cancel()
        connectJob?.cancel()
        discovery.stop()
        session.disconnect()
        super.onCleared()
    }

    private companion object {
        /**
         * Length of each scan window, 20 s.
         */
        const val SCAN_DURATION_MS = 20_000L

        /** How long the pairing flow waits for the TV before giving up. */
        const val PAIRING_TIMEOUT_MS = 180_000L
    }
}
