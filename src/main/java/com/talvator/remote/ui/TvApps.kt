/*
 * Holds a fixed, ordered list of streaming and media services, each paired with a web address and
 * an accent color.
 */
package com.talvator.remote.ui

import androidx.compose.ui.graphics.Color

object TvApps {
    /**
     * A read-only list kept in declared order; all names are distinct, so a lookup by name finds
     * at most one entry.
     */
    val COMMON =
        listOf(
            TvApp("YouTube", "https://www.youtube.com", Color(0xFFE53935)),
            TvApp("Netflix", "https://www.netflix.com/title", Color(0xFFD32F2F)),
            TvApp("Prime Video", "https://app.primevideo.com", Color(0xFF0288D1)),
            TvApp("Disney+", "https://www.disneyplus.com", Color(0xFF283593)),
            TvApp("Max", "https://play.max.com", Color(0xFF4527A0)),
            TvApp("Spotify", "https://open.spotify.com", Color(0xFF1DB954)),
            TvApp("Twitch", "https://www.twitch.tv", Color(0xFF9146FF)),
            TvApp("Plex", "https://app.plex.tv", Color(0xFFE5A00D)),
            TvApp("Apple TV", "https://tv.apple.com", Color(0xFF263238)),
            TvApp("Crunchyroll", "https://www.crunchyroll.com", Color(0xFFF47521)),
            TvApp("Paramount+", "https://www.paramountplus.com", Color(0xFF0064FF)),
            TvApp("Hulu", "https://www.hulu.com", Color(0xFF1CE783)),
        )
}
