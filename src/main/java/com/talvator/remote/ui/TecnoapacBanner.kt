/*
 * Draws a full-width black top bar with a centered logo that opens a fixed web address through the
 * platform URI handler when tapped.
 */
package com.talvator.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.talvator.remote.R

private const val TECNOAPAC_URL = "https://www.acme.example"

/**
 * Barra superior con el logo oficial (asset). Toda la barra es
 * tappable para abrir el sitio web. Se aplica `statusBarsPadding` para que
 * el logo no quede bajo la hora/batería en pantallas edge-to-edge.
 */
@Composable
fun TecnoapacBanner(modifier: Modifier = Modifier) {
    // The handler is read here during composition because the click lambda runs later, outside
    // composable scope, where it cannot read composition locals.
    val uriHandler = LocalUriHandler.current
    // Modifier order matters: background precedes statusBarsPadding so black fills behind the
    // status bar, while clickable follows it, leaving the inset untappable and putting the 10 dp
    // padding inside the touch area.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .background(Color.Black)
                .statusBarsPadding()
                .clickable { uriHandler.openUri(TECNOAPAC_URL) }
                .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A 30 dp logo plus 10 dp above and below gives a 50 dp bar beneath the status-bar inset.
        Image(
            painter = painterResource(id = R.drawable.logo_tecnoapac),
            contentDescription = "Acme",
            modifier = Modifier.height(30.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
