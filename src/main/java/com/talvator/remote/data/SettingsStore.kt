/*
 * Stores the seek sensitivity level, clamped to 1..5, in private SharedPreferences, and maps any
 * level to a repeat delay and a display label.
 */
package com.talvator.remote.data

import android.content.Context

/** Preferencias ajustables por el usuario. */
class SettingsStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Sensibilidad del seek (1=muy baja … 5=muy alta). */
    fun seekSensitivity(): Int {
        // Clamping on read as well keeps any out-of-range stored value within 1..5.
        return prefs.getInt(KEY_SEEK_SENSITIVITY, DEFAULT).coerceIn(MIN, MAX)
    }

    fun setSeekSensitivity(value: Int) {
        prefs.edit().putInt(KEY_SEEK_SENSITIVITY, value.coerceIn(MIN, MAX)).apply()
    }

    companion object {
        const val MIN = 1
        const val MAX = 5
        const val DEFAULT = 3

        private const val KEY_SEEK_SENSITIVITY = "seek_sensitivity"

        /** Intervalo (ms) entre pulsos de avance/retroceso al mantener pulsado. */
        fun holdDelayMs(level: Int): Long = when (level.coerceIn(MIN, MAX)) {
            // Higher levels repeat faster. Level 3 waits 380 ms between pulses, about 2.6 per
            // second. Input is clamped first, so 0 maps to 650 ms and 9 to 160 ms.
            1 -> 650L
            2 -> 500L
            3 -> 380L
            4 -> 260L
            else -> 160L
        }

        fun label(level: Int): String = when (level.coerceIn(MIN, MAX)) {
            1 -> "Muy baja"
            2 -> "Baja"
            3 -> "Normal"
            4 -> "Alta"
            else -> "Muy alta"
        }
    }
}
