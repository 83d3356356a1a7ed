/*
 * Wraps content in Material 3 theming with one fixed dark color scheme, so every composable inside
 * reads these colors from MaterialTheme.
 */
package com.talvator.remote.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once when the file loads, and roles not set here keep darkColorScheme's defaults; each
 * on-color is the content color drawn over its paired role.
 */
private val DarkColors =
    darkColorScheme(
        primary = Color(0xFF7BD0FF),
        onPrimary = Color(0xFF00344A),
        primaryContainer = Color(0xFF004C68),
        onPrimaryContainer = Color(0xFFC4E7FF),
        secondary = Color(0xFFB2CAD9),
        onSecondary = Color(0xFF1C2F39),
        secondaryContainer = Color(0xFF334A57),
        onSecondaryContainer = Color(0xFFCEE6F5),
        background = Color(0xFF0B1215),
        onBackground = Color(0xFFDCE4E8),
        surface = Color(0xFF101A1F),
        onSurface = Color(0xFFDCE4E8),
        surfaceVariant = Color(0xFF24343D),
        onSurfaceVariant = Color(0xFFB9C9D2),
        error = Color(0xFFFFB4AB),
        onError = Color(0xFF690005),
        errorContainer = Color(0xFF93000A),
        onErrorContainer = Color(0xFFFFDAD6),
        outline = Color(0xFF8296A1),
        outlineVariant = Color(0xFF3A4A53),
    )

/**
 * Always applies the dark scheme, whatever the system light or dark setting.
 */
@Composable
fun TalvaTorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
