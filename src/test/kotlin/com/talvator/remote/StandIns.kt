package com.talvator.remote

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.talvator.remote.data.DeviceStore
import com.talvator.remote.data.SavedDevice
import com.talvator.remote.protocol.ClientCertificateManager
import com.talvator.remote.protocol.PairingClient
import com.talvator.remote.util.WakeOnLan
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.TvStandIn
import stubs.UpdateStandIn

/**
 * Starts the TV and update stand-ins on this machine and points the app's settings at them. With
 * paired, the app's identity pairs with the TV and the TV is saved, before any activity starts.
 */
class StandIns(private val offerUpdate: Boolean = false, private val paired: Boolean = false) : ExternalResource() {
    lateinit var tv: TvStandIn
    lateinit var updates: UpdateStandIn
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val device: SavedDevice get() = SavedDevice(HOST, tv.name, MAC, paired = true)

    override fun before() {
        // The view model factory keeps the first test's Application in a static; one test, one app.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        tv = TvStandIn().start()
        updates = UpdateStandIn().start()
        // A URL that the stand-in does not serve answers 404: no update.
        val url = if (offerUpdate) updates.url else updates.url.replace("version", "sin-version")
        app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putString("version_url", url).commit()
        WakeOnLan.broadcastAddress = HOST
        if (paired) pairApp()
    }

    /** Pairs the app's identity with the TV, with the code that the TV shows, and saves the TV. */
    fun pairApp() {
        runBlocking { PairingClient(HOST, "test", ClientCertificateManager(app)).pair { tv.pairingCode!! } }
        DeviceStore(app).upsert(device)
    }

    override fun after() {
        tv.close()
        updates.close()
    }

    /** Waits until the TV printed a line that starts with prefix. */
    fun received(prefix: String): List<String> {
        eventually { tv.received.any { it.startsWith(prefix) } }
        return tv.received.filter { it.startsWith(prefix) }
    }

    companion object {
        const val HOST = "127.0.0.1"
        const val MAC = "AA:BB:CC:DD:EE:01"
    }
}

/** Lets the main looper's clock, which the app's delays on Dispatchers.Main follow, run a step. */
fun runMainLooper() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

/** Runs the main looper until condition holds, failing after timeoutMs. */
fun eventually(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        runMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Waits, with the main looper running, until a node matches. */
fun ComposeTestRule.awaitNode(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) {
        runMainLooper()
        onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) = awaitNode(hasText(text, substring))
