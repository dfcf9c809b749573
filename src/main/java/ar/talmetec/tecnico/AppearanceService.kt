/*
 * Supplies the AppearanceConfig used for theming, either from a copy cached in SharedPreferences
 * or by fetching it over HTTP. refresh downloads a JSON document, takes its "appearance" object,
 * validates it through parse and stores that object's raw JSON. loadCached reads the same entry
 * and runs it through the same parse, so cached data is re-validated on every load. Both paths
 * fall back per field to AppearanceConfig.defaults() when a value is missing or is not a "#RRGGBB"
 * string.
 */
package ar.talmetec.tecnico

import android.content.Context

import ar.talmetec.tecnico.content.AppearanceConfig

import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Regex

import org.json.JSONObject

/**
 * loadCached and refresh share this preferences file and key, so changing either one leaves the
 * existing cache unread.
 */
private const val APPEARANCE_PREFS = "ctm_app_appearance"

private const val APPEARANCE_JSON = "appearance_json"

object AppearanceService {
    fun loadCached(context: Context): AppearanceConfig {
        val raw = context.getSharedPreferences(APPEARANCE_PREFS, Context.MODE_PRIVATE)
            .getString(APPEARANCE_JSON, null)
        // Returns defaults when nothing has been cached yet or when the stored text is not valid
        // JSON.
        return raw?.let { runCatching { parse(JSONObject(it)) }.getOrNull() }
            ?: AppearanceConfig.defaults()
    }

    /**
     * Does blocking network I/O on the calling thread. Any failure, including a non-2xx status or
     * malformed JSON, comes back as Result.failure instead of being thrown.
     */
    fun refresh(context: Context): Result<AppearanceConfig> {
        return runCatching {
            val url = "https://content.example/wp-json/ctm-app/v1/content"
            require(url.isNotBlank()) { "Contenido remoto no configurado" }
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 7000
                connection.readTimeout = 7000
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "CTM-Tecnico/0.4.3")
                if (connection.responseCode !in 200..299) error("No se pudo actualizar la apariencia")
                val raw = connection.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(raw)
                // A response without an "appearance" object yields a config made entirely of
                // defaults, and that empty object is what gets cached.
                val appearance = root.optJSONObject("appearance") ?: JSONObject()
                val config = parse(appearance)
                // The cache is written only after the body has parsed as JSON, so a failed request
                // leaves the previously cached appearance untouched.
                context.getSharedPreferences(APPEARANCE_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(APPEARANCE_JSON, appearance.toString()).apply()
                config
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun parse(json: JSONObject): AppearanceConfig {
        val fallback = AppearanceConfig.defaults()
        // The arguments are positional, so their order must follow AppearanceConfig's constructor
        // parameters.
        return AppearanceConfig(
            parseValue(json, "accent", fallback.accent), parseValue(json, "background", fallback.background),
            parseValue(json, "headerBackground", fallback.headerBackground),
            parseValue(json, "headerText", fallback.headerText),
            parseValue(json, "bottomBarBackground", fallback.bottomBarBackground),
            parseValue(json, "bottomBarText", fallback.bottomBarText),
            parseValue(json, "menuSelected", fallback.menuSelected),
            parseValue(json, "cardBackground", fallback.cardBackground),
            parseValue(json, "cardTitle", fallback.cardTitle), parseValue(json, "bodyText", fallback.bodyText),
            parseValue(json, "secondaryText", fallback.secondaryText),
            parseValue(json, "primaryButton", fallback.primaryButton),
            parseValue(json, "primaryButtonText", fallback.primaryButtonText),
            parseValue(json, "secondaryButtonText", fallback.secondaryButtonText),
            parseValue(json, "fieldBackground", fallback.fieldBackground),
            parseValue(json, "fieldText", fallback.fieldText), parseValue(json, "border", fallback.border),
            parseValue(json, "badge", fallback.badge),
            parseValue(json, "imageBackground", fallback.imageBackground)
        )
    }

    private fun parseValue(json: JSONObject, key: String, fallback: String): String {
        val value = json.optString(key).trim()
        // This check is stricter than AppVisualRuntime.parse because the leading # is required. "
        // #abcdef " passes after trimming, but "abcdef" falls back, and so does a missing key,
        // since optString then gives an empty string.
        return if (Regex("^#[0-9A-Fa-f]{6}$").matches(value)) value else fallback
    }
}
