/*
 * Keeps the list of known TVs as a single JSON array string under one key in private
 * SharedPreferences. Every change (upsert, touch, remove) reloads the whole list with load, edits
 * it in memory and writes it all back with save. host acts as the unique key, and load returns
 * entries with the newest lastUsed first.
 */
package com.talvator.remote.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Persistencia local de los TV conocidos (SharedPreferences + JSON). */
class DeviceStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("devices", Context.MODE_PRIVATE)

    fun load(): List<SavedDevice> {
        // A missing key means nothing was ever saved, so the list is empty.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    // Only host is required. name falls back to host, a missing or blank mac
                    // becomes null, paired defaults to true and lastUsed to 0, so entries that
                    // were never used sort last.
                    add(
                        SavedDevice(
                            host = obj.getString("host"),
                            name = obj.optString("name", obj.getString("host")),
                            macAddress = obj.optString("mac").ifBlank { null },
                            paired = obj.optBoolean("paired", true),
                            lastUsed = obj.optLong("lastUsed", 0L)
                        )
                    )
                }
            }.sortedByDescending { it.lastUsed }
        } catch (e: Exception) {
            // Any JSON error, including one entry without host, discards the whole list instead of
            // returning part of it.
            emptyList()
        }
    }

    fun save(devices: List<SavedDevice>) {
        val array = JSONArray()
        devices.forEach { d ->
            array.put(JSONObject().apply {
                put("host", d.host)
                put("name", d.name)
                // A null MAC is left out entirely, and load reads the absent key back as null.
                d.macAddress?.let { put("mac", it) }
                put("paired", d.paired)
                put("lastUsed", d.lastUsed)
            })
        }
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    /** Inserta o actualiza un TV conservando MAC/lastUsed si no se aportan. */
    fun upsert(device: SavedDevice) {
        val current = load().toMutableList()
        val index = current.indexOfFirst { it.host == device.host }
        if (index >= 0) {
            val existing = current[index]
            // Example: the stored entry has a MAC and lastUsed 1000, and the incoming one has a
            // null MAC and lastUsed 0. The result takes name and paired from the incoming device,
            // but keeps the stored MAC and 1000.
            current[index] = device.copy(
                macAddress = device.macAddress ?: existing.macAddress,
                lastUsed = if (device.lastUsed > 0) device.lastUsed else existing.lastUsed
            )
        } else {
            current.add(device)
        }
        save(current)
    }

    /** Marca un TV como "usado ahora" (lo sube arriba en la lista). */
    fun touch(host: String) {
        // Unknown hosts are ignored rather than added.
        val existing = load().firstOrNull { it.host == host } ?: return
        upsert(existing.copy(lastUsed = System.currentTimeMillis()))
    }

    fun remove(host: String) {
        save(load().filterNot { it.host == host })
    }

    private companion object {
        const val KEY = "list"
    }
}
