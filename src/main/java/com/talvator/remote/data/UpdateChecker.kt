/*
 * Checks a remote JSON document for a published app version and remembers which versionCode the
 * user dismissed. fetch runs on the IO dispatcher and returns an AppUpdate, or null on any
 * failure. currentVersionCode and dismissedVersion supply the installed and dismissed codes to
 * compare with the fetched versionCode.
 */
package com.talvator.remote.data

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Consulta la versión publicada de la app en el servidor. */
class UpdateChecker(private val context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("updates", Context.MODE_PRIVATE)

    /** versionCode de la app instalada. */
    @Suppress("DEPRECATION")
    fun currentVersionCode(): Int {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 (P) onward the long version code is read. Older releases only expose the
        // deprecated int field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            info.versionCode
        }
    }

    /** versionCode cuyo aviso el usuario ya descartó. */
    fun dismissedVersion(): Int = prefs.getInt(KEY_DISMISSED, 0)

    /**
     * Keeps only the latest dismissed code, overwriting any earlier one. dismissedVersion returns
     * 0 before any dismissal.
     */
    fun dismiss(versionCode: Int) {
        prefs.edit().putInt(KEY_DISMISSED, versionCode).apply()
    }

    /** Descarga el JSON de versión. Null si no hay red, no hay datos o están incompletos. */
    suspend fun fetch(): AppUpdate? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(prefs.getString(KEY_VERSION_URL, VERSION_URL)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 5_000
                requestMethod = "GET"
                setRequestProperty("Cache-Control", "no-cache")
            }
            // A non-2xx response is treated the same as having no update, not as an error.
            if (conn.responseCode !in 200..299) return@withContext null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val code = json.optInt("versionCode", 0)
            val name = json.optString("versionName", "")
            val apkUrl = json.optString("apkUrl", "")
            // A record needs a positive versionCode and a non-blank apkUrl. For example, a body
            // with only versionCode 12 returns null, while a blank versionName just becomes "12".
            if (code <= 0 || apkUrl.isBlank()) return@withContext null
            AppUpdate(
                versionCode = code,
                versionName = name.ifBlank { code.toString() },
                apkUrl = apkUrl,
                notes = json.optString("notes").ifBlank { null }
            )
        } catch (e: Exception) {
            // Sin conexión o error del servidor: el check de updates es best-effort.
            null
        } finally {
            // Runs on every exit path, including the early null returns and exceptions.
            conn?.disconnect()
        }
    }

    companion object {
        const val VERSION_URL = "https://updates.example/apps/control-tv-version.json"
        private const val KEY_DISMISSED = "dismissed_version_code"
        /** Setting of the "updates" preferences that replaces VERSION_URL. */
        private const val KEY_VERSION_URL = "version_url"
    }
}
