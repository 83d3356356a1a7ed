package com.talvator.remote.data

/** Un TV guardado en el dispositivo. */
data class SavedDevice(
    val host: String,
    val name: String,
    val macAddress: String? = null,
    val paired: Boolean = true,
    val lastUsed: Long = 0L
)
