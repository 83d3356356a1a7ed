/*
 * Hosts the Compose UI: an activity-scoped RemoteViewModel supplies state and remote flows, which
 * are collected and passed, with the view model itself, to AppRoot.
 */
package com.talvator.remote

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talvator.remote.ui.AppRoot
import com.talvator.remote.ui.TalvaTorTheme

class MainActivity : ComponentActivity() {
    private val viewModel: RemoteViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Keeps the display awake while this window is visible, so the remote stays usable.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            TalvaTorTheme {
                // Lifecycle-aware collection pauses while the activity is below STARTED, and each
                // new value recomposes AppRoot.
                val state by viewModel.state.collectAsStateWithLifecycle()
                val remote by viewModel.remote.collectAsStateWithLifecycle()
                AppRoot(viewModel, state, remote)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only on first creation.
        viewModel.checkForUpdates()
    }
}
