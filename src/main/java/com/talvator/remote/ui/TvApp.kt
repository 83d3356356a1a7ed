package com.talvator.remote.ui

import androidx.compose.ui.graphics.Color

/**
 * Una app de la lista de aplicaciones del TV.
 */
data class TvApp(
    val name: String,
    val link: String,
    val color: Color,
)
