package com.talvator.remote.data

/** Información de una versión publicada en el servidor. */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String?
)
