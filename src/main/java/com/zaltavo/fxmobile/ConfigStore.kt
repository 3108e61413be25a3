/*
 * Persists AppConfig as one JSON string in private SharedPreferences and rebuilds it on load. save
 * writes every field plus each printer's toJson output. load reverses this through
 * PrinterProfile.fromJson and fills missing keys with defaults. Any parse failure yields a default
 * AppConfig instead of an error.
 */
package com.zaltavo.fxmobile

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ConfigStore {
    private const val PREFS_NAME = "fxmobile_prefs_v2"
    private const val KEY_CONFIG = "config_json"

    fun load(context: Context): AppConfig {
        // When nothing has been stored yet, load returns the defaults.
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CONFIG, null) ?: return AppConfig()
        return try {
            val obj = JSONObject(raw)
            val arr = obj.optJSONArray("printers")
            val printers = mutableListOf<PrinterProfile>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the load.
                    val item = arr.optJSONObject(i) ?: continue
                    printers.add(PrinterProfile.fromJson(item))
                }
            }
            // Guarantees at least one profile, so printers.first() below cannot throw.
            if (printers.isEmpty()) printers.add(AppConfig.defaultPrinter())
            AppConfig(
                serverUrl = obj.optString("serverUrl", AppConfig.DEFAULT_SERVER_URL).ifBlank { AppConfig.DEFAULT_SERVER_URL },
                businessId = obj.optString("businessId", AppConfig.DEFAULT_BUSINESS_ID),
                reportLang = obj.optString("reportLang", "auto"),
                activePrinterId = obj.optString("activePrinterId", printers.first().id),
                printers = printers,
            )
        } catch (_: Exception) {
            // Malformed JSON discards the whole stored config, printers included.
            AppConfig()
        }
    }

    fun save(context: Context, config: AppConfig) {
        val arr = JSONArray()
        config.printers.forEach { arr.put(it.toJson()) }
        val obj = JSONObject().apply {
            put("serverUrl", config.serverUrl)
            put("businessId", config.businessId)
            put("reportLang", config.reportLang)
            put("activePrinterId", config.activePrinterId)
            put("printers", arr)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_CONFIG, obj.toString()).apply()
    }
}
