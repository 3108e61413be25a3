/*
 * Keeps a per-business cache of XML templates in private shared preferences and mirrors it against
 * the server's xml-templates endpoint. syncFromServer pulls every template with GET and writes
 * each one into the cache. saveOnline sends one template with PUT and caches it only after a 2xx
 * reply, while resetOnline deletes it on the server and clears the cached copy in every outcome.
 * All three share cacheKey and normalizeBaseUrl, so entries written by any of them are found by
 * getCachedTemplate; the network calls block the calling thread.
 */
package com.zaltavo.fxmobile

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Synchronizes saved XML templates from the server into a local cache.
 */
object XmlTemplateSync {
    /**
     * All templates for all businesses share this one preferences file, kept apart only by the key
     * prefix.
     */
    private const val PREFS_NAME = "fxmobile_server_templates_cache"

    /**
     * Builds "business::template" in lowercase, so business " Shop1 " with template "Invoice" maps
     * to "shop1::invoice", and a blank business id falls back to "default".
     */
    private fun cacheKey(businessId: String, templateKey: String): String {
        val bid = businessId.trim().ifBlank { "default" }.lowercase(Locale.ROOT)
        val tid = templateKey.trim().lowercase(Locale.ROOT)
        return "$bid::$tid"
    }

    /**
     * Returns null both when the key is absent and when its stored value is blank.
     */
    fun getCachedTemplate(context: Context, businessId: String, templateKey: String): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(cacheKey(businessId, templateKey), null)?.takeIf { it.isNotBlank() }
    }

    /**
     * Null or blank content removes the entry rather than storing an empty string; apply() writes
     * the change asynchronously.
     */
    private fun putCachedTemplate(
        context: Context,
        businessId: String,
        templateKey: String,
        content: String?
    ) {
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        val key = cacheKey(businessId, templateKey)
        if (content.isNullOrBlank()) {
            editor.remove(key)
        } else {
            editor.putString(key, content)
        }
        editor.apply()
    }

    private fun normalizeBaseUrl(serverUrl: String): String {
        var base = serverUrl.trim()
        if (base.isEmpty()) {
            base = "https://demo.posvendor.example"
        }
        if (!base.startsWith("http://", ignoreCase = true) &&
            !base.startsWith("https://", ignoreCase = true)
        ) {
            base = "https://$base"
        }
        return base.trimEnd('/')
    }

    /**
     * GET /API/pos/xml-templates — loads all server templates into local cache.
     * @return number of templates cached, or 0 if skipped/failed.
     */
    fun syncFromServer(
        context: Context,
        serverUrl: String,
        businessId: String,
        bearerToken: String
    ): Int {
        // Without a token no request is made, and the result is 0, the same as a failure.
        if (bearerToken.isBlank()) {
            return 0
        }
        val endpoint = "${normalizeBaseUrl(serverUrl)}/API/pos/xml-templates"
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Authorization", "Bearer $bearerToken")
                setRequestProperty("Accept", "application/json")
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                return 0
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // Expects a body like {"templates": {"key": "<xml>", ...}}; a missing or non-object
            // "templates" value ends with 0.
            val templates = JSONObject(text).optJSONObject("templates") ?: return 0
            var saved = 0
            // Entries with a blank key or blank content are skipped and not counted, and cache
            // entries absent from the response are left untouched.
            for (templateKey in templates.keys()) {
                val content = templates.optString(templateKey, "")
                if (templateKey.isBlank() || content.isBlank()) {
                    continue
                }
                putCachedTemplate(context, businessId, templateKey, content)
                saved++
            }
            saved
        } catch (_: Exception) {
            0
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Saves one template on the server.
     */
    fun saveOnline(
        context: Context,
        serverUrl: String,
        businessId: String,
        bearerToken: String,
        templateKey: String,
        content: String
    ): Pair<Boolean, String> {
        // Fails without any network call when there is no token, and nothing is cached.
        if (bearerToken.isBlank()) {
            return Pair(false, "Hyni fillimisht në sistem që të ruani modelin online në server.")
        }
        val endpoint = "${normalizeBaseUrl(serverUrl)}/API/pos/xml-templates"
        val payload = JSONObject().apply {
            // The server gets the trimmed, lowercased key, which matches how cacheKey normalizes
            // the same key locally.
            put("templateId", templateKey.trim().lowercase(Locale.ROOT))
            put("xml", content.trim())
        }.toString()
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                doOutput = true
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Authorization", "Bearer $bearerToken")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code in 200..299) {
                putCachedTemplate(context, businessId, templateKey, content.trim())
                Pair(true, "Modeli u ruajt online në server.")
            } else {
                // A failure while reading the error body is swallowed, and only its first 120
                // characters go into the message.
                val err = try {
                    conn.errorStream?.bufferedReader()?.readText().orEmpty()
                } catch (_: Exception) {
                    ""
                }
                Pair(false, "Serveri ktheu kodin $code ${err.take(120)}")
            }
        } catch (ex: Exception) {
            Pair(false, "Gabim lidhjeje me serverin: ${ex.message}")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Deletes the template on the server and always clears the local cache entry.
     */
    fun resetOnline(
        context: Context,
        serverUrl: String,
        businessId: String,
        bearerToken: String,
        templateKey: String
    ): Pair<Boolean, String> {
        // Without a token only the local entry is cleared, and success is reported.
        if (bearerToken.isBlank()) {
            putCachedTemplate(context, businessId, templateKey, null)
            return Pair(true, "U rikthye modeli standard.")
        }
        val base = normalizeBaseUrl(serverUrl)
        val tid = templateKey.trim().lowercase(Locale.ROOT)
        val endpoint = "$base/API/pos/xml-templates/$tid"
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "DELETE"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Authorization", "Bearer $bearerToken")
            }
            val code = conn.responseCode
            // The cache is cleared before the status is checked, so the result is true whether or
            // not the server accepted the delete; only the message differs.
            putCachedTemplate(context, businessId, templateKey, null)
            if (code in 200..299) {
                Pair(true, "Modeli u rikthye në standard (online).")
            } else {
                Pair(true, "Modeli u rikthye në standard.")
            }
        } catch (_: Exception) {
            // Connection failures also clear the cache and still report success.
            putCachedTemplate(context, businessId, templateKey, null)
            Pair(true, "Modeli u rikthye në standard.")
        } finally {
            conn?.disconnect()
        }
    }
}
